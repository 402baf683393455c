/*
 * Marks the correlation data already stored for a command as fallback when the traced fallback
 * method starts. In ITracer_startTrace, the traced invocation object serves as the key to
 * CommandHolder.lookupCommandItem; the fallback flag is set on the CommandStore found, and the
 * store is saved again. If nothing was stored for that object, nothing happens. The other hooks do
 * nothing, and, as with CommandInvocationTracer, the tracer is shut off while Hystrix correlation
 * is disabled.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

/**
 * This tracer marks the stored correlation information of a Hystrix command as fallback
 * when the command's fallback is executed.
 *
 */
public class FallbackExecutionTracer extends ASingleInstanceTracerFactoryHC {

	public static final IModuleFeedbackChannel log = Utils.getLogger();
	
	public FallbackExecutionTracer(IAgent pAgent, AttributeListing params,
			ProbeIdentification probeId, Object sampleTracedObject) {
		super(pAgent, params, probeId, sampleTracedObject);
		ClampConfiguration.init(pAgent);
	}

    @Override
	public void ITracer_startTrace(int id, InvocationData batd) {
        if (log.isDebugEnabled()) {
            log.debug("FallbackExecutionTracer ITracer_startTrace Hystrixstart");
        }
        if (log.isTraceEnabled()) {
            log.trace("ITracer_startTrace " + batd);
        }

        // Failures during lookup or store are logged and swallowed so they do not propagate out of
        // the tracer; the stack trace is logged only at debug level.
        try {
            Object commandItem = batd.getInvocationObject();
            CommandStore workStore = CommandHolder.lookupCommandItem(commandItem, getAgent(), batd);
            if (workStore != null) {
                workStore.setFallback(true);
                // The updated store is passed back to storeCommandItem under the same command item
                // it was looked up with.
                CommandHolder.storeCommandItem(commandItem, getAgent(), workStore, batd);
            }
        }
        catch (Exception ex) {
            log.error("Error setting Fallback marker in correlation information: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage(), ex);
            }
        }
	}

    @Override
	public void ITracer_finishTrace(int id, InvocationData batd) {
        // Nothing to do here
    }

    @Override
    public void doOnStartTrace(int id, IStackElement stack, ITransactionElement paramITransactionElement) {
        // Nothing to do here

    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int id, IStackElement stack) {
        // Nothing to do here
    }

    @Override
    public void doOnEndTrace(int id, IStackElement stack, ITransactionElement paramITransactionElement) {
        // Nothing to do here
    }

    @Override
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    @Override
    public boolean ITracerFactory_isShutoff() {
        return !ClampConfiguration.isHystrixCorrelationEnabled();
    }
}
