package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Replacement for the maker's event type, which is not to be had: set() signals it, and the next
 * wait takes the signal and resets it, whether it was already waiting or comes later.
 */
public class AutoResetEvent {

	private boolean signalled;

	public AutoResetEvent(final boolean initialState) {
		this.signalled = initialState;
	}

	public synchronized void set() {
		signalled = true;
		notifyAll();
	}

	/**
	 * @return whether the event was signalled within ms milliseconds
	 */
	public synchronized boolean waitOne(final long ms) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + ms;
		while (!signalled) {
			final long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		signalled = false;
		return true;
	}
}
