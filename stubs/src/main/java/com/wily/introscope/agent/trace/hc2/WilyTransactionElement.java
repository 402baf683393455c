// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A traced component: a resource name such as "Frontends|Apps|shop|URLs|/orders|GET", a component
 * name such as "Agent|web|shop", and params decorated on it.
 */
public class WilyTransactionElement implements ITransactionElement {

	private final String resourceName;

	private final String componentName;

	private final Map<String, String> params = new ConcurrentHashMap<String, String>();

	public WilyTransactionElement(String resourceName, String componentName) {
		this.resourceName = resourceName;
		this.componentName = componentName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getComponentName() {
		return componentName;
	}

	public void decorate(String key, String value) {
		params.put(key, value);
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	public String toString() {
		return resourceName;
	}
}
