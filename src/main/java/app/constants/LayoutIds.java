package app.constants;

/**
 * Layout resource ids. layoutMain is the root inflated by PuzzleWebView and layoutAlbumItem is one
 * grid row. The values must match the generated resources.
 */
public abstract class LayoutIds {
    public static int layoutMain = 0x7f0b000f;
    public static int layoutB = 0x7f0b0010;
    public static int layoutC = 0x7f0b0011;
    public static int layoutD = 0x7f0b0014;
    public static int layoutE = 0x7f0b0015;
    public static int layoutF = 0x7f0b0016;
    public static int layoutG = 0x7f0b0017;
    public static int layoutAlbumItem = 0x7f0b0018;
    public static int layoutI = 0x7f0b0019;
    public static int layoutJ = 0x7f0b001a;
    public static int layoutK = 0x7f0b001b;
    public static int layoutL = 0x7f0b001c;
    public static int layoutM = 0x7f0b001d;
    public static int layoutN = 0x7f0b001e;
    public static int layoutO = 0x7f0b001f;
    public static int layoutP = 0x7f0b0020;
    public static int layoutQ = 0x7f0b0021;
    public static int layoutR = 0x7f0b0035;
    public static int layoutS = 0x7f0b003c;
    public static int layoutT = 0x7f0b003d;
    public static int layoutU = 0x7f0b003e;
}
