// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.stat;

public interface ILongIntervalCounterDataAccumulator {

	void ILongIntervalCounterDataAccumulator_addSingleIncident();
}
