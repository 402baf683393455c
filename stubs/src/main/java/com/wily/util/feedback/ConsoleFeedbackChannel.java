// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.feedback;

import java.util.Arrays;
import java.util.List;

/**
 * The agent's own channel: prints "[LEVEL] [module] message" to standard error for the levels up
 * to the system property introscope.agent.log.level (ERROR, INFO, DEBUG or TRACE; INFO by default).
 */
public class ConsoleFeedbackChannel implements IModuleFeedbackChannel {

	private static final List<String> LEVELS = Arrays.asList(ERROR, INFO, DEBUG, TRACE);

	public boolean isEnabled(String level, Module module) {
		return LEVELS.indexOf(level) <= LEVELS.indexOf(System.getProperty("introscope.agent.log.level", INFO));
	}

	public void log(String level, Module module, String message, Throwable error) {
		if (isEnabled(level, module)) {
			System.err.println("[" + level + "] [" + (module == null ? "Agent" : module) + "] " + message);
			if (error != null) {
				error.printStackTrace();
			}
		}
	}
}
