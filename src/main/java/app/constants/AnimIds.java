package app.constants;

public abstract class AnimIds {
    /**
     * Animation resource ids used by showFlipper.
     */
    public static int showAnim = 0x7f010001;
    public static int hideAnim = 0x7f010002;
}
