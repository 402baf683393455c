// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;

import java.util.Properties;

public interface IAgent {

	IModuleFeedbackChannel IAgent_getModuleFeedback();

	ConfigurationManager IAgent_getConfigurationManager();

	Module IAgent_getModule();

	Object IAgent_getStringLocalizer();

	/** The agent profile. */
	Properties IAgent_getIndexedProperties();

	DataAccumulatorFactory IAgent_getDataAccumulatorFactory();
}
