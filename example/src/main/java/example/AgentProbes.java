/*
 * Drives the extension's tracers and formatters from Hystrix's command execution hook, the way the
 * agent's probes would drive them. install creates one instance and registers it with Hystrix.
 * onStart runs on the caller's thread: it finishes the invocation tracer on the created command
 * and keeps that command's frontend cursor and outgoing correlation id in weak maps.
 * onExecutionStart and onFallbackStart build a Run, keep it in a thread-local and start the
 * execution tracer. The matching success or error callback, on that same thread, finishes the
 * trace, derives names, appends the Run to runs and prints one line, so each finish needs a start
 * on its thread first.
 */
package example;

import com.ca.apm.agent.extension.hystrix.AbstractCommandFormatter;
import com.ca.apm.agent.extension.hystrix.CommandExecutionNameFormatter;
import com.ca.apm.agent.extension.hystrix.CommandExecutionTracer;
import com.ca.apm.agent.extension.hystrix.CommandInvocationTracer;
import com.ca.apm.agent.extension.hystrix.FallbackExecutionTracer;
import com.netflix.hystrix.HystrixInvokable;
import com.netflix.hystrix.HystrixInvokableInfo;
import com.netflix.hystrix.contrib.javanica.command.HystrixCommandFactory;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.properties.AttributeListing;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the agent: creates the extension's tracers and formatters as the agent does and calls them
 * where the agent's probes fire, from Hystrix's execution hook.
 */
public class AgentProbes extends HystrixCommandExecutionHook {

	/**
	 * Template given to runNameFormatter; the tests expect a run correlated under the shop
	 * frontend at /orders to format as Hystrix|shop|/orders.
	 */
	public static final String RUN_NAME = "Hystrix|{appname}|{frontendurl}";
	/**
	 * Template given to circuitNameFormatter; a javanica command for order() is expected to format
	 * as Hystrix|Circuits|order, with a gateway router prefix when a route id is known.
	 */
	public static final String CIRCUIT_NAME = "Hystrix|Circuits|{circuit-name}";

	/** What one run, primary or fallback, gave. */
	public static class Run {
		/**
		 * The same object goes to the execution tracer's start and finish, so values the tracer
		 * puts there, such as APP_NAME, FRONTEND_URL and IsFallback, can be read back from it
		 * afterwards.
		 */
		public final InvocationData data;
		/** The correlation id stored for the command on the request thread, or null. */
		public final String stored;
		/** The correlation id continued on the run's thread, when the run was correlated. */
		public String continued;
		/** The correlation id stored again for the fallback when this run failed, or null. */
		public String storedForFallback;
		/**
		 * This field and the next two are set only in finish, and only when continued is non-null,
		 * so they stay null on uncorrelated runs.
		 */
		public String runName;
		public String circuitName;
		public String applicationName;

		Run(InvocationData data, String stored) {
			this.data = data;
			this.stored = stored;
		}
	}

	/**
	 * Read and written only inside the synchronized install, so two threads can never register two
	 * hooks.
	 */
	private static AgentProbes installed;

	/**
	 * Each tracer gets an empty AttributeListing and a ProbeIdentification for the class its real
	 * probe sits on: the javanica factory for invocations, HystrixInvokable for executions and
	 * fallbacks.
	 */
	public final IAgent agent;
	public final CommandInvocationTracer invocationTracer;
	public final CommandExecutionTracer executionTracer;
	public final FallbackExecutionTracer fallbackTracer;
	public final CommandExecutionNameFormatter runNameFormatter;
	public final AbstractCommandFormatter circuitNameFormatter;
	/**
	 * Copy-on-write because finish appends from Hystrix's threads while tests read and clear the
	 * list from their own thread.
	 */
	public final List<Run> runs = new CopyOnWriteArrayList<Run>();

	/**
	 * Command to frontend cursor, written in onStart on the caller's thread and read in
	 * invocation() on the run's thread, hence the synchronized wrapper; weak keys drop entries
	 * once a command is collected.
	 */
	private final Map<Object, ITransactionElement> frontends = Collections.synchronizedMap(new WeakHashMap<Object, ITransactionElement>());
	/**
	 * Command to the id taken in onStart, which can be null when nothing was stored, for example
	 * when the command was created outside a request.
	 */
	private final Map<Object, String> storedIds = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	/**
	 * Carries the Run from start to finish on one thread; a later start on the same thread
	 * replaces it.
	 */
	private final ThreadLocal<Run> current = new ThreadLocal<Run>();

	private AgentProbes(IAgent agent) {
		this.agent = agent;
		invocationTracer = new CommandInvocationTracer(agent, new AttributeListing(), new ProbeIdentification(HystrixCommandFactory.class), null);
		executionTracer = new CommandExecutionTracer(agent, new AttributeListing(), new ProbeIdentification(HystrixInvokable.class), null);
		fallbackTracer = new FallbackExecutionTracer(agent, new AttributeListing(), new ProbeIdentification(HystrixInvokable.class), null);
		runNameFormatter = new CommandExecutionNameFormatter(agent);
		circuitNameFormatter = new AbstractCommandFormatter(agent);
	}

	/** The probes of this JVM's agent, registered with Hystrix on the first call. */
	public static synchronized AgentProbes install() throws AgentNotAvailableException {
		// Only the first call builds and registers; later calls return the same instance, so
		// Hystrix holds a single hook.
		if (installed == null) {
			// If getAgent throws, installed stays null and the next call tries again.
			installed = new AgentProbes(AgentShim.getAgent());
			HystrixPlugins.getInstance().registerCommandExecutionHook(installed);
		}
		return installed;
	}

	/** Where javanica's HystrixCommandFactory.create returned the command, on the caller's thread. */
	@Override
	public <T> void onStart(HystrixInvokable<T> command) {
		// Mimics the factory probe firing: the factory instance is the invoked object and the new
		// command is the return value.
		InvocationData data = new InvocationData(new ProbeIdentification(HystrixCommandFactory.class), HystrixCommandFactory.getInstance());
		data.setInvocationReturnValue(command);
		// Skipped while the tracer is shut off, which a hot setting can switch; the cursor and id
		// below are still recorded.
		if (!invocationTracer.ITracerFactory_isShutoff()) {
			invocationTracer.ITracer_finishTrace(0, data);
		}
		// Kept so that invocation() can attach this frontend to runs that happen later on other
		// threads.
		frontends.put(command, CommandInvocationTracer.getLastFrontendCursor(data));
		// Taken after the tracer has run, so it reflects whatever the tracer stored for this
		// command.
		storedIds.put(command, CorrelationId.takeOutgoing());
	}

	@Override
	public <T> void onExecutionStart(HystrixInvokable<T> command) {
		start(command);
	}

	@Override
	public <T> void onExecutionSuccess(HystrixInvokable<T> command) {
		finish(command, null);
	}

	/**
	 * Hands Hystrix back the same exception, leaving the command's error unchanged.
	 */
	@Override
	public <T> Exception onExecutionError(HystrixInvokable<T> command, Exception e) {
		finish(command, e);
		return e;
	}

	@Override
	public <T> void onFallbackStart(HystrixInvokable<T> command) {
		// Uses its own InvocationData, separate from the Run's, and runs before start(), so the
		// execution trace begins after it.
		if (!fallbackTracer.ITracerFactory_isShutoff()) {
			fallbackTracer.ITracer_startTrace(0, invocation(command));
		}
		start(command);
	}

	@Override
	public <T> void onFallbackSuccess(HystrixInvokable<T> command) {
		finish(command, null);
	}

	/**
	 * The probe is identified by the command's runtime class; the cursor is null for a command
	 * onStart never saw.
	 */
	private InvocationData invocation(Object command) {
		InvocationData data = new InvocationData(new ProbeIdentification(command.getClass()), command);
		data.setLastFrontendCursor(frontends.get(command));
		return data;
	}

	private void start(Object command) {
		Run run = new Run(invocation(command), storedIds.get(command));
		// Set before the tracer starts, so finish on this thread finds this Run even when the
		// trace is skipped.
		current.set(run);
		if (!executionTracer.ITracerFactory_isShutoff()) {
			executionTracer.ITracer_startTrace(0, run.data);
		}
		// A non-null APP_NAME after the start trace marks the run as correlated. A command created
		// outside any request has no APP_NAME, and continued then stays null.
		if (run.data.get(CommandExecutionNameFormatter.APP_NAME) != null) {
			run.continued = CorrelationId.current();
		}
	}

	private void finish(Object command, Exception thrown) {
		Run run = current.get();
		// Null on success, so a Run never carries an earlier run's exception.
		run.data.setInvocationThrownException(thrown);
		if (!executionTracer.ITracerFactory_isShutoff()) {
			executionTracer.ITracer_finishTrace(0, run.data);
		}
		// Taken after the finish trace: the tests expect a value only after a failed run whose
		// command has a fallback.
		run.storedForFallback = CorrelationId.takeOutgoing();
		if (run.continued != null) {
			run.runName = runNameFormatter.INameFormatter_format(RUN_NAME, run.data);
			run.circuitName = circuitNameFormatter.INameFormatter_format(CIRCUIT_NAME, run.data);
			// Seeded with the placeholder application; the callback may replace it, and a run
			// under the shop frontend comes back as shop.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("Application Name", "application");
			executionTracer.IInvocationDataParameterCallback_addParameters(run.data, parameters);
			run.applicationName = parameters.get("Application Name");
		}
		runs.add(run);
		// The label checks IsFallback before thrown, so a fallback reads as fallback of even
		// though thrown is null. The cast to HystrixInvokableInfo supplies the command key.
		System.out.println((Boolean.TRUE.equals(run.data.get("IsFallback")) ? "fallback of " : thrown == null ? "run of " : "failed run of ") + ((HystrixInvokableInfo<?>) command).getCommandKey().name()
				+ " on " + Thread.currentThread().getName() + ": stored " + run.stored + ", continued " + run.continued
				+ ", APP_NAME " + run.data.get(CommandExecutionNameFormatter.APP_NAME) + ", FRONTEND_URL " + run.data.get(CommandExecutionNameFormatter.FRONTEND_URL)
				+ ", IsFallback " + run.data.get("IsFallback") + ", names " + run.runName + " and " + run.circuitName
				+ ", Application Name " + run.applicationName
				+ (run.storedForFallback == null ? "" : ", stored again for the fallback " + run.storedForFallback));
	}
}
