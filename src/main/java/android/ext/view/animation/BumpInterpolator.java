/*
 * Maps progress to input + tension·sin(π·input), so 0 and 1 stay put while the middle bulges; with
 * the default 0.5, input 0.5 reaches 1.
 */
package android.ext.view.animation;

import android.view.animation.Interpolator;

public class BumpInterpolator implements Interpolator {

  private float m_tension;

  public BumpInterpolator() {
    this(0.5f);
  }

  public BumpInterpolator(float tension) {
    m_tension = tension;
  }

  @Override
  public float getInterpolation(float input) {
    input += m_tension * (float)Math.sin(input * Math.PI);

    return input;
  }

}
