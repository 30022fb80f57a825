/*
 * Waits 3000 ms on the executing thread, then hands the task to UiHelper.runOnMainThread; an
 * interrupt only cuts the wait short.
 */
package it.pelnovex.common.gui;

final class DelayedRunnable implements Runnable {
	final long delayMillis;
	final Runnable task;

	DelayedRunnable(final Runnable runnable) {
		delayMillis = 3000;
		task = runnable;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException ex) {
		}
		UiHelper.runOnMainThread(task);
	}
}
