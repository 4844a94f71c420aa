/*
 * Stand-in for the Play Core library's Task (com.google.android.play.core.tasks), which no
 * registry here serves: a task that has succeeded; listeners run on the main thread after the
 * call that adds them returns, as the store's do.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }
}
