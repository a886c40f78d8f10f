import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite is one image holding its frames side by side. Drawing clips to one frame and shifts the
 * image left by offsetX.
 */
public final class
    Sprite
{
    static int      spriteCount;
    private int[] frameMap;
    int
        frameWidth, // The Sprite's width
        frameHeight; // The Sprite's height
    int frameCount;
    int frameIndex = 0;
    int flags;
    int posX;
    int posY;
    int offsetX;
    boolean visible = true;
    Image image = null; // The sprite's image component
        
    /**
     * Creates a sprite using the given frame map that will be used to translate
     * the animation frames via a lookup table.
     *
     * @param   p_sImage    The filename of the image
     * @param   p_iFrameMap The values of the map from left to right
     * @param   p_iFrames   The number of frames in the sprite
     * @see   Sprite(String p_sImage)
     */
    Sprite
    (
        String p_sImage,
        int[] p_iFrameMap,
        int p_iFrames
    )
    {
        super();
        try
        {
            this.frameMap = p_iFrameMap;
            this.frameCount = p_iFrames;
            
            // The leading slash makes the resource name absolute. If loading fails, image stays
            // null, both sizes stay 0 and draw leaves the sprite out.
            image = Image.createImage( '/'+p_sImage);
            this.frameHeight = image.getHeight();
            // Integer division, so the image width should be a multiple of the frame count.
            // Example: 80 px with 8 frames gives 10 px frames.
            this.frameWidth = image.getWidth()/this.frameCount;

            Runtime.getRuntime().gc();
        }

        catch(Exception e) { };
    }

    /**
     * Creates a sprite with only one frame of animation
     *
     * @param   p_sImage    The filename of the image
     * @see   Sprite(String p_oImage, int [] p_iFrameMap, int p_iFrames)
     */
    Sprite
    (
        String p_sImage
    )
    {
        this(p_sImage, null, 1);
    }

    Sprite
    (
        byte[] imageData,
        int imageOffset,
        int imageLength
    )
    {
        frameMap = null;
        frameCount = 1;

        // The whole decoded image is treated as a single frame.
        image = Image.createImage( imageData, imageOffset, imageLength);

        frameHeight = image.getHeight();
        frameWidth = image.getWidth();

        Runtime.getRuntime().gc();
    }
        
    public void setPosition(int x, int y)
    {
        this.posX=x;
        this.posY=y;
    }
        /**
         * Sets the next animation frame to display
         *
         * @param   p_iFrame    The current frame
         * @see   #setPosition(int, int)
         */
        public
        void
        setFrame(int p_iFrame)
        {
            this.frameIndex = p_iFrame;
            // Re-applying the current flags recomputes offsetX for the new frame, so frameIndex
            // has to be set first.
            applyFlags(flags);            
        }


        /**
         * Sets the flags used to pick the frame offset; with 8192 the frame
         * is looked up in the frame map, otherwise it is used directly
         *
         * @param   p_iFlags the flags to apply
         * @see   #setFrame(int)
         */
        public
        void
        applyFlags(int p_iFlags)
        {
            flags=p_iFlags;

            // Only the exact value 8192 goes through the frame map. With no map, the previous
            // offset is kept.
            if(p_iFlags == 8192)
            {
                if(frameMap!=null)this.offsetX = frameMap[frameIndex] * frameWidth;
            }

            else
            {
                // Example: frameWidth 10 and frame 3 give offsetX 30.
                this.offsetX = frameIndex * this.frameWidth;
            }
        }

        /**
         * Shows or hides the sprite
         *
         * @param   p_b Non-zero if the Sprite should be visible
         */
        public
        void
        setVisible(int p_b)
        {
            this.visible = p_b!=0;
            
        }
        
        /**
         * Draws the sprite at its current point
         *
         * @param   graphics    The graphics to draw into
         * @see   #setFrame(int)
         * @see   #setPosition(int, int)
         */
        public void draw(Graphics graphics)
        {
            if(visible && image != null)
            {
                // The clip is left set on the graphics after drawing, so later drawing into the
                // same context must set its own clip.
                graphics.setClip(posX, posY, frameWidth, frameHeight);
                // Anchor 0 is treated as TOP|LEFT in MIDP.
                graphics.drawImage(image, posX-offsetX, posY, 0);
            }
        }
}
