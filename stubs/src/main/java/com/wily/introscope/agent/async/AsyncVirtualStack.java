// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.async;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;

/** Finds what was decorated on the frontend an invocation belongs to, across threads. */
public class AsyncVirtualStack {

	private static final AsyncVirtualStack INSTANCE = new AsyncVirtualStack();

	public static AsyncVirtualStack getInstance(IAgent agent) {
		return INSTANCE;
	}

	/**
	 * The param decorated on the invocation's frontend: its last frontend cursor, else the nearest
	 * frontend on this thread's stack; null when there is none.
	 */
	public String getComponentDecoratedWithParam(InvocationData data, String key, String componentType) {
		ITransactionElement frontend = data.getLastFrontendCursor();
		for (IStackElement element = VirtualStack.peek(); frontend == null && element != null; element = element.getParent()) {
			frontend = element.getLastFrontendCursor();
		}
		return frontend instanceof WilyTransactionElement ? ((WilyTransactionElement) frontend).getParameter(key) : null;
	}
}
