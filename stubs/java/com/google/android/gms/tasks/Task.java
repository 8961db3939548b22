// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which is
// served only as an Android library outside Maven Central. It holds the members the app calls:
// listeners run on the main thread once the task succeeds, fails or is cancelled.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Runnable> waiting = new ArrayList<>();
  private boolean complete;
  private boolean canceled;
  private TResult result;
  private Exception failure;

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    return whenDone(() -> {
      if (!canceled && failure == null) listener.onSuccess(result);
    });
  }

  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    return whenDone(() -> {
      if (failure != null) listener.onFailure(failure);
    });
  }

  public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
    return whenDone(() -> {
      if (canceled) listener.onCanceled();
    });
  }

  private synchronized Task<TResult> whenDone(Runnable listener) {
    if (complete) main.post(listener);
    else waiting.add(listener);
    return this;
  }

  /**
   * A second call overwrites the outcome and posts nothing to listeners already run, while a Play
   * services task completes only once and rejects a second result.
   */
  synchronized void complete(TResult value, Exception error, boolean cancel) {
    result = value;
    failure = error;
    canceled = cancel;
    complete = true;
    waiting.forEach(main::post);
    waiting.clear();
  }
}
