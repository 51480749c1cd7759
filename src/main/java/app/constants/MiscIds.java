package app.constants;

public abstract class MiscIds {
    /**
     * Resource id constants.
     */
    public static int miscA = 0x7f030002;
    public static int miscB = 0x7f030003;
    public static int miscC = 0x7f030004;
    public static int miscD = 0x7f030005;
}
