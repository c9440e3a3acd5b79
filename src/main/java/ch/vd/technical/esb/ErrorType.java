/*
 * Kinds of error that an ESB message failure can be tagged with.
 */
package ch.vd.technical.esb;

public enum ErrorType {
	UNKNOWN,
	DUPLICATE
}
