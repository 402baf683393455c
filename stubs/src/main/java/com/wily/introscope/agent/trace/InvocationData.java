// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.Map;

/** One call of a probed method: what it ran on, returned or threw, and values the tracers put. */
public class InvocationData {

	private final Map<String, Object> values = new HashMap<String, Object>();

	private final ProbeInformation probeInformation;

	private final Object invocationObject;

	private Object returnValue;

	private Throwable thrownException;

	private ITransactionElement lastFrontendCursor;

	public InvocationData(ProbeIdentification probe, Object invocationObject) {
		this.probeInformation = new ProbeInformation(probe);
		this.invocationObject = invocationObject;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public ProbeInformation getProbeInformation() {
		return probeInformation;
	}

	public Object getInvocationObject() {
		return invocationObject;
	}

	public Object getInvocationReturnValueAsObject() {
		return returnValue;
	}

	public Throwable getInvocationThrownException() {
		return thrownException;
	}

	/** The frontend this call belongs to where the agent knows it, else null. */
	public ITransactionElement getLastFrontendCursor() {
		return lastFrontendCursor;
	}

	public void setInvocationReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	public void setInvocationThrownException(Throwable thrownException) {
		this.thrownException = thrownException;
	}

	public void setLastFrontendCursor(ITransactionElement lastFrontendCursor) {
		this.lastFrontendCursor = lastFrontendCursor;
	}

	public String toString() {
		return "InvocationData[" + invocationObject + ", " + values + "]";
	}
}
