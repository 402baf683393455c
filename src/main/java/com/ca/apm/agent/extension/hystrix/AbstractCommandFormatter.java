/*
 * Rewrites a Hystrix command's metric or trace name. When the name contains the {circuit-name}
 * tag, the tag is replaced by the command key's name, which is read from the invoked command by
 * reflection. Router details from Utils, when present, are then put in front with a "|" separator.
 * Names without the tag come back unchanged.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

public class AbstractCommandFormatter implements INameFormatter {
	
	  public static final IModuleFeedbackChannel log = Utils.getLogger();
	  
	  private static final String CIRCUIT_NAME = "{circuit-name}";
	  
	  final IAgent agent;

	  public AbstractCommandFormatter(IAgent agent) {
	    this.agent = agent;
	  }

	  public String INameFormatter_format(String name, InvocationData data) {
	    String methodName = "INameFormatter_format";

	    if (log.isDebugEnabled()) {
	      log.debug(methodName + "start");
	    }

	    try {
	      if ((name != null) && (name.indexOf(CIRCUIT_NAME, 0) >= 0)) {

	        Object command = data.getInvocationObject();
	        Object commandKey = ReflectionUtils.invokeMethodOnObject(command, "getCommandKey", new Class<?>[0], new Object[0]);
	        // A null key leaves the tag in the name, but the router prefix below is still added.
	        if (commandKey != null) {
	          String circuitName = (String) ReflectionUtils.invokeMethodOnObject(commandKey, "name", new Class<?>[0], new Object[0]);
	          name = StringUtils.replace(name, CIRCUIT_NAME, circuitName);
	        }

	   
	        String scgPrefix = Utils.getRouterDetails(agent,data);
	        if (scgPrefix != null) {
	          // For example, "Hystrix|{circuit-name}" with key name "users" and router details
	          // "gw" becomes "gw|Hystrix|users".
	          name = scgPrefix + "|" + name;
	        }
	      }
	    } catch (Exception e) {
	      // A failure in any reflective call is logged, and the name is returned with whatever
	      // replacements were already made.
	      log.error(e.getMessage());
	      if (log.isDebugEnabled()) {
	        log.debug(e.getMessage(), e);
	      }
	    }

	    if (log.isDebugEnabled()) {
	      log.debug(methodName + "end");
	    }

	    return name;
	  }
}
