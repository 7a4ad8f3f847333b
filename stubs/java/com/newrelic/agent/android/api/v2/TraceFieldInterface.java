/*
 * Stand-in for New Relic's TraceFieldInterface: the agent is never started, so nothing sets a
 * trace. The default _nr_setTrace lets classes that declare the interface without it compile.
 */
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {

    default void _nr_setTrace(Trace trace) {
    }
}
