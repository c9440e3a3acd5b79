/*
 * Callback contract receiving an EsbMessage together with the EsbMessageException raised for it;
 * it may itself throw.
 */
package ch.vd.technical.esb;

public interface ErrorHandler {
	void onError(EsbMessage esbMessage, EsbMessageException esbMessageException) throws Exception;
}
