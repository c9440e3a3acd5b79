/*
 * Holds an ESB message as an insertion-ordered header map plus a body. Id, destination, reply-to
 * and the internal, test and ack flags are all stored as headers under constant names, so copying
 * the header map carries them along. Setting a header to null removes it.
 */
package ch.vd.technical.esb;

import ch.vd.technical.esb.util.TechnicalConstants;

import java.util.LinkedHashMap;
import java.util.Map;

public class EsbMessageImpl implements EsbMessage, TechnicalConstants {
	/**
	 * getHeaders returns this same map, so callers that change it change the message.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String body;

	public String getMessageId() {
		return getHeader(MESSAGE_ID);
	}

	public String getServiceDestination() {
		return getHeader(SERVICE_DESTINATION);
	}

	public void setServiceDestination(String serviceDestination) {
		addHeaderInternal(SERVICE_DESTINATION, serviceDestination);
	}

	public String getServiceReplyTo() {
		return getHeader(SERVICE_REPLY_TO);
	}

	public void setServiceReplyTo(String serviceReplyTo) {
		addHeaderInternal(SERVICE_REPLY_TO, serviceReplyTo);
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * A null value deletes the header instead of storing null, so getHeader then returns null.
	 */
	public void addHeaderInternal(String name, String value) {
		if (value == null) {
			headers.remove(name);
		}
		else {
			headers.put(name, value);
		}
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isInternal() {
		// parseBoolean is true only for "true", ignoring case, so a missing header reads as false.
		return Boolean.parseBoolean(getHeader(INTERNAL));
	}

	public void setInternal() {
		addHeaderInternal(INTERNAL, "true");
	}

	public boolean isTest() {
		return Boolean.parseBoolean(getHeader(TEST));
	}

	public boolean isAck() {
		return Boolean.parseBoolean(getHeader(ACK));
	}
}
