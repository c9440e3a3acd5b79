package ch.vd.technical.esb;

/**
 * Message de monitoring, envoyé sur la queue "bam" par AbstractEsbJmsTemplate.sendBam.
 */
public class BamMessage extends EsbMessageImpl {
}
