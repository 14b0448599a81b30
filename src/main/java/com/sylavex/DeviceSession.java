/*
 * Extends BaseTask with busy and paused flags that only its own private helpers touch, and keeps
 * the transaction listener from setListener in a public field.
 */
package com.sylavex;

public final class DeviceSession extends BaseTask {
    private boolean busy;
    private boolean paused;
    public AbstractTransaction currentTransaction;

	public DeviceSession() { }

	/**
	 * Only forwards to BaseTask and adds no resume handling of its own.
	 */
	@Override
	public final void onResume() {
		super.onResume();
	}
	
	@SuppressWarnings("unused")
    private void markBusy() { this.busy = true; }
    private boolean isBusy() { return this.busy; }
    private void clearBusy() { this.busy = false; }
	
	private void markPaused() { 
		paused = true;
	}
	private boolean isPaused() { return paused; }
	private void clearPaused() { paused = false; }

    public final void setListener(AbstractTransaction listener) {
        this.currentTransaction = listener;
    }

    private AbstractTransaction getListener() {
        return this.currentTransaction;
    }
	
}
