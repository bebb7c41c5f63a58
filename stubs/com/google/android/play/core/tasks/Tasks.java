// Stand-in for Play Core's Tasks: makes tasks that are already complete.
package com.google.android.play.core.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        Task<ResultT> task = new Task<ResultT>() { };
        task.complete(result, null);
        return task;
    }

    public static <ResultT> Task<ResultT> forException(Exception e) {
        Task<ResultT> task = new Task<ResultT>() { };
        task.complete(null, e);
        return task;
    }
}
