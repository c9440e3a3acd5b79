/*
 * Marker interface with no methods, so implementing it adds no behavior.
 */
package ch.vd.technical.esb.jms;

public interface EsbJmsTemplateService {
}
