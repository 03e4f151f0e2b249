package com.ixlerel.dev145147.app653116;

/**
 * A flag that one thread raises to stop the work of another.
 */
public class CancelSignal implements Cancelable {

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
