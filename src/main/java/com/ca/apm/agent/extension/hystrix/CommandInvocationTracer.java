/*
 * Captures correlation data for the value returned by a traced method once that method finishes.
 * It finds a frontend application name and URL, creates an outgoing correlation id, and passes all
 * three to CommandHolder along with the returned command. The name and URL are parsed by the
 * static string helpers from the resource name of the nearest frontend transaction element.
 * Without such an element, the app name is the last segment of the top stack element's component
 * name. Capture happens only in finishTrace and only when the blame stack is non-empty; the tracer
 * reports itself shut off while ClampConfiguration has Hystrix correlation disabled.
 */
package com.ca.apm.agent.extension.hystrix;

import com.ca.apm.agent.extension.hystrix.utils.Utils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.VirtualStack;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.util.StringUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public class CommandInvocationTracer extends ASingleInstanceTracerFactoryHC {

    /**
     * Marker that comes before the URL in a frontend resource name; getFrontendUrl skips its six
     * characters, as held in URLS_STRING_LENGTH.
     */
    public static final String URLS = "|URLs|"; //$NON-NLS-1$
    public static final int URLS_STRING_LENGTH = URLS.length();
    public static final String PATH_SPLITTER = "|"; //$NON-NLS-1$
    /**
     * Obtained once at class load from Utils.getLogger, which, when an agent is available, also
     * sets the channel Utils uses for its own debug output.
     */
    public static final IModuleFeedbackChannel log = Utils.getLogger();


	public CommandInvocationTracer(IAgent pAgent, AttributeListing params,
			ProbeIdentification probeId, Object sampleTracedObject) {
		super(pAgent, params, probeId, sampleTracedObject);
		// ClampConfiguration is initialised with the agent on every construction, and
		// ITracerFactory_isShutoff reads it afterwards.
		ClampConfiguration.init(pAgent);
	}

    /*
     * Returns the frontend cursor of the invocation data, or else the first one found
     * walking up the virtual stack from its top.
     * @return frontend element or null if the lookup was not successful
     */
    public static ITransactionElement getLastFrontendCursor(InvocationData batd) {
        ITransactionElement fe = batd.getLastFrontendCursor();
        if (fe != null) {
            return fe;
        }

        // Used when the invocation data has no cursor: parents are walked from the top of the
        // virtual stack until some element has a cursor, and a null parent ends the walk.
        IStackElement stack = VirtualStack.peek();
        while (stack != null) {
            ITransactionElement txnelt = stack.getLastFrontendCursor();
            if (txnelt != null) {
                return txnelt;
            }
            stack = stack.getParent();
        }
        return null;
    }

    /**
     * Returns the text between "Apps|" and "|URLs". For example, "Frontends|Apps|shop|URLs|/cart"
     * gives indexes 10 and 19, so substring(15, 19) is "shop". Null or empty input comes back
     * unchanged. A name that starts with "Apps|", lacks either marker, or has the markers out of
     * order gives the empty string.
     */
    public static String getFrontendAppName(String resourceName) {
        if (StringUtils.isEmpty(resourceName)) {
            return resourceName;
        }
        String SPRINGAPPS = "Apps|";
        int startIndex = resourceName.indexOf(SPRINGAPPS);
        int endIndex = resourceName.indexOf("|URLs");
        if (startIndex <=0 || endIndex <= startIndex) {
            return "";
        }
        return resourceName.substring(startIndex + SPRINGAPPS.length(), endIndex);
    }

    /**
     * Takes everything after "|URLs|" and keeps it only up to the next "|". For
     * "Frontends|Apps|shop|URLs|/cart|x", the cut starts at 19 + 6 = 25, giving "/cart|x" and then
     * "/cart". Null or empty input is returned unchanged; a missing marker, or one at index 0,
     * yields "".
     */
    public static String getFrontendUrl(String resourceName) {
        if (StringUtils.isEmpty(resourceName)) {
            return resourceName;
        }
        int startIndex = resourceName.indexOf(URLS);
        int endIndex = resourceName.length();
        String url;
        if (startIndex <=0 || endIndex <= startIndex) {
            url = "";
        } else {
            url = resourceName.substring(startIndex + URLS_STRING_LENGTH, endIndex);
        }

        return getUrlOnly(url);
    }

    /**
     * Cuts the string at its first "|", and a string without one is returned whole; the argument
     * must not be null.
     */
    public static String getUrlOnly(String url) {
        int pathSpliterIndex = url.indexOf(PATH_SPLITTER);
        if (pathSpliterIndex == -1) {
            return url;
        }

        return url.substring(0, pathSpliterIndex);
    }

    /**
     * Returns the segment after the last "|", so "Frontends|Apps|shop" gives "shop"; null, empty
     * or undivided input is returned as is.
     */
    public static String getAppName(String resourceName) {
        if (StringUtils.isEmpty(resourceName)) {
            return resourceName;
        }
        if (resourceName.contains(PATH_SPLITTER)) {
            return resourceName.substring(resourceName.lastIndexOf(PATH_SPLITTER) + 1);
        }
        return resourceName;
    }
    
    @Override
    public void ITracer_startTrace(int id, InvocationData batd) {
        if (log.isDebugEnabled()) {
            log.debug("CommandInvocationTracer ITracer_startTrace Hystrixstart");
        }
    }

    @Override
    public void ITracer_finishTrace(int id, InvocationData batd) {
        if(log.isTraceEnabled()) {
            log.trace("ITracer_finishTrace " + batd);
        }

        // A fresh VirtualStack view for this agent; when its blame stack is empty, nothing is
        // stored for this call.
        VirtualStack stack = new VirtualStack(getAgent());
        if(!stack.IBlameStack_isEmpty()) {
            whenBlameStackIsNotEmpty(batd, stack);
        }
        else {
            if(log.isTraceEnabled()) {
                log.trace("ITracer_startTrace blame stack is empty " + batd);
            }
        }
    }

    private void whenBlameStackIsNotEmpty(InvocationData batd, VirtualStack stack) {
        // The traced method's return value is the command item the correlation data is stored
        // against. FallbackExecutionTracer later passes a command as invocation object to
        // CommandHolder.lookupCommandItem.
        Object commandItem = batd.getInvocationReturnValueAsObject();
        String appName = "";
        String frontendUrl = "";

        // Take app name and URL from the frontend cursor if there is one
        ITransactionElement frontendCursor = CommandInvocationTracer.getLastFrontendCursor(batd);
        log.info("Frontend stack element " + frontendCursor);
        if (frontendCursor != null) {
            if (frontendCursor instanceof WilyTransactionElement) {
                WilyTransactionElement welt = (WilyTransactionElement) frontendCursor;
                String resourceName = welt.getResourceName();
                log.info("Frontend Resource: " + resourceName);

                if (StringUtils.isEmpty(appName)) {
                    appName = getFrontendAppName(resourceName);
                }
                frontendUrl = getFrontendUrl(resourceName);
            }
        }
        else { // frontend stack element is null
            if (StringUtils.isEmpty(appName)) {
                // Without a frontend cursor, the app name comes from the top stack element's
                // cursor, taking the last "|" segment of its component name; the URL then stays
                // empty.
                if ((stack.getTopOfStack().getCursor() != null) && (stack.getTopOfStack().getCursor() instanceof WilyTransactionElement)) {
                    WilyTransactionElement wilyTransactionElement = (WilyTransactionElement) stack.getTopOfStack().getCursor();
                    String resourceName = wilyTransactionElement.getComponentName();
                    log.info("Resource Name: " + resourceName);
                    appName = getAppName(resourceName);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Frontend Url: " + frontendUrl + " Frontend AppName: " + appName);
        }
        // A new correlation id supplies the outgoing id, in its header-ready form, which is stored
        // together with the app name and the URL.
        CorrelationId corId = new CorrelationId();
        CommandStore workStore = new CommandStore(corId.getOutgoingCorrelationIdStrippedForHeader(), appName, frontendUrl);
        CommandHolder.storeCommandItem(commandItem, getAgent(), workStore, batd);
        if(log.isTraceEnabled()) {
            log.trace("ITracer_startTrace blame stack not empty " + batd);
        }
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
        // Reports the tracer as shut off whenever Hystrix correlation is disabled in
        // ClampConfiguration.
        return !ClampConfiguration.isHystrixCorrelationEnabled();
    }
}
