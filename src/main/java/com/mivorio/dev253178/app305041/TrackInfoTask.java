package com.mivorio.dev253178.app305041;

/** A running track-info task, as a station holds it to cancel it. */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
