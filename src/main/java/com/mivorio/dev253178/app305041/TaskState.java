package com.mivorio.dev253178.app305041;

/** State of a playlist build or of a playlist file read or write. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
