// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent;

import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.hot.ConfigurationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hands out the one agent of this JVM. Its profile is read from the properties file named by the
 * system property introscope.agent.profile; without it the profile starts empty.
 */
public final class AgentShim {

	private static IAgent agent;

	private AgentShim() {
	}

	public static synchronized IAgent getAgent() throws AgentNotAvailableException {
		if (agent == null) {
			final Properties profile = new Properties();
			String file = System.getProperty("introscope.agent.profile");
			if (file != null) {
				try (InputStream in = new FileInputStream(file)) {
					profile.load(in);
				} catch (IOException e) {
					throw new AgentNotAvailableException("Agent profile not readable: " + file, e);
				}
			}
			final IModuleFeedbackChannel feedback = new ConsoleFeedbackChannel();
			final ConfigurationManager configuration = new ConfigurationManager(profile);
			final Module module = new Module("Agent");
			final DataAccumulatorFactory accumulators = new DataAccumulatorFactory();
			agent = new IAgent() {
				public IModuleFeedbackChannel IAgent_getModuleFeedback() { return feedback; }
				public ConfigurationManager IAgent_getConfigurationManager() { return configuration; }
				public Module IAgent_getModule() { return module; }
				public Object IAgent_getStringLocalizer() { return null; }
				public Properties IAgent_getIndexedProperties() { return profile; }
				public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() { return accumulators; }
			};
		}
		return agent;
	}
}
