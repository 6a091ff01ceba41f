// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has: a terminal with
// no card in its readers, no swipe and nobody at the PIN pad. A terminal build uses the real SDK.
package com.bw.spdev;

import android.content.Context;

public class SpDev {
	private static final SpDev instance = new SpDev();

	public static SpDev getInstance() {
		return instance;
	}

	public int SpDevCreate() {
		return 0;
	}

	public int SpDevSetAppContext(Context context) {
		return 0;
	}

	public int SpDevRelease() {
		return 0;
	}
}
