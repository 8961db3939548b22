// Stand-in for Google Play services' Tasks: runs work off the main thread and completes its Task.
// A CancellationException from the work cancels the task; any other exception fails it.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

public final class Tasks {

  public static <TResult> Task<TResult> call(Callable<TResult> work) {
    Task<TResult> task = new Task<>();
    // The work runs on a new thread, while Play services' Tasks.call runs it on the main thread.
    new Thread(() -> {
      try {
        task.complete(work.call(), null, false);
      } catch (CancellationException cancelled) {
        task.complete(null, null, true);
      } catch (Exception e) {
        task.complete(null, e, false);
      }
    }).start();
    return task;
  }

  private Tasks() {
  }
}
