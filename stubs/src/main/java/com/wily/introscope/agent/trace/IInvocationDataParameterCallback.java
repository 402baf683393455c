// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {

	void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
