/*
 * Base for a JavaFX task that runs its sub-tasks in turn on its own thread, mirrors each one's
 * progress and numbered message, and records the one that failed.
 */
package com.brametra.diabruxo.util;

import javafx.concurrent.Task;

public abstract class MultiTask<V> extends Task<V> {

  private Task<?> failedTask;

  protected <T> T runTask(Task<T> task, int index, int total) throws Exception {
    task.progressProperty().addListener((obs, oldVal, value) -> onSubTaskProgressChange((double) value));
    task.messageProperty().addListener((obs, oldVal, message) -> onSubTaskMessageChange(index, total, message));
    // run() executes synchronously, so get() returns at once. Its exception is rethrown after the
    // sub-task is stored in failedTask.
    task.run();
    try {
      return task.get();
    } catch (Exception e) {
      failedTask = task;
      throw e;
    }
  }

  private void onSubTaskMessageChange(int index, int total, String message) {
    // index is zero-based, so index 0 of 3 shows "1/3 - message".
    updateMessage(String.format("%d/%d - %s", index + 1, total, message));
  }

  private void onSubTaskProgressChange(double progress) {
    updateProgress(progress, 1);
  }

  public Task<?> getFailedTask() {
    return failedTask;
  }
}
