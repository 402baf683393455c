// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/** A tracer whose probed method is a transaction's frontend. Finishing the frontend is only logged here. */
public abstract class FrontendTracer {

	private final IAgent agent;

	public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		this.agent = agent;
	}

	protected IAgent getAgent() {
		return agent;
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		agent.IAgent_getModuleFeedback().debug("Frontend finished: " + data);
	}

	/** Asked by the agent before each call; a shut off tracer is not called. */
	public abstract boolean ITracerFactory_isShutoff();
}
