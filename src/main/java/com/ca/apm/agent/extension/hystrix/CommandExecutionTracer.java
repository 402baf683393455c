/*
 * Traces Hystrix command executions and ties each one back to the transaction that stored it. When
 * a traced command starts, CommandHolder is checked for a CommandStore recorded for that command
 * object. If one is found, its app name, frontend URL and fallback flag are copied into the
 * invocation data, and the invocation is marked as correlated. On finish, only marked invocations
 * get frontend handling, and a primary command that threw with no return value is stored again so
 * its fallback run can be correlated too. The whole tracer reports itself shut off when
 * correlation is disabled.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Map;

public class CommandExecutionTracer extends FrontendTracer implements IInvocationDataParameterCallback {

	public static final IModuleFeedbackChannel log = Utils.getLogger();
	private static final String HYSTRIX_COMMAND_EXECUTION_CORRELATED = "com.wily.hystrix.command.execution.correlated";

	private static final String APPLICATION_NAME = "Application Name";

	private static final String APPLICATION_NAME_PROPERTY = "introscope.agent.hystrix.application.name";

	private static final String APP_NAME = "APP_NAME";

	private static final String FRONTEND_URL = "FRONTEND_URL";

	private static final String IS_FALLBACK = "IsFallback";

	private static final String GET_FALLBACK_ACTION = "getFallbackAction";

	public CommandExecutionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Registers the clamp and correlation properties; ClampConfiguration does the registration
		// only for the first tracer built.
		ClampConfiguration.init(agent);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {

		String existingAppName = null;
		if (parameters != null) {
			/** The App name might be default ("application") so we should override it **/
			existingAppName = (String) parameters.get(APPLICATION_NAME);

		}

		// Only an absent name or the default "application" is replaced. The command's stored app
		// name wins over the configured property, and nothing is written when both are null or the
		// map is null.
		if (existingAppName == null || "application".equals(existingAppName)) {
			String appName = (String) data.get(APP_NAME);
			if (appName == null) {
				appName = getAgent().IAgent_getIndexedProperties().getProperty(APPLICATION_NAME_PROPERTY);
			}
			if (log.isDebugEnabled()) {
				log.debug(
						"Application Name derived from profile in RunBlamePointTracer " + appName + "]" + data.get(APP_NAME));
			}

			if (appName != null) {
				if (parameters != null) {
					parameters.put(APPLICATION_NAME, appName);
				}
			}
		}
	}

	/*
	 * Restores the stored correlation details when a registered command
	 * executes.
	 */

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		if (log.isDebugEnabled()) {
			log.debug("CommandExecutionTracerHystrixstart");
		}
		try {
			Object command = data.getInvocationObject();
			if (log.isTraceEnabled()) {
				log.trace("ITracer_startTrace " + data);
			}
			// The membership check avoids the removal and metric work for commands that were never
			// stored; lookup can still return null if another caller took the entry in between.
			if (needsToBeReported(command)) {
				// Retrieve the relevant information out of the command holder
				CommandStore commandStore = CommandHolder.lookupCommandItem(command, getAgent(), data);

				if (commandStore != null) {

					// 1. Add parameter info for this execution
					data.put(APP_NAME, commandStore.getAppName());
					data.put(FRONTEND_URL, commandStore.getFrontendUrl());
					// These keys are read later by CommandExecutionNameFormatter and by
					// ITracer_finishTrace, which unboxes IS_FALLBACK as a Boolean on every
					// correlated invocation.
					data.put(IS_FALLBACK, commandStore.getFallback());

					// 2. Tag it so that we know it was a correlated command
					data.put(HYSTRIX_COMMAND_EXECUTION_CORRELATED, true);

					// Builds a CorrelationId from the stored id; the instance itself is not kept.
					new CorrelationId(commandStore.getCorrelationId());

					if (log.isTraceEnabled()) {
						log.trace("ITracer_startTrace" + commandStore.getCorrelationId() + " reported");
					}
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("ITracer_startTrace not reported " + data);
				}
			}
		} catch (Exception e) {
			log.error("Error getting Thread correlation information: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(), e);
			}
		}

	}

	protected boolean needsToBeReported(Object workItem) {
		return CommandHolder.isRegisteredCommand(workItem, getAgent());
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// The marker is set only in ITracer_startTrace when a CommandStore was found, so
		// uncorrelated invocations skip frontend finishing.
		if (data.get(HYSTRIX_COMMAND_EXECUTION_CORRELATED) != null) {
			super.ITracer_finishTrace(tracerIndex, data);
			if (log.isTraceEnabled()) {
				log.trace("ITracer_finishTrace correlated " + data);
			}

			boolean isFallback = (Boolean) data.get(IS_FALLBACK);
			// A fallback execution ends here, so it does not store itself again.
			if (isFallback) {
				/** Store only primary Hystrix commands for Fallback execution **/
				return;
			}

			/*** Exception thrown without a return value ***/
			if (data.getInvocationReturnValueAsObject() == null && data.getInvocationThrownException() != null) {
				// Only a call that threw and returned nothing is stored for the fallback run.
				whenExceptionThrown(data);
			}
		} else {
			if (log.isTraceEnabled()) {
				log.trace("ITracer_finishTrace not correlated " + data);
			}
		}

	}

	/*** Store command details only for primary execution **/
	private void whenExceptionThrown(InvocationData data) {
		Object fallbackAction;

		Object command = data.getInvocationObject();
		// The method is looked up on the immediate superclass of the command's runtime class, so
		// it is found only when that class declares getFallbackAction. Otherwise the catch block
		// sets the action to null and nothing is stored.
		try {
			// get fallback command
			Method fallbackActionMethod = command.getClass().getSuperclass().getDeclaredMethod(GET_FALLBACK_ACTION);
			fallbackActionMethod.setAccessible(true);

			/* Get the Fallback action object and store with command object */
			fallbackAction = fallbackActionMethod.invoke(command);
		} catch (Exception e) {
			fallbackAction = null;
			log.error("ITracer_finishTrace error getting fallback action");
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(), e);
			}
		}

		// The fallback action only decides whether to store; the map key stays the command object,
		// so a later trace start on the same command object finds this entry.
		if (fallbackAction != null) {
			if (log.isTraceEnabled()) {
				log.trace("ITracer_finishTrace storing HystrixCommand for fallback execution" + data);
			}
			// The new store carries the current outgoing correlation id, plus the app name and
			// frontend URL that were copied in when the trace started.
			CommandStore commandStore = new CommandStore(new CorrelationId().getOutgoingCorrelationIdStrippedForHeader(), (String) data.get(APP_NAME),
					(String) data.get(FRONTEND_URL));

			CommandHolder.storeCommandItem(command, getAgent(), commandStore, data);
		}
	}

	/**
	 * Is the tracer shut off For a tracer factory
	 * 
	 * @return boolean the tracer's shut off state.
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		// Setting introscope.agent.hystrix.correlation.enabled to false makes this tracer report
		// itself shut off.
		return !ClampConfiguration.isHystrixCorrelationEnabled();
	}

}
