/*
 * Holds one snapshot of gauge data: measured and reference pressure readings for each side,
 * display strings and a dirty flag. copyTo moves the whole snapshot into another instance while
 * holding both monitors. The tolerance methods compare each side's reading with its reference.
 */
package com.dravozo.amp.protocol;

public class GaugeState {
  public PacketParser.PsiReading leftPsi = new PacketParser.PsiReading();
  public PacketParser.PsiReading rightPsi = new PacketParser.PsiReading();
  public PacketParser.PsiReading leftRef = new PacketParser.PsiReading();
  public PacketParser.PsiReading rightRef = new PacketParser.PsiReading();
  public StringBuffer leftText = new StringBuffer("---");
  public StringBuffer rightText = new StringBuffer("---");
  public StringBuffer midText = new StringBuffer("---");
  public StringBuffer presetText = new StringBuffer("");
  public boolean dirty = false;

  public void copyTo(GaugeState dstState) {
    // Lock this object first, then the destination, so neither changes during the copy.
    synchronized (this) {
      synchronized (dstState) {
        leftPsi.copyTo(dstState.leftPsi);
        rightPsi.copyTo(dstState.rightPsi);
        leftRef.copyTo(dstState.leftRef);
        rightRef.copyTo(dstState.rightRef);
        // Each destination buffer is cleared and refilled in place rather than replaced, so the
        // destination keeps its own StringBuffer objects.
        dstState.leftText.delete(0, dstState.leftText.length());
        dstState.leftText.append(leftText);
        dstState.rightText.delete(0, dstState.rightText.length());
        dstState.rightText.append(rightText);
        dstState.midText.delete(0, dstState.midText.length());
        dstState.midText.append(midText);
        dstState.presetText.delete(0, dstState.presetText.length());
        dstState.presetText.append(presetText);
        dstState.dirty = dirty;
      }
    }
  }

  /**
   * Both sides must be within 1 psi inclusive, and the non-short-circuit & evaluates both deltas.
   * Example: left 30.4 against reference 31.0 gives 0.6, right 29.0 against 30.5 gives 1.5, so the
   * result is false.
   */
  public boolean isWithinTolerance() {
    // Tolerance of +/- 1PSI
    return leftDelta() <= 1 & rightDelta() <= 1;
  }

  public float leftDelta() {
    return Math.abs(leftPsi.psi - leftRef.psi);
  }

  public float rightDelta() {
    return Math.abs(rightPsi.psi - rightRef.psi);
  }
}
