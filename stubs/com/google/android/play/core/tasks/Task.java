// Stand-in for Play Core's Task: a result that completes once; listeners run on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play Core's Task, this stub has no getResult, getException or isComplete, and it gives no
 * way to pass an executor or activity for the listeners.
 */
public abstract class Task<ResultT> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    Task() {
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        whenComplete(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
        return this;
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(() -> {
            if (!isSuccessful()) listener.onFailure(exception);
        });
        return this;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    synchronized void complete(ResultT value, Exception error) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        exception = error;
        for (Runnable r : pending) handler.post(r);
        pending.clear();
    }

    private synchronized void whenComplete(Runnable r) {
        if (complete) handler.post(r);
        else pending.add(r);
    }
}
