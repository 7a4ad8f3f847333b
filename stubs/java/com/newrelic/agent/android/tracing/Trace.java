/*
 * Stand-in for New Relic's tracing.Trace: only used as a field and parameter type by the app.
 */
package com.newrelic.agent.android.tracing;

public class Trace {
}
