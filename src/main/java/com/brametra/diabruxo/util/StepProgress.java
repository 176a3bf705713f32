package com.brametra.diabruxo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class to assist on multi-stepped progress calculation. The progress advances when the current step's progress
 * advances.</p>
 * Example:
 * <pre>
 * {@code
 * StepProgress progress = new StepProgress();
 * progress.addStep(1);
 * progress.addStep(5);
 * progress.getProgress(); // 0f
 * progress.nextStep();
 * progress.getProgress(); // 1f / 6f
 * progress.setStepProgress(0.5f);
 * progress.getProgress(); // (1f + 0.5f * 5f) / 6f
 * }
 * </pre>
 */
public class StepProgress {

  /**
   * A listener for StepProgress's events.
   */
  public interface Listener {

    /**
     * Called whenever a StepProgress's progress is updated.
     *
     * @param progress The StepProgress
     */
    void onProgressUpdate(StepProgress progress);
  }

  private int totalWeight;
  private final List<Integer> weights = new ArrayList<>();
  /**
   * The step starts at 0 even before any step is added.
   */
  private int step = 0;
  private float stepProgress = 0;
  private Listener listener;

  /**
   * Adds a progress step with the given weight.
   *
   * @param weight The weight. A greater weight gives the step a larger share of the total progress
   */
  public void addStep(int weight) {
    if (weight <= 0)
      throw new IllegalArgumentException("Step weight must be positive!");
    totalWeight += weight;
    // weights holds running totals, not raw weights. For example, steps of 1 and 5 give [1, 6]
    // with totalWeight 6.
    weights.add(totalWeight);
  }

  /**
   * Returns the progress calculated based on the step progress and step number.
   *
   * @return The progress
   */
  public float getProgress() {
    // Step 0 starts at 0. Progress is start/total plus the step's share times stepProgress, e.g.
    // [1, 6] at step 1 with 0.5 gives 1/6 + 5/6 * 0.5, about 0.583.
    float prevWeight = step - 1 < 0 ? 0 : weights.get(step - 1);
    // Throws if no step has been added.
    float currentWeight = weights.get(step);
    return MathUtils.clamp(0f, 1f, prevWeight / totalWeight + (currentWeight - prevWeight) / totalWeight * stepProgress)
        .floatValue();
  }

  /**
   * Returns the actual step number.
   *
   * @return The step number
   */
  public int getStep() {
    return step;
  }

  /**
   * Returns the total step count.
   *
   * @return The step count
   */
  public int getStepCount() {
    return weights.size();
  }

  /**
   * Returns the progress of the actual step.
   *
   * @return The step progress
   */
  public float getStepProgress() {
    return stepProgress;
  }

  /**
   * Advances to the next step.
   */
  public void nextStep() {
    setStep(step + 1);
  }

  /**
   * Goes back to the previous step.
   */
  public void prevStep() {
    setStep(step - 1);
  }

  /**
   * Sets the actual step number. If the number is different from the previous step number, the step progress is
   * reset to 0.
   *
   * @param step The step number
   */
  public void setStep(int step) {
    // nextStep on the last step and prevStep on the first step both throw. Setting the current
    // step again keeps its progress and fires no event.
    if (step < 0 || step >= weights.size())
      throw new IndexOutOfBoundsException(step);
    if (this.step != step) {
      this.step = step;
      stepProgress = 0;
      notifyListener();
    }
  }

  /**
   * Sets the progress of the actual step. The value is clamped to [0,1].
   *
   * @param progress The progress
   */
  public void setStepProgress(float progress) {
    // Notifies even when the clamped value is unchanged.
    stepProgress = MathUtils.clamp(0f, 1f, progress).floatValue();
    notifyListener();
  }

  /**
   * Sets the progress of the actual step. Must be between [0,total].
   *
   * <p>A shortcut to setStepProgress((float) progress / (float) total).</p>
   *
   * @param progress The progress
   */
  public void setStepProgress(int progress, int total) {
    if (progress < 0)
      throw new IllegalArgumentException("progress cannot be negative!");
    if (progress > total)
      throw new IllegalArgumentException("progress cannot be greater than total!");
    // For example, 3 of 4 gives 0.75.
    setStepProgress((float) progress / (float) total);
  }

  /**
   * Sets the progress listener of the StepProgress. Only one listener can be set at a time, calling this method
   * multiple times will only set the last listener set.
   *
   * @param listener The listener
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  private void notifyListener() {
    if (listener != null)
      listener.onProgressUpdate(this);
  }

}
