package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.util.ExceptionFinderUtil;
import ch.vd.technical.esb.util.SqlExceptionUtils;

import java.net.ConnectException;
import java.util.Collection;

/**
 * Gestionnaire d'erreur abstrait qui détermine si l'erreur est due à une indisponibilité temporaire du service.<br>
 * <br>
 * L'indisponibilité est reconnue à travers une exception SQL d'indisponibilité temporaire ou une {@link ConnectException}.<br>
 * <br>
 * On peut spécifier d'autres exceptions indiquant une indisponibilité du service en renseignant le property othersServicesUnavailableExceptions
 * de cette classe.
 */
public abstract class ServiceUnavailableErrorHandler implements ErrorHandler {

	/**
	 * Liste des exceptions supplémentaires qui détermineront l'indisponibilité du service.
	 */
	private Collection<Class<? extends Throwable>> unavailableExceptions;

	@Override
	public final void onError(EsbMessage esbMessage, EsbMessageException esbMessageException) throws Exception {

		boolean serviceUnavailable = false;
		if (SqlExceptionUtils.isTemporaryUnavailable(esbMessageException)) {
			serviceUnavailable = true;
		} else if (ExceptionFinderUtil.findException(esbMessageException, ConnectException.class) != null) {
			serviceUnavailable = true;
		}

		if (!serviceUnavailable && unavailableExceptions != null) {
			for (Class unavailableException : unavailableExceptions) {
				if (ExceptionFinderUtil.findException(esbMessageException, unavailableException) != null) {
					serviceUnavailable = true;
					break;
				}
			}
		}

		onError(esbMessage, esbMessageException, serviceUnavailable);
	}

	public abstract void onError(EsbMessage esbMessage, EsbMessageException esbMessageException, boolean serviceUnavailable) throws Exception;

	public void setOthersServicesUnavailableExceptions(Collection<Class<? extends Throwable>> unavailableExceptions) {
		this.unavailableExceptions = unavailableExceptions;
	}
}
