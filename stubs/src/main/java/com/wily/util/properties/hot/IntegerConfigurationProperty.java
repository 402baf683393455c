// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

public class IntegerConfigurationProperty extends ConfigurationProperty {

	public IntegerConfigurationProperty(String name, int defaultValue, String description, String units,
			boolean hot, boolean positive, IModuleFeedbackChannel feedback, Module module, Object localizer) {
		super(name, defaultValue);
	}

	protected Object parse(String text) {
		return Integer.valueOf(text.trim());
	}
}
