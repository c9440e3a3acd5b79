package ch.vd.technical.esb.core;

/**
 * Stand-in : coeur du template HTTP de l'ESB, dont EsbHttpTemplate n'appelle que start() et close().
 */
public class CoreEsbHttpTemplate {
	public void start() throws Exception {
	}

	public void close() throws Exception {
	}
}
