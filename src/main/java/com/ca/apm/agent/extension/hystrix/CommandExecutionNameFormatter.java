package com.ca.apm.agent.extension.hystrix;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * For Correlated Commands transaction names defined in config are formatted
 * 
 */
public class CommandExecutionNameFormatter implements INameFormatter {

	public static final String APP_NAME = "APP_NAME";
	public static final String FRONTEND_URL = "FRONTEND_URL";

	private final static String APPLICATION_NAME_PROPERTY = "introscope.agent.hystrix.application.name";

	private static final String APP_NAME_TAG = "{appname}";

	private static final String FRONTEND_URL_TAG = "{frontendurl}";

	private final IAgent agent;

	private final IModuleFeedbackChannel log;

	public CommandExecutionNameFormatter(IAgent agent) {
		this.agent = agent;
		log = agent.IAgent_getModuleFeedback();

	}

	/**
	 * Substitutes {appname} and {frontendurl} in the configured transaction name with values that
	 * CommandExecutionTracer put into the invocation data.
	 */
	public String INameFormatter_format(String name, InvocationData data) {

		String appName = agent.IAgent_getIndexedProperties().getProperty(APPLICATION_NAME_PROPERTY);
		if (log.isDebugEnabled()) {
			log.debug("Application Name derived from profile in RunNameFormatter " + appName);
		}

		// Values come from the CommandStore copied in ITracer_startTrace; either may be null when
		// no store was found, and then the app name stays the configured one.
		appName = data.get(APP_NAME) == null ? appName : (String) data.get(APP_NAME);
		String frontendUrl = (String) data.get(FRONTEND_URL);

		// With neither, the app name becomes "Hystrix", for example "{appname}|x" gives "Hystrix|x".
		if (StringUtils.isEmpty(appName)) {
			appName = "Hystrix";
		}
		
		if (log.isDebugEnabled()) {
			log.debug("appname from cache=" + appName + "] frontend URl" + frontendUrl);
		}

		// The name must not be null here, since contains is called on it directly.
		if (name.contains(APP_NAME_TAG)) {
			name = name.replace(APP_NAME_TAG, appName);
		}
		if (name.contains(FRONTEND_URL_TAG)) {
			if (StringUtils.isEmpty(frontendUrl)) {
				// Fall back to the probed class name
				frontendUrl = data.getProbeInformation().getProbeIdentification().getRuntimeSimpleClassName();
			}
			name = name.replace(FRONTEND_URL_TAG, frontendUrl);

		}
		return ReflectionUtils.formatToBeResourceSafe(name);
	}

}
