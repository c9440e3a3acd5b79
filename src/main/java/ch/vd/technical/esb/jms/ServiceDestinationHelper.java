package ch.vd.technical.esb.jms;

/**
 * Nom JMS d'une destination de service : une destination interne porte le préfixe {@link #INTERNAL_PREFIX}.
 */
public final class ServiceDestinationHelper {
	static final String INTERNAL_PREFIX = "internal.";

	private ServiceDestinationHelper() {
	}

	public static String computeServiceDestination(String name, boolean internal) {
		if (name == null || !internal || name.startsWith(INTERNAL_PREFIX)) {
			return name;
		}
		return INTERNAL_PREFIX + name;
	}

	public static String resolveServiceDestination(String queueName) {
		if (queueName != null && queueName.startsWith(INTERNAL_PREFIX)) {
			return queueName.substring(INTERNAL_PREFIX.length());
		}
		return queueName;
	}
}
