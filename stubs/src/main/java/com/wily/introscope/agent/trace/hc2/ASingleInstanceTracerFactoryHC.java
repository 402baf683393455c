// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

/** A tracer the agent creates once for a probe and calls at each start and finish of the probed method. */
public abstract class ASingleInstanceTracerFactoryHC {

	private final IAgent agent;

	public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		this.agent = agent;
	}

	protected IAgent getAgent() {
		return agent;
	}

	public abstract void ITracer_startTrace(int tracerIndex, InvocationData data);

	public abstract void ITracer_finishTrace(int tracerIndex, InvocationData data);

	public abstract void doOnStartTrace(int tracerIndex, IStackElement stack, ITransactionElement element);

	protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stack);

	public abstract void doOnEndTrace(int tracerIndex, IStackElement stack, ITransactionElement element);

	public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

	/** Asked by the agent before each call; a shut off tracer is not called. */
	public abstract boolean ITracerFactory_isShutoff();
}
