// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.util.feedback;

/** Logs through another channel under its own module. */
public class DelegatingFeedbackChannel implements IModuleFeedbackChannel {

	private final IModuleFeedbackChannel delegate;

	private final Module module;

	public DelegatingFeedbackChannel(IModuleFeedbackChannel delegate, Module module) {
		this.delegate = delegate;
		this.module = module;
	}

	public boolean isEnabled(String level, Module other) {
		return delegate.isEnabled(level, other == null ? module : other);
	}

	public void log(String level, Module other, String message, Throwable error) {
		delegate.log(level, other == null ? module : other, message, error);
	}
}
