/*
 * Holds two hot-reloadable agent settings for Hystrix correlation in static fields. One is the
 * limit on how many commands CommandHolder keeps at once, and the other is a switch that turns
 * correlation on or off. init registers both properties with the agent's configuration manager.
 * Each property's set callback writes the new value into the static field that the getters read,
 * so callers see changes without reading the configuration themselves.
 */
package com.ca.apm.agent.extension.hystrix;

import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.BooleanConfigurationProperty;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.properties.hot.IntegerConfigurationProperty;

public class ClampConfiguration {


	public static final String INTROSCOPE_AGENT_HYSTRIX_COMMAND_CLAMP = "introscope.agent.hystrix.command.clamp";

	public static final int HYSTRIX_COMMAND_CLAMP_HOT_PROPERTY_DEFAULT_VALUE = 1000;

	private static final Module module = new Module("spring-cloud");

	private static final String INTROSCOPE_AGENT_HYSTRIX_CORRELATION_ENABLED = "introscope.agent.hystrix.correlation.enabled";

	/**
	 * Kept so the set callbacks can reach the agent's feedback channel; it is replaced on every
	 * init call, even after registration has happened.
	 */
	private static IAgent fAgent;

	/**
	 * Guards registration so that repeated init calls, one per tracer construction, register the
	 * properties only once.
	 */
	private static boolean initialized = false;

	/**
	 * Holds 0 until the clamp property's set callback has run.
	 */
	private static int hystrixCommandClampValue;

	/**
	 * Volatile so a change from the configuration side is seen by tracers on other threads; it
	 * starts as true, matching the property's default.
	 */
	private static volatile boolean isHystrixCorrelationEnabled = true;

	private ClampConfiguration() {
	}

	public static int getHystrixCommandClampValue() {
		return hystrixCommandClampValue;
	}

	public static boolean isHystrixCorrelationEnabled() {
		return isHystrixCorrelationEnabled;
	}

	/*** External APIs */
	public static void init(IAgent agent) {
		fAgent = agent;
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}

	private static void initialize() {
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		IntegerConfigurationProperty hystrixCommandClampProperty = new IntegerConfigurationProperty(
				INTROSCOPE_AGENT_HYSTRIX_COMMAND_CLAMP, HYSTRIX_COMMAND_CLAMP_HOT_PROPERTY_DEFAULT_VALUE,
				"Clamp for number of parallel commands correlated by Hystrix", "", true, true,
				fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

			public void set(Object newValue) {
				// Unboxes the new value; CommandHolder compares its count of stored commands
				// against this field.
				hystrixCommandClampValue = (Integer) newValue;
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
					fAgent.IAgent_getModuleFeedback().debug(module,
							"Hystrix Thread metric clamp value set at: " + hystrixCommandClampValue);
				}
			}
		};
		configManager.add(hystrixCommandClampProperty, true);

		BooleanConfigurationProperty enableHystrixExtension = new BooleanConfigurationProperty(
				INTROSCOPE_AGENT_HYSTRIX_CORRELATION_ENABLED, Boolean.TRUE, fAgent.IAgent_getModuleFeedback(),
				fAgent.IAgent_getModule(), fAgent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object value) {
				isHystrixCorrelationEnabled = (Boolean) value;
				if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(module)) {
					fAgent.IAgent_getModuleFeedback().debug(module,
							"Hystrix Correlation enabled property is : " + isHystrixCorrelationEnabled);
				}
			}
		};
		configManager.add(enableHystrixExtension, true);
	}

}
