/*
 * Holds one immutable record of a device model's notch size from cloud data; NotchManager formats
 * its width and height as "width,height".
 */
package com.tencent.kgvmp.notch;

/**
 * The notch size of one device model, from the control file's "notchCloudData".
 */
public class NotchCloudData {
  private final String manufacturer;
  private final String mobile;
  /**
   * Width and height are in pixels, as NotchManager reports them.
   */
  private final int notchWidth;
  private final int notchHeight;

  /**
   * The parameters map one to one onto the fields, in width-then-height order.
   */
  public NotchCloudData(String manufacturer, String mobile, int notchwidth, int notchheight) {
    this.manufacturer = manufacturer;
    this.mobile = mobile;
    this.notchWidth = notchwidth;
    this.notchHeight = notchheight;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getMobile() {
    return mobile;
  }

  public int getNotchWidth() {
    return notchWidth;
  }

  public int getNotchHeight() {
    return notchHeight;
  }

  @Override
  public String toString() {
    return "NotchCloudData: manufacturer: " + manufacturer + ", mobile: " + mobile
        + ", notchwidth: " + notchWidth + ", notchheight: " + notchHeight;
  }
}
