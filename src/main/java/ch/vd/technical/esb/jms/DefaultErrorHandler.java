/*
 * Error handler that rethrows the exception it is given, so each failure propagates to the caller
 * and is not absorbed here.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultErrorHandler implements ErrorHandler{
	private static final Logger log = LoggerFactory.getLogger(DefaultErrorHandler.class);
	@Override
	public void onError(EsbMessage esbMessage, EsbMessageException esbMessageException)throws Exception {
		throw esbMessageException;
	}
}
