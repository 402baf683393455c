// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace;

/** Names the probed class. */
public class ProbeIdentification {

	private final Class<?> probedClass;

	public ProbeIdentification(Class<?> probedClass) {
		this.probedClass = probedClass;
	}

	public String getRuntimeSimpleClassName() {
		return probedClass.getSimpleName();
	}
}
