/*
 * Duplicate check that never reports a duplicate, so every message is processed.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.EsbMessage;

public class DefaultDuplicateHandler implements DuplicateHandler {
	public boolean checkDuplicate(EsbMessage esbMessage) throws Exception {
		return false;
	}
}
