/*
 * Binds CoreEsbHttpTemplate to the Spring bean lifecycle: start runs once properties are injected,
 * and close runs when the container destroys the bean.
 */
package ch.vd.technical.esb.http;

import ch.vd.technical.esb.core.CoreEsbHttpTemplate;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class EsbHttpTemplate extends CoreEsbHttpTemplate implements InitializingBean, DisposableBean {
	@Override
	public void afterPropertiesSet() throws Exception {
		super.start();
	}

	@Override
	public void destroy() throws Exception {
		super.close();
	}
}
