/*
 * Keeps the hero view and the attenuation label in step with quiet mode. setActive forwards the
 * mode to the hero view and fades the label's alpha between 0.62 when inactive and 1.0 when
 * active, animating over 260 ms only after the first call and only while the screen is visible and
 * animations are on. progress records the last applied value, so each new fade starts from where
 * the previous one stopped.
 */
package app.eltabex.seekerquiet;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

final class QuietModeAppearance {
  private final QuietHeroView moon;
  private final TextView level;
  private ValueAnimator animator;
  private boolean initialized;
  private boolean targetActive;
  private boolean targetAdvanced;
  private boolean visible;
  private float progress;

  QuietModeAppearance(Activity activity) {
    moon = activity.findViewById(R.id.quiet_moon);
    level = activity.findViewById(R.id.attenuation_value);
  }

  void setActive(boolean active, boolean advanced) {
    if (initialized && targetActive == active && targetAdvanced == advanced) return;
    // Only animate changes while the screen is visible and animations are enabled.
    final boolean shouldAnimate = initialized && visible && ValueAnimator.areAnimatorsEnabled();
    initialized = true;
    targetActive = active;
    targetAdvanced = advanced;
    moon.setMode(active, advanced);
    // Any running fade is cancelled first, so two animators never write the alpha at the same
    // time.
    cancel();

    final float target = active ? 1f : 0f;
    if (!shouldAnimate) {
      apply(target);
      return;
    }

    animator = ValueAnimator.ofFloat(progress, target);
    animator.setDuration(260);
    animator.setInterpolator(new DecelerateInterpolator());
    animator.addUpdateListener(value -> apply((Float) value.getAnimatedValue()));
    animator.start();
  }

  void setVisible(boolean value) {
    visible = value;
    moon.setScreenVisible(value);
    if (!visible) {
      cancel();
      if (initialized) apply(targetActive ? 1f : 0f);
    }
  }

  private void cancel() {
    if (animator != null) {
      animator.cancel();
      animator.removeAllUpdateListeners();
      animator = null;
    }
  }

  private void apply(float value) {
    progress = value;
    level.setAlpha(0.62f + 0.38f * value);
  }
}
