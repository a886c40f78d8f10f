/**
 * KeyConstants.java -- All constants are placed in here
 */
final
public class
    KeyConstants
{
    static
    final
    boolean
        DEBUG = false;

    static
    final
    boolean
        VERBOSE = false;

    /**
     * GameCanvas creates backBuffer at this size, clips showScreen and paint to it, and paint
     * draws the buffer 2 pixels in from the left inside a 176-pixel-wide black area.
     */
    static
    final
    int
        DISPLAY_WIDTH = 128, // The width and height of the target platform
        DISPLAY_HEIGHT = 176;

    static
    final
    boolean
        STRICT_MODE = false,
        TESTING = false;


    static
    final
    int
        SPRITE_LIMIT = 192;

    // Keys
    static  final   int KEY_SOFT_LEFT                     = -1,
                                            KEY_SOFT_RIGHT                 = -4,
                                            KEY_SELECT                           = -26,
                                            KEY_UP_ALT                          = -59,
                                            KEY_DOWN_ALT             = -60,
                                            KEY_LEFT_ALT                = -61,
                                            KEY_RIGHT_ALT     = -62;
        
}
