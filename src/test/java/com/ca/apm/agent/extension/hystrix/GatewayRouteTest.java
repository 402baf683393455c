/*
 * Runs Spring Cloud Gateway's Hystrix filter on a mock exchange whose route attribute has the id
 * orders-route. The request frontend carries no route-id decoration, so the route can only come
 * from the exchange. The test expects the router details and the circuit name to carry that route.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.blame.VirtualStack;
import example.AgentProbes;
import org.junit.Test;
import org.springframework.cloud.gateway.filter.factory.HystrixGatewayFilterFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import reactor.core.publisher.Mono;

import static org.junit.Assert.assertEquals;

/** The gateway route prefix's other branch: the route is read from the exchange of Spring Cloud Gateway's own Hystrix command. */
public class GatewayRouteTest {

	@Test
	public void routeIdIsReadFromGatewayCommandsExchange() throws Exception {
		AgentProbes probes = AgentProbes.install();
		// runs is shared by every test in the JVM, so clearing it makes index 0 this test's run.
		probes.runs.clear();
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/orders"));
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
				Route.async().id("orders-route").uri("http://localhost").predicate(e -> true).build());

		// frontend(null) adds no route id, which rules out the frontend as the route's source.
		VirtualStack.push(HystrixCorrelationTest.frontend(null), true);
		try {
			// The chain completes empty; block() waits for the command to finish, so its Run is
			// recorded before it is read.
			new HystrixGatewayFilterFactory(null).apply(c -> c.setName("orders")).filter(exchange, e -> Mono.empty()).block();
		} finally {
			VirtualStack.pop();
		}
		AgentProbes.Run run = probes.runs.get(0);
		assertEquals("Spring Cloud Gateway|Routers|orders-route", Utils.getRouterDetails(probes.agent, run.data));
		assertEquals("Spring Cloud Gateway|Routers|orders-route|Hystrix|Circuits|orders", run.circuitName);
	}
}
