/*
 * Static helpers for the Hystrix extension: a logger bound to a "Hystrix" module, agent lookup,
 * reflection calls, and resolution of the Spring Cloud Gateway route id for a traced command. The
 * route id comes first from the async virtual stack. Failing that, it is found by reading the
 * exchange field of a RouteHystrixCommand and asking that exchange for its gateway route.
 * Reflection failures never propagate; they are written at debug level to the shared log channel
 * and turn into a null result, so getLogger must have set that channel first.
 */
package com.ca.apm.agent.extension.hystrix.utils;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public class Utils {

	public static final String KEY_ROUTE_ID = "routeId";
	public static final String NO_VALUE  = "NOT";

	private Utils() {
    }
	
	private static final Module MODULE = new Module("Hystrix");
	private  static final String GATEWAY_ROUTE_ATTR = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRoute";
	
	private static IModuleFeedbackChannel log = null;

	/**
	 * Builds "Spring Cloud Gateway|Routers|" plus the route id, so id "r1" gives "Spring Cloud
	 * Gateway|Routers|r1"; a missing id or the NO_VALUE marker "NOT" gives null.
	 */
	public static String getRouterDetails(IAgent agent, InvocationData batd){
		String route= null;
		String springAppName = "Spring Cloud Gateway|Routers";
		String routeId=getRouteProperty(agent,batd);
		if(routeId!=null){
			if(routeId.equals(NO_VALUE)){
				route=null;
			}else{
				route=springAppName+"|"+routeId;
			}
		}
		return route;
	}

	public static String getRoutePropertyFromAsync(IAgent agent, InvocationData batd) {
		AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(agent);
		// Looks for a routeId parameter decorating a frontend component on the async virtual
		// stack, and returns null when none is found.
		return asyncStack.getComponentDecoratedWithParam(batd, KEY_ROUTE_ID, "Frontend component");
	}

	public static String getRouteProperty(IAgent agent, InvocationData batd){
		String routerId = getRoutePropertyFromAsync(agent,batd);
		if (routerId!=null) {
			return routerId;
		}

		Object routeHystrixCommand = batd.getInvocationObject();
		Object serverWebExchange = null;
		
		String className = "org.springframework.cloud.gateway.filter.factory.HystrixGatewayFilterFactory$RouteHystrixCommand";

		// Only the gateway's RouteHystrixCommand, matched by exact class name, is read
		// reflectively; for any other command the result stays null.
		if (routeHystrixCommand.getClass().getName().equals(className)) {
			try {
				serverWebExchange = ReflectionUtils.getFieldValueOfObject(routeHystrixCommand.getClass(), routeHystrixCommand, "exchange");
			} catch (NoSuchFieldException e) {
				printExceptionMessage(e);
			} catch (IllegalAccessException e) {
				printExceptionMessage(e);
			}
			// Runs even when the field read failed, in which case the exchange passed on is null.
			routerId = getRoute(serverWebExchange);
		}

		return routerId;

	}
	

	public static String getRoute(Object paramObj) {
		String retVal = null;
		Object route = null;
		try {
			// Calls getRequiredAttribute on the exchange for the gateway route attribute; any
			// listed reflection failure is logged and leaves route null, so the method returns
			// null.
			route = ReflectionUtils.invokeMethodOnObject(paramObj, "getRequiredAttribute", new Class[] { String.class }, new Object[] { GATEWAY_ROUTE_ATTR });
		}  catch (SecurityException e) {
			printExceptionMessage(e);
		} catch (IllegalArgumentException e) {
			printExceptionMessage(e);
		} catch (NoSuchMethodException e) {
			printExceptionMessage(e);
		} catch (IllegalAccessException e) {
			printExceptionMessage(e);
		} catch (InvocationTargetException e) {
			printExceptionMessage(e);
		}
		if(route != null) {
			// A null id gives null, not the text "null".
			retVal = Objects.toString(invokeMethod (route, "getId", log), null);
		}
		return retVal;
	}
	
    /**
     * Calls the named method reflectively through ReflectionUtils; a null object or any of the
     * caught reflection failures yields null.
     */
    public static Object invokeMethod(Object object, String methodName, IModuleFeedbackChannel logLocal){
    	Object result = null;
    	if (object == null) {
			return null;
		}
    	try {
    		result = ReflectionUtils.invokeMethodOnObject(object, methodName, true, logLocal);
    	}
    	catch (IllegalAccessException e) { //NOSONAR
    		printExceptionMessage(e);
    	}
		catch (InvocationTargetException e) {
			printExceptionMessage(e);
		}
		catch (ReflectionLookupException e) {
			printExceptionMessage(e);
		}
    	return result;
    }
    
    /**
     * Writes only the message, not the stack trace, and only at debug level, through the channel
     * stored by getLogger.
     */
    public static void printExceptionMessage (Exception e) {
    	if (log.isDebugEnabled()) {
    		log.debug(e.getMessage() );
    	}
    }
    
    /**
     * Each call made while an agent is available builds a new channel delegating to the agent's
     * module feedback under the Hystrix module, and stores it as the shared log. Without an agent,
     * the previously stored channel is returned, which is null if none was ever built.
     */
    public static IModuleFeedbackChannel getLogger() {
		IAgent agent = getAgent();
		if (agent != null) {
			log  = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), MODULE);
		} 
		return log;
	}
    
    public static IAgent getAgent() {
		IAgent agent=null;
		
		try {
			// AgentNotAvailableException is swallowed, so callers get null instead of an
			// exception.
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
		}
		
		return agent;
		
	}

}
