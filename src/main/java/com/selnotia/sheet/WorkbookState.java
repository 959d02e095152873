package com.selnotia.sheet;

/** What the session keeps of the books it calculates: how many calculations ran, and whether one runs. */
public class WorkbookState {
	private int calculations;
	private boolean running;

	public synchronized void begin() {
		running = true;
		calculations++;
	}

	public synchronized void end() {
		running = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized int getCalculationCount() {
		return calculations;
	}
}
