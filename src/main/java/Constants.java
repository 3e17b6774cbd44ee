/**
 * 64 in 22.10 fixed point is 64 / 1024 = 0.0625 pixel per ms, so a 100 ms step moves the text box
 * 6.25 pixels.
 */
public final class Constants
{
    /**
     * Text box scroll speed in 22.10 fixed point pixels per ms.
     */
    public static final int scrollSpeed = 64;
}
