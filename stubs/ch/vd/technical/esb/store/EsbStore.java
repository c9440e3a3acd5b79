package ch.vd.technical.esb.store;

/**
 * Stand-in : client du store de pièces jointes de l'ESB (RaftService), un serveur qui n'est pas disponible ici.
 * Aucun membre n'en est appelé ; les templates et listeners le transmettent au JmsMarshaler.
 */
public class EsbStore {
}
