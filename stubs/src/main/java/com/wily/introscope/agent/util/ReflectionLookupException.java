// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.util;

public class ReflectionLookupException extends Exception {

	public ReflectionLookupException(String message, Throwable cause) {
		super(message, cause);
	}
}
