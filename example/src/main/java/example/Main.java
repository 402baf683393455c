/*
 * Installs the probes and builds the proxied OrderService. It places three orders inside pushed
 * frontends, the last decorated with a gateway route id, prints every counter the tracers created
 * in name order, then resets Hystrix.
 */
package example;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.netflix.hystrix.Hystrix;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.Map;

/** Runs three calls of a Hystrix-backed service inside a request, with the extension's tracers on. */
public class Main {

	public static void main(String[] args) throws Exception {
		AgentProbes probes = AgentProbes.install();
		OrderService orders = OrderService.behindHystrix();

		// Pushed as a frontend, so commands created before the pop belong to the shop request;
		// fail-7 makes order() throw and takes the orderFromCache fallback.
		VirtualStack.push(new WilyTransactionElement("Frontends|Apps|shop|URLs|/orders|GET", "Agent|web|shop"), true);
		System.out.println("-> " + orders.order("42"));
		System.out.println("-> " + orders.order("fail-7"));
		VirtualStack.pop();

		WilyTransactionElement routed = new WilyTransactionElement("Frontends|Apps|gateway|URLs|/route/orders|GET", "Agent|web|gateway");
		// With a route id on the frontend, this order's metrics and circuit name are expected to
		// gain the Spring Cloud Gateway router prefix.
		routed.decorate(Utils.KEY_ROUTE_ID, "orders-route");
		VirtualStack.push(routed, true);
		System.out.println("-> " + orders.order("43"));
		VirtualStack.pop();

		for (Map.Entry<String, Long> counter : probes.agent.IAgent_getDataAccumulatorFactory().getCounts().entrySet()) {
			System.out.println(counter.getKey() + " = " + counter.getValue());
		}
		// Shuts down Hystrix's thread pools and state once the output is printed.
		Hystrix.reset();
	}
}
