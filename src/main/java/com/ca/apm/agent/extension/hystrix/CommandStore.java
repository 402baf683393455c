package com.ca.apm.agent.extension.hystrix;

/**
 * Correlation details kept in CommandHolder for one command, from where it is created (or its
 * primary run failed) to its run; the fallback flag starts false.
 */
public class CommandStore {

	private final String correlationId;

	private final String appName;

	private final String frontendUrl;

	private boolean fallback;

	public CommandStore(String correlationId, String appName, String frontendUrl) {
		this.correlationId = correlationId;
		this.appName = appName;
		this.frontendUrl = frontendUrl;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getAppName() {
		return appName;
	}

	public String getFrontendUrl() {
		return frontendUrl;
	}

	public boolean getFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}
}
