// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.properties.hot;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the hot properties registered over the agent profile and tells them of changes. */
public class ConfigurationManager {

	private final Properties profile;

	private final Map<String, ConfigurationProperty> properties = new ConcurrentHashMap<String, ConfigurationProperty>();

	public ConfigurationManager(Properties profile) {
		this.profile = profile;
	}

	/** Registers the property; with setNow its set(Object) hears the profile's value, else its default. */
	public void add(ConfigurationProperty property, boolean setNow) {
		properties.put(property.getName(), property);
		if (setNow) {
			String text = profile.getProperty(property.getName());
			property.set(text == null ? property.getDefaultValue() : property.parse(text));
		}
	}

	/** Host side: the profile's property changes while the agent runs. */
	public void change(String name, String text) {
		profile.setProperty(name, text);
		ConfigurationProperty property = properties.get(name);
		if (property != null) {
			property.set(property.parse(text));
		}
	}
}
