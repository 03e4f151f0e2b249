package com.ixlerel.dev145147.app653116;

/**
 * Work that another thread can ask to stop; the work checks isCancelled as it goes.
 */
public interface Cancelable {

    void cancel();

    boolean isCancelled();
}
