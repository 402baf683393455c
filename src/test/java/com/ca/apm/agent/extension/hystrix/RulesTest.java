/*
 * Checks the static parsing helpers the tracers rely on, and CommandHolder's rule for storing a
 * command twice. Frontend names must start with Frontends|Apps and must contain URLs before a URL
 * is found. The app name from a component is its last pipe-separated part.
 */
package com.ca.apm.agent.extension.hystrix;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import org.junit.Test;

import static com.ca.apm.agent.extension.hystrix.CommandInvocationTracer.*;
import static org.junit.Assert.*;

/** The parsing and command holder rules the tracers rest on. */
public class RulesTest {

	@Test
	public void frontendResourceNameParsing() {
		assertEquals("shop", getFrontendAppName("Frontends|Apps|shop|URLs|/orders|GET"));
		// Without the leading Frontends part no app name is found, giving an empty string; only a
		// null name gives null.
		assertEquals("", getFrontendAppName("Apps|shop|URLs|/orders"));
		assertEquals("", getFrontendAppName("Frontends|Apps|shop"));
		assertNull(getFrontendAppName(null));

		assertEquals("/orders", getFrontendUrl("Frontends|Apps|shop|URLs|/orders|GET"));
		assertEquals("/orders", getFrontendUrl("Frontends|Apps|shop|URLs|/orders"));
		// No URLs segment, or an empty name, gives an empty URL rather than null.
		assertEquals("", getFrontendUrl("Frontends|Apps|shop"));
		assertEquals("", getFrontendUrl(""));
		// Text after the first pipe is dropped: /orders|GET gives /orders.
		assertEquals("/orders", getUrlOnly("/orders|GET"));

		assertEquals("shop", getAppName("Agent|web|shop"));
		assertEquals("", getAppName("Agent|web|"));
		// A name with no pipe is returned whole, and a trailing pipe gives an empty string.
		assertEquals("shop", getAppName("shop"));
	}

	@Test
	public void storingCommandAgainKeepsFirstEntryUntilLookedUp() throws Exception {
		IAgent agent = AgentShim.getAgent();
		Object command = new Object();
		InvocationData data = new InvocationData(null, this);
		CommandStore first = new CommandStore("C-first", "shop", "/orders");
		CommandHolder.storeCommandItem(command, agent, first, data);
		// The second store is expected to be ignored while the first entry is still held.
		CommandHolder.storeCommandItem(command, agent, new CommandStore("C-second", "shop", "/orders"), data);
		assertTrue(CommandHolder.isRegisteredCommand(command, agent));
		assertSame(first, CommandHolder.lookupCommandItem(command, agent, data));
		// A lookup is expected to remove the entry, so the second lookup returns null.
		assertNull(CommandHolder.lookupCommandItem(command, agent, data));
	}
}
