// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.transactiontrace;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cross-thread correlation. new CorrelationId(id) continues id on this thread; new CorrelationId()
 * makes a new outgoing id that carries the thread's current correlation on, as "current>n".
 */
public class CorrelationId {

	private static final AtomicLong SEQUENCE = new AtomicLong();

	private static final ThreadLocal<String> INCOMING = new ThreadLocal<String>();

	private static final ThreadLocal<String> OUTGOING = new ThreadLocal<String>();

	private final String id;

	public CorrelationId() {
		String incoming = INCOMING.get();
		long next = SEQUENCE.incrementAndGet();
		id = incoming == null ? "C" + next : incoming + ">" + next;
	}

	public CorrelationId(String incomingId) {
		id = incomingId;
		INCOMING.set(incomingId);
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		OUTGOING.set(id);
		return id;
	}

	/** Host side: the correlation this thread continues, or null. */
	public static String current() {
		return INCOMING.get();
	}

	/** Host side: the last outgoing id handed out on this thread since the last call, or null. */
	public static String takeOutgoing() {
		String id = OUTGOING.get();
		OUTGOING.remove();
		return id;
	}
}
