/*
 * Builds a battery-state event, hands it to an UpdateDumpFileTask, then reposts itself on the
 * reporter's handler after intervalMillis.
 */
package com.elderex.sdk.obfuscated;

import org.json.JSONObject;

public final class ReportRunnable implements Runnable {
	private BatteryStateReporter reporter;

	public ReportRunnable(final BatteryStateReporter reporter) 
	{
		super();
		this.reporter = reporter;
	}
	
	@Override
	public final void run() 
	{
		JSONObject json = reporter.buildBatteryState();
		if (json != null) {
            new UpdateDumpFileTask().execute(json);
        }
		reporter.handler.postDelayed(this, BatteryStateReporter.intervalMillis);
	}

}
