// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.feedback;

/**
 * A log channel. Implementations answer isEnabled and write log; the calls the extension makes
 * are built on those two. A null module stands for the channel's own.
 */
public interface IModuleFeedbackChannel {

	String ERROR = "ERROR", INFO = "INFO", DEBUG = "DEBUG", TRACE = "TRACE";

	boolean isEnabled(String level, Module module);

	void log(String level, Module module, String message, Throwable error);

	default boolean isDebugEnabled() {
		return isEnabled(DEBUG, null);
	}

	default boolean isDebugEnabled(Module module) {
		return isEnabled(DEBUG, module);
	}

	default boolean isTraceEnabled() {
		return isEnabled(TRACE, null);
	}

	default void error(String message) {
		log(ERROR, null, message, null);
	}

	default void info(String message) {
		log(INFO, null, message, null);
	}

	default void debug(String message) {
		log(DEBUG, null, message, null);
	}

	default void debug(String message, Throwable error) {
		log(DEBUG, null, message, error);
	}

	default void debug(Module module, String message) {
		log(DEBUG, module, message, null);
	}

	default void trace(String message) {
		log(TRACE, null, message, null);
	}
}
