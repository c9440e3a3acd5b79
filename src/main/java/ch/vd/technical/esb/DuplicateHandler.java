/*
 * Single-method contract that inspects an EsbMessage and returns a boolean, possibly throwing any
 * exception.
 */
package ch.vd.technical.esb;

public interface DuplicateHandler {
	boolean checkDuplicate(EsbMessage esbMessage) throws Exception;
}
