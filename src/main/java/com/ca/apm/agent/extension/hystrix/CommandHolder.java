/*
 * Keeps a process-wide map from Hystrix command objects to their recorded CommandStore correlation
 * details, along with a counter of stored entries. storeCommandItem adds an entry and counts an
 * Invoked metric, while lookupCommandItem removes and returns the entry and counts an Executed
 * metric. isRegisteredCommand only tests membership. Each entry is consumed once, and the counter,
 * checked against the clamp from ClampConfiguration, tracks how many entries are waiting.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Class to track HystrixCommand objects in threads of interest
 */
public class CommandHolder {
	public static final IModuleFeedbackChannel log = Utils.getLogger();
	private static final String HYSTRIX_SUPPORTABILITY_CORRELATION_TRACKING = "Hystrix|Command";
	private static final String INVOKED = ":Invoked";
	private static final String EXECUTED = ":Executed";

	/**
	 * Keys are the command objects themselves, compared by their equals and hashCode.
	 */
	private static final ConcurrentMap<Object, CommandStore> commandMap = new ConcurrentHashMap<Object, CommandStore>();
	/**
	 * Raised only when putIfAbsent adds a new key and lowered only when remove finds one, so it
	 * follows the map's size.
	 */
	private static final AtomicLong commandsCount = new AtomicLong(0);

	private CommandHolder() {

	}

	static void storeCommandItem(Object command, IAgent agent, CommandStore commandStore, InvocationData data) {
		if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
			agent.IAgent_getModuleFeedback().trace("CommandHolder.storeCommandItem() called, command = " + command
					+ ", commandStore = " + commandStore.getCorrelationId() + " Metric Clamp count = "
					+ commandsCount.get());
		}

		StringBuilder metricNameComponents = new StringBuilder();

		getHystrixMetricPath(metricNameComponents, agent, data);

		metricNameComponents.append(INVOKED);
		String metricName = metricNameComponents.toString();

		// Invoked is counted on every call, even when the clamp or a duplicate key keeps the entry
		// out of the map.
		agent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName)
				.ILongIntervalCounterDataAccumulator_addSingleIncident();

		// A store is allowed while the count is at most the clamp, so with the default of 1000 the
		// map can reach 1001 entries. Past that point the command is not stored, and its later
		// execution is not correlated.
		if (commandsCount.get() <= ClampConfiguration.getHystrixCommandClampValue()) {
			// A command that is already present keeps its first store, and the count is not
			// raised.
			if (commandMap.putIfAbsent(command, commandStore) == null) {
				commandsCount.getAndIncrement();
			}

		} else {
			if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
				agent.IAgent_getModuleFeedback().trace("CommandHolder.storeCommandItem() called, command = " + command
						+ ", commandStore = " + commandStore.getCorrelationId());

				agent.IAgent_getModuleFeedback().trace(
						"CommandHolder.storeCommandItem() -- Metric Clamp reached for thread count" + commandsCount.get());
			}
		}
	}

	private static void getHystrixMetricPath(StringBuilder metricNameComponents, IAgent agent, InvocationData data) {

		// With router details "gw" the path is "gw|Hystrix|Command", otherwise "Hystrix|Command";
		// callers then append :Invoked or :Executed.
		String routerId = Utils.getRouterDetails(agent, data);

		if (routerId != null) {
			metricNameComponents.append(routerId + "|");
		}

		metricNameComponents.append(HYSTRIX_SUPPORTABILITY_CORRELATION_TRACKING);
	}

	static CommandStore lookupCommandItem(Object command, IAgent agent, InvocationData data) {
		if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
			agent.IAgent_getModuleFeedback().trace("CommandHolder.lookupCommandItem() called, command = " + command
					+ " Metric Clamp count = " + commandsCount.get());
		}

		// The remove consumes the entry, so only one caller gets it; the count drops and Executed is
		// recorded only when an entry was found.
		CommandStore commandStore = commandMap.remove(command);

		if (commandStore != null) {
			commandsCount.getAndDecrement();

			StringBuilder metricNameComponents = new StringBuilder();

			getHystrixMetricPath(metricNameComponents, agent, data);
			metricNameComponents.append(EXECUTED);
			String metricName = metricNameComponents.toString();

			agent.IAgent_getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName)
					.ILongIntervalCounterDataAccumulator_addSingleIncident();

			if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
				agent.IAgent_getModuleFeedback()
						.trace(command + " looked up " + "correlationId " + commandStore.getCorrelationId());
			}
		} else {
			if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
				agent.IAgent_getModuleFeedback().trace("CommandHolder.lookupCommandItem() - command not found");
			}

		}

		return commandStore;
	}

	static boolean isRegisteredCommand(Object command, IAgent agent) {
		boolean val = false;
		if (commandMap != null) {
			// Membership is tested without removing anything, so the entry stays in place for
			// lookupCommandItem.
			val = commandMap.containsKey(command);
		}
		if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
			agent.IAgent_getModuleFeedback()
					.trace("CommandHolder.isRegisteredCommand() - command " + command + (val ? "" : " not") + " found");
		}

		return val;
	}

}
