// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace;

public class ProbeInformation {

	private final ProbeIdentification probeIdentification;

	public ProbeInformation(ProbeIdentification probeIdentification) {
		this.probeIdentification = probeIdentification;
	}

	public ProbeIdentification getProbeIdentification() {
		return probeIdentification;
	}
}
