package io.lorlato.api;

/**
 * Polled by long-running work, possibly from several threads, to learn whether it should stop early.
 */
public interface CancelToken {

    boolean shouldStop();

    /** A token that never asks to stop. */
    static CancelToken none() {
        return () -> false;
    }
}
