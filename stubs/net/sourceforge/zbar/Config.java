/*
 * Stand-in for ZBar's net.sourceforge.zbar.Config (the Java binding of the native ZBar library,
 * which cannot load on the JVM): the configuration keys BarcodeScanner passes to
 * ImageScanner.setConfig, with ZBar's values.
 */
package net.sourceforge.zbar;

public class Config {

    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
