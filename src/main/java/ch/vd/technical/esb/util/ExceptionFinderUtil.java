/*
 * Walks a throwable's cause chain and returns the first one matching the requested type or its
 * subtypes, else null.
 */
package ch.vd.technical.esb.util;

public class ExceptionFinderUtil {

	public final static <T extends Throwable> T findException(Throwable e, Class<T> clazz) {
		Throwable current = e;
		while (current != null) {
			if (clazz.isAssignableFrom(current.getClass())) {
				return (T) current;
			}
			// A throwable that is its own cause ends the walk here instead of repeating forever.
			current = current != current.getCause() ? current.getCause() : null;
		}
		return null;
	}

}
