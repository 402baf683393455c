// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace.cas;

/** An element of a transaction, such as a frontend. */
public interface ITransactionElement {
}
