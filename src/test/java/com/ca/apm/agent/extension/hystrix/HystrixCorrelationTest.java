/*
 * Checks the tracers and formatters end to end: commands go through the javanica proxy and the
 * shared AgentProbes. Each test places orders inside a frontend pushed on the virtual stack, then
 * inspects the recorded Runs and the metric counters. Counters are never reset, so tests compare
 * against counts taken beforehand. Runs are cleared before each test, and the application-name
 * profile property is removed after each one.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.util.properties.hot.ConfigurationManager;
import example.AgentProbes;
import example.AgentProbes.Run;
import example.OrderService;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** The tracers and formatters, with the example's AgentProbes playing the agent around real javanica commands. */
public class HystrixCorrelationTest {

	/**
	 * Counter names as the tracers create them; routed commands get a router prefix before these
	 * names.
	 */
	private static final String INVOKED = "Hystrix|Command:Invoked";
	private static final String EXECUTED = "Hystrix|Command:Executed";
	/**
	 * Profile property that the application name falls back to when the invocation data has none.
	 */
	private static final String APPLICATION_NAME_PROPERTY = "introscope.agent.hystrix.application.name";

	/**
	 * Shared across tests, like the single hook they come from.
	 */
	private static AgentProbes probes;
	private static OrderService orders;

	@BeforeClass
	public static void startAgent() throws Exception {
		probes = AgentProbes.install();
		orders = OrderService.behindHystrix();
	}

	@Before
	public void clearRuns() {
		probes.runs.clear();
	}

	@After
	public void clearApplicationNameProperty() {
		// The profile is JVM-wide, so a value left here would change application names in later
		// tests.
		probes.agent.IAgent_getIndexedProperties().remove(APPLICATION_NAME_PROPERTY);
	}

	static WilyTransactionElement frontend(String routeId) {
		// Its resource name yields the app shop and the URL /orders; its component's last part is
		// also shop.
		WilyTransactionElement frontend = new WilyTransactionElement("Frontends|Apps|shop|URLs|/orders|GET", "Agent|web|shop");
		if (routeId != null) {
			frontend.decorate(Utils.KEY_ROUTE_ID, routeId);
		}
		return frontend;
	}

	/** Orders inside a request whose stack holds the element, and gives the first run. */
	private static Run orderInRequest(ITransactionElement element, boolean isFrontend, String id) {
		// isFrontend decides whether the pushed element counts as the request's frontend or only
		// as a plain stack element.
		VirtualStack.push(element, isFrontend);
		try {
			orders.order(id);
		} finally {
			// Popped in finally so a failing order leaves nothing on this thread's stack for later
			// tests.
			VirtualStack.pop();
		}
		// For a failing id this is the primary run; the fallback run follows it at index 1.
		return probes.runs.get(0);
	}

	private static long count(String metric) {
		// A metric not created yet counts as 0, so before and after differences still work.
		return probes.agent.IAgent_getDataAccumulatorFactory().getCounts().getOrDefault(metric, 0L);
	}

	@Test
	public void commandCreatedInRequestIsStoredWithFrontendAppAndUrl() {
		long invoked = count(INVOKED);
		Run run = orderInRequest(frontend(null), true, "1");
		assertNotNull(run.stored);
		assertEquals("shop", run.data.get("APP_NAME"));
		assertEquals("/orders", run.data.get("FRONTEND_URL"));
		assertEquals(invoked + 1, count(INVOKED));

		// Without a frontend on the stack the app name is the top element's component's last part.
		probes.runs.clear();
		// Not a frontend, so the app name comes from the component Agent|web|billing, giving
		// billing, and the URL is empty.
		run = orderInRequest(new WilyTransactionElement("Backends|db", "Agent|web|billing"), false, "2");
		assertEquals("billing", run.data.get("APP_NAME"));
		assertEquals("", run.data.get("FRONTEND_URL"));
	}

	@Test
	public void commandCreatedOutsideRequestIsNotCorrelated() {
		long invoked = count(INVOKED);
		long executed = count(EXECUTED);
		// No frontend is pushed, so no counter is expected to move and the run carries nothing
		// stored.
		assertEquals("order 3", orders.order("3"));
		Run run = probes.runs.get(0);
		assertNull(run.stored);
		assertNull(run.continued);
		assertNull(run.data.get("APP_NAME"));
		assertEquals(invoked, count(INVOKED));
		assertEquals(executed, count(EXECUTED));
	}

	@Test
	public void runContinuesStoredCorrelationOnHystrixThread() {
		long executed = count(EXECUTED);
		Run run = orderInRequest(frontend(null), true, "4");
		// The id stored on the caller's thread is expected to be the same one continued on
		// Hystrix's thread.
		assertEquals(run.stored, run.continued);
		assertEquals(false, run.data.get("IsFallback"));
		assertEquals(executed + 1, count(EXECUTED));
		assertNull(run.storedForFallback);
		// Once run, the command is expected to be gone from CommandHolder.
		assertFalse(CommandHolder.isRegisteredCommand(run.data.getInvocationObject(), probes.agent));
	}

	@Test
	public void failedRunIsCorrelatedAgainForItsFallback() {
		Run primary = orderInRequest(frontend(null), true, "fail-5");
		assertEquals(2, probes.runs.size());
		Run fallback = probes.runs.get(1);
		assertNotNull(primary.storedForFallback);
		// The fallback gets a fresh id of its own, not the one stored at creation.
		assertNotEquals(primary.stored, primary.storedForFallback);
		assertEquals(true, fallback.data.get("IsFallback"));
		assertEquals(primary.storedForFallback, fallback.continued);
		assertEquals("shop", fallback.data.get("APP_NAME"));
		assertNull(fallback.storedForFallback);
		assertFalse(CommandHolder.isRegisteredCommand(fallback.data.getInvocationObject(), probes.agent));

		// A failed command without a fallback action is not stored again.
		probes.runs.clear();
		VirtualStack.push(frontend(null), true);
		try {
			// A plain command that does not override getFallback, so execute() surfaces the
			// failure as HystrixRuntimeException.
			new HystrixCommand<String>(HystrixCommandGroupKey.Factory.asKey("Plain")) {
				protected String run() {
					throw new IllegalStateException("down");
				}
			}.execute();
			fail();
		} catch (HystrixRuntimeException expected) {
			assertNotNull(probes.runs.get(0).continued);
			assertNull(probes.runs.get(0).storedForFallback);
		} finally {
			VirtualStack.pop();
		}
	}

	@Test
	public void applicationNameFromInvocationDataElseProfile() {
		Run run = orderInRequest(frontend(null), true, "6");
		assertEquals("shop", run.applicationName);

		Map<String, String> parameters = new HashMap<String, String>();
		// A preset value other than the application seed is expected to stay as it was.
		parameters.put("Application Name", "billing");
		probes.executionTracer.IInvocationDataParameterCallback_addParameters(run.data, parameters);
		assertEquals("billing", parameters.get("Application Name"));

		probes.agent.IAgent_getIndexedProperties().setProperty(APPLICATION_NAME_PROPERTY, "storefront");
		parameters.clear();
		// This data has no APP_NAME, so the name comes from the profile property.
		probes.executionTracer.IInvocationDataParameterCallback_addParameters(new InvocationData(null, this), parameters);
		assertEquals("storefront", parameters.get("Application Name"));
	}

	@Test
	public void runNameFromInvocationData() {
		Run run = orderInRequest(frontend(null), true, "7");
		assertEquals("Hystrix|shop|/orders", run.runName);
		InvocationData uncorrelated = new InvocationData(new ProbeIdentification(OrderService.class), this);
		// Without correlation the app part is expected to become Hystrix and the URL part the
		// probed class's simple name.
		assertEquals("Hystrix|Hystrix|OrderService", probes.runNameFormatter.INameFormatter_format(AgentProbes.RUN_NAME, uncorrelated));
		probes.agent.IAgent_getIndexedProperties().setProperty(APPLICATION_NAME_PROPERTY, "storefront");
		assertEquals("Hystrix|storefront|OrderService", probes.runNameFormatter.INameFormatter_format(AgentProbes.RUN_NAME, uncorrelated));
	}

	@Test
	public void circuitNameFromCommandKey() {
		Run run = orderInRequest(frontend(null), true, "8");
		assertEquals("Hystrix|Circuits|order", run.circuitName);
		// A template with no placeholder is expected to come back unchanged.
		assertEquals("Hystrix|Circuits", probes.circuitNameFormatter.INameFormatter_format("Hystrix|Circuits", run.data));
	}

	@Test
	public void routeIdOnFrontendPrefixesMetricsAndCircuit() {
		String router = "Spring Cloud Gateway|Routers|orders-route";
		long invoked = count(router + "|" + INVOKED);
		long executed = count(router + "|" + EXECUTED);
		Run run = orderInRequest(frontend("orders-route"), true, "9");
		assertEquals(router + "|Hystrix|Circuits|order", run.circuitName);
		assertEquals(invoked + 1, count(router + "|" + INVOKED));
		assertEquals(executed + 1, count(router + "|" + EXECUTED));

		InvocationData data = new InvocationData(null, this);
		// Null both with no frontend and with a frontend whose route id is Utils.NO_VALUE.
		assertNull(Utils.getRouterDetails(probes.agent, data));
		data.setLastFrontendCursor(frontend(Utils.NO_VALUE));
		assertNull(Utils.getRouterDetails(probes.agent, data));
	}

	@Test
	public void hotSettingsClampCommandsAndShutTracersOff() {
		// 1000 is the expected default clamp.
		assertEquals(1000, ClampConfiguration.getHystrixCommandClampValue());
		ConfigurationManager configuration = probes.agent.IAgent_getConfigurationManager();
		Object held = new Object();
		InvocationData created = new InvocationData(null, this);
		created.setInvocationReturnValue(held);
		configuration.change("introscope.agent.hystrix.command.clamp", "0");
		try {
			VirtualStack.push(frontend(null), true);
			// Finishes an invocation for held while the clamp is 0; after the finally restores it
			// to 1000, an entry for held is expected to be found.
			probes.invocationTracer.ITracer_finishTrace(0, created);
			VirtualStack.pop();
			long invoked = count(INVOKED);
			Run pastClamp = orderInRequest(frontend(null), true, "10");
			assertEquals(invoked + 1, count(INVOKED));
			// Past the clamp the command is still counted as invoked, but its run is expected not
			// to be correlated.
			assertNull(pastClamp.continued);
		} finally {
			configuration.change("introscope.agent.hystrix.command.clamp", "1000");
			assertNotNull(CommandHolder.lookupCommandItem(held, probes.agent, created));
		}

		// The correlation switch is expected to shut off all three tracers at once, and turning it
		// back on restores all three.
		configuration.change("introscope.agent.hystrix.correlation.enabled", "false");
		assertTrue(probes.invocationTracer.ITracerFactory_isShutoff());
		assertTrue(probes.executionTracer.ITracerFactory_isShutoff());
		assertTrue(probes.fallbackTracer.ITracerFactory_isShutoff());
		configuration.change("introscope.agent.hystrix.correlation.enabled", "true");
		assertFalse(probes.invocationTracer.ITracerFactory_isShutoff());
		assertFalse(probes.executionTracer.ITracerFactory_isShutoff());
		assertFalse(probes.fallbackTracer.ITracerFactory_isShutoff());
	}
}
