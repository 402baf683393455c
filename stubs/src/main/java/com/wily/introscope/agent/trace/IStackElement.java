// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.trace.cas.ITransactionElement;

/** One element of a thread's virtual stack. */
public interface IStackElement {

	ITransactionElement getCursor();

	/** The frontend this element opened, or null. */
	ITransactionElement getLastFrontendCursor();

	IStackElement getParent();
}
