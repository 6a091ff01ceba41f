// Stand-in for the terminal's device SDK (com.bw.spdev), which only a terminal has. The library
// only holds a printer handle, so the stand-in has nothing to print with.
package com.bw.spdev;

public class Printer {
	private static final Printer instance = new Printer();

	public static Printer getInstance() {
		return instance;
	}
}
