/*
 * Tracks a value capped at 96 and keeps integer copies scaled by 0.9 and 1.8, plus the square of
 * the larger one; gain adds forty times its argument only while below the cap.
 */
package unnamed;

public final class Gauge {

  public float[] levels = new float[3];
  public int levelIndex = 0, stepCount;
  public boolean levelsChanged;
  public int holdCount;
  public boolean active = false;
  public float maxValue = 150F;
  public float value;
  public int scaledValue, scaledSquare, scaledLow;

  public final void gain(float amount) {
    if(value < 96F) {
      setValue(value + amount * 40F);
    }
  }

  public final void setValue(float newValue) {
    value = newValue;
    value = Math.min(value, 96F);
    scaledLow = (int)(value * 0.9D);
    scaledValue = (int)(value * 1.8D);
    scaledSquare = scaledValue * scaledValue;
  }
}
