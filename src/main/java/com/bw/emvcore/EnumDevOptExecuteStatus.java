/*
 * The outcome the kernel passes with each callback to the app.
 */
package com.bw.emvcore;

public enum EnumDevOptExecuteStatus {
	SUCCESS, FAILED, CANCEL_BY_APP, TIME_OUT
}
