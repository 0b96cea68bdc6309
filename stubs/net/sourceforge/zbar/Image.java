/*
 * Stand-in for ZBar's net.sourceforge.zbar.Image (the Java binding of the native ZBar library,
 * which cannot load on the JVM): a frame's bytes, size and fourcc format ("Y800" is 8-bit
 * luminance, which is also the leading Y plane of an NV21 camera frame).
 */
package net.sourceforge.zbar;

public class Image {

    byte[] data;
    int width;
    int height;
    String format;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
