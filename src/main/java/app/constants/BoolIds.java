package app.constants;

public abstract class BoolIds {
    /**
     * Resource id constant.
     */
    public static int boolA = 0x7f06002b;
}
