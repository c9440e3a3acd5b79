/*
 * Tests how ServiceUnavailableErrorHandler classifies the cause of an EsbMessageException as
 * service unavailable or not. The anonymous subclass records the flag passed to the three-argument
 * onError, and assertUnavailable drives it through the two-argument form.
 */
package ch.vd.technical.esb.jms;

import static org.junit.Assert.assertEquals;

import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;

import java.io.IOException;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.TimeoutException;

import org.hibernate.exception.JDBCConnectionException;
import org.junit.Test;

public class ServiceUnavailableErrorHandlerTest {
	private Boolean serviceUnavailable;
	private final ServiceUnavailableErrorHandler handler = new ServiceUnavailableErrorHandler() {
		@Override
		public void onError(EsbMessage esbMessage, EsbMessageException esbMessageException, boolean unavailable) {
			serviceUnavailable = unavailable;
		}
	};

	private void assertUnavailable(boolean expected, Throwable cause) throws Exception {
		handler.onError(new EsbMessageImpl(), new EsbMessageException("error", cause, ErrorType.UNKNOWN, null));
		// The cause's text is the assertion message, so a failure names the exception that was
		// misclassified.
		assertEquals(String.valueOf(cause), expected, serviceUnavailable);
	}

	@Test
	public void sortsUnavailableFromOtherErrors() throws Exception {
		// Each of these SQL states, and a missing state, counts as unavailable, while a bare
		// SQLException with state 23505 below does not.
		for (String sqlState : new String[] { "08001", "57011", "58004", "99999", null }) {
			assertUnavailable(true, new SQLException("sql", sqlState));
		}
		assertUnavailable(true, new JDBCConnectionException("hibernate", new SQLException("sql", "23505")));
		// A ConnectException two causes deep still counts, so the classification looks down the
		// cause chain.
		assertUnavailable(true, new RuntimeException(new IOException(new ConnectException("refused"))));
		assertUnavailable(false, new SQLException("constraint", "23505"));
		assertUnavailable(false, new IllegalStateException("plain"));

		handler.setOthersServicesUnavailableExceptions(Collections.<Class<? extends Throwable>>singleton(TimeoutException.class));
		assertUnavailable(true, new RuntimeException(new TimeoutException("slow")));
	}
}
