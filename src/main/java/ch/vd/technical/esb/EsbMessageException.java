/*
 * Checked exception carrying, besides message and cause, an error type and an error code, both
 * fixed at construction and read-only afterwards.
 */
package ch.vd.technical.esb;

public class EsbMessageException extends Exception {
	private final ErrorType errorType;
	private final String errorCode;

	public EsbMessageException(String message, Throwable cause, ErrorType errorType, String errorCode) {
		super(message, cause);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
