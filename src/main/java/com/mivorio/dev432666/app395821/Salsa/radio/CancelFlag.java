package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * A CancelHandle that is a plain flag, safe to set from one thread and read from another.
 */
public class CancelFlag implements CancelHandle {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
