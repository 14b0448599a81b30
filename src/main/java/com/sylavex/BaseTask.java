package com.sylavex;

/**
 * Base of DeviceSession. Its only member that the code calls is onResume(), through super, and
 * nothing in the code gives that step any work.
 */
public abstract class BaseTask {

    public void onResume() {
    }
}
