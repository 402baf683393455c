// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.properties.hot;

/** A hot property of the agent profile: set(Object) hears of each of its values. */
public abstract class ConfigurationProperty {

	private final String name;

	private final Object defaultValue;

	protected ConfigurationProperty(String name, Object defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/** Turns the profile's text into the property's value. */
	protected abstract Object parse(String text);

	public void set(Object value) {
	}
}
