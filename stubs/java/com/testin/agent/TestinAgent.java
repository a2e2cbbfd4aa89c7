/*
 * Stand-in for the Testin crash-report agent (com.testin.agent). The real agent is a closed jar
 * that sends crash reports to Testin's servers, which can't be had here, and no registry serves
 * it. It does nothing.
 */
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

	public static void init(Context context) {
	}

	public static void setLocalDebug(boolean debug) {
	}
}
