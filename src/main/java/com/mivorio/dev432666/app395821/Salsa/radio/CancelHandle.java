package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Lets one thread ask a running load, save or download on another thread to stop; the worker
 * checks isCancelled as it goes.
 */
public interface CancelHandle {

    void cancel();

    boolean isCancelled();
}
