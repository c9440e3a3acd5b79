package ch.vd.technical.esb.marshaler;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.store.EsbStore;

import java.util.Enumeration;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Conversion message ESB <-> message JMS : le corps devient le texte, chaque entête une propriété JMS.
 */
public final class JmsMarshaler {

	private JmsMarshaler() {
	}

	public static TextMessage toJms(EsbMessage esbMessage, Session session, EsbStore esbStore) throws JMSException {
		TextMessage tm = session.createTextMessage(esbMessage.getBody());
		for (Map.Entry<String, String> header : ((EsbMessageImpl) esbMessage).getHeaders().entrySet()) {
			tm.setStringProperty(header.getKey(), header.getValue());
		}
		return tm;
	}

	public static EsbMessage fromJms(TextMessage tm, EsbStore esbStore) throws JMSException {
		EsbMessageImpl esbMessage = new EsbMessageImpl();
		esbMessage.setBody(tm.getText());
		Enumeration<?> names = tm.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// les propriétés du fournisseur JMS (JMSXDeliveryCount, ...) ne sont pas des entêtes ESB
			if (!name.startsWith("JMS")) {
				esbMessage.addHeaderInternal(name, tm.getStringProperty(name));
			}
		}
		return esbMessage;
	}
}
