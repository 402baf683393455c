// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;

/** The blame stack of the current thread: one element for each traced component that is running. */
public class VirtualStack {

	private static final ThreadLocal<IStackElement> TOP = new ThreadLocal<IStackElement>();

	public VirtualStack(IAgent agent) {
	}

	public static IStackElement peek() {
		return TOP.get();
	}

	public boolean IBlameStack_isEmpty() {
		return TOP.get() == null;
	}

	public IStackElement getTopOfStack() {
		return TOP.get();
	}

	/** Host side: a component starts on this thread; a frontend opens a transaction. */
	public static void push(final ITransactionElement cursor, final boolean frontend) {
		final IStackElement parent = TOP.get();
		TOP.set(new IStackElement() {
			public ITransactionElement getCursor() {
				return cursor;
			}

			public ITransactionElement getLastFrontendCursor() {
				return frontend ? cursor : null;
			}

			public IStackElement getParent() {
				return parent;
			}
		});
	}

	/** Host side: the top component ends. */
	public static void pop() {
		TOP.set(TOP.get().getParent());
	}
}
