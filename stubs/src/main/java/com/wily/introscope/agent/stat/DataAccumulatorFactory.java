// Stand-in for the APM Java agent's API (stubs/): written from this extension's calls, never packaged with it.
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts incidents per metric name. */
public class DataAccumulatorFactory {

	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String metricName) {
		AtomicLong counter = counters.computeIfAbsent(metricName, name -> new AtomicLong());
		return counter::incrementAndGet;
	}

	/** Host side: every counter so far, by metric name. */
	public SortedMap<String, Long> getCounts() {
		SortedMap<String, Long> counts = new TreeMap<String, Long>();
		counters.forEach((name, counter) -> counts.put(name, counter.get()));
		return counts;
	}
}
