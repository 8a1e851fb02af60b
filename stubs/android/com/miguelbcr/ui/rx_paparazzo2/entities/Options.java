// Stand-in for the RxPaparazzo library (com.miguelbcr.ui.rx_paparazzo2), which no registry serves:
// the crop options the app hands to RxPaparazzo...crop(options). The stand-in does not crop (see
// RxPaparazzo), so these values are only kept and can be read back.
package com.miguelbcr.ui.rx_paparazzo2.entities;

public class Options {
  private float aspectRatioX;
  private float aspectRatioY;
  private int toolbarColor;
  private int statusBarColor;

  /** The wished crop ratio, x:y (100, 100 is square); 0, 0 means free. */
  public void setAspectRatio(float x, float y) {
    this.aspectRatioX = x;
    this.aspectRatioY = y;
  }

  public void setToolbarColor(int color) {
    this.toolbarColor = color;
  }

  public void setStatusBarColor(int color) {
    this.statusBarColor = color;
  }

  public float getAspectRatioX() {
    return aspectRatioX;
  }

  public float getAspectRatioY() {
    return aspectRatioY;
  }

  public int getToolbarColor() {
    return toolbarColor;
  }

  public int getStatusBarColor() {
    return statusBarColor;
  }
}
