/*
 * Stand-in for ZBar's net.sourceforge.zbar.Symbol (the Java binding of the native ZBar library,
 * which cannot load on the JVM): one decoded barcode with its ZBar type id and its text.
 */
package net.sourceforge.zbar;

public class Symbol {

    /** ZBar's "no symbology"; as a setConfig symbology it stands for all of them. */
    public static final int NONE = 0;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
