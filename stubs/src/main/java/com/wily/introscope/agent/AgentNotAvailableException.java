// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {

	public AgentNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
