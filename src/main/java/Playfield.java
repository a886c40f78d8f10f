/*
 * Keeps up to 90 actors in parallel per-slot arrays, spawns them from a per-level byte script and
 * at random, runs a per-frame behavior for each, resolves their movement and hits against the tile
 * map and against the actor in slot 0, and paints them merged with a list of level decorations.
 * loadLevel sets everything up: it frees every slot, places the type-0 actor in slot 0, reads the
 * script and the decoration tables, and primes the spawner. drawOrder lists the live slots and is
 * the order that updateSpawner, updateActors, the hit checks and paint all walk. Score, health,
 * lives, bombs, scroll offsets and the tile map are read and written through static fields of
 * GameCanvas.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Playfield {

    /**
     * Length of every per-slot array and of drawOrder; slot indices stay below 128, so they fit
     * the byte values stored in drawOrder.
     */
    static final int MAX_ACTORS = 90;
    static final int TYPE_COUNT = 11;
    /**
     * Shared generator for randomInt and for the explosion jitter in behavior 11.
     */
    static Random random = new Random();

    /**
     * Set by the constructor to the most recently built instance.
     */
    static Playfield instance;

    /**
     * One Sprite per actor type, shared by every actor of that type: paint repositions and
     * re-frames it before each draw.
     */
    public Sprite[] spriteTypes = new Sprite[TYPE_COUNT];
    byte[][] frameData;
    byte[][] tileData;
    /**
     * The first actorCount entries are the slot indices of live actors; spawnActor inserts by
     * PRIORITY and bottom edge, and paint re-sorts by bottom edge every frame.
     */
    byte[] drawOrder;
    byte actorCount;
    byte scrollSpeed;
    byte bonusCount;
    short reservedValue;
    short reservedLimit;

    /**
     * Type index per slot; the value 100 marks a free slot, which spawnActor looks for and
     * removeActor writes back.
     */
    byte[] actorType;
    short[] actorX;
    short[] actorY;
    byte[] behavior;
    byte[] health;
    byte[] animFrame;
    byte[] animState;
    /**
     * Index 0 to 7 into the pairs of DIRECTIONS: 0 is up, 2 right, 4 down, 6 left, and the odd
     * values are the diagonals between them.
     */
    byte[] direction;
    byte[] animating;
    int[] ticks;

    short[] actorWidth;
    short[] actorHeight;
    byte[] visible;
    /**
     * A per-behavior count: remaining travel steps for behavior 4, the shooter's type for shots,
     * and a frame or phase counter for behaviors 3, 5, 7, 9, 10, 11 and 12.
     */
    byte[] counter;
    byte[] subCounter;
    /**
     * Fire delay: startShot sets it to 30 and the shooting behaviors fire when it reaches 0; timer
     * plays the same part for dropBomb, at 60.
     */
    byte[] cooldown;
    byte[] timer;

    /**
     * When set, updateSpawner moves the actor down one pixel, and updateActors then skips the
     * scroll shift for that frame and clears the flag.
     */
    boolean[] scrolls;
    /**
     * Set whenever a behavior or moveY changes an actor's y; only spawnActor clears it.
     */
    boolean[] moved;
    /**
     * Raised by hits and contacts; updateActors acts on it by type at the start of the actor's
     * next update.
     */
    boolean[] destroyed;
    boolean[] finished;
    byte[] lifetime;
    /**
     * Result that animateActor leaves for its caller; behavior 6 reads it right after the call.
     */
    boolean unblocked;

    /**
     * Names handed to the Sprite constructor for each type, in type-index order.
     */
    static String[] typeNames = {"a", "b", "c", "d", "e", "k", "l", "h", "i", "j", "f"};
    int[] spriteWidths = new int[TYPE_COUNT];
    int[] spriteHeights = new int[TYPE_COUNT];
    int dataPos = 0;
    /**
     * Starting health by type for script and random spawns; types 1, 5 and 6 start with 10, 50 and
     * 40.
     */
    static final byte[] START_HEALTH = {0, 10, 0, 0, 0, 50, 40, 0, 0, 0, 0, 0};
    /**
     * Length of the script buffer; readAll stops at 100 bytes, so a level script is read only up
     * to that length.
     */
    static final int[] BUFFER_SIZE = {100};
    /**
     * Indexed by GameCanvas.stage - 1. A random spawn needs randomInt(100), which is 0 to 99, to
     * exceed the entry: stage 1 accepts 95 to 99, a 5 in 100 chance per call, and stage 5 accepts
     * 91 to 99, 9 in 100.
     */
    static final int[] THRESHOLDS = {94, 93, 92, 91, 90};
    static final int[] FRAME_COUNTS = {24, 24, 2, 1, 1, 4, 2, 3, 4, 1, 1};

    /**
     * Per-type frame sequence passed to Sprite, or null for types that take none.
     */
    static final int[][] FRAME_MAPS = {
        {0, 1, 2, 21, 22, 23, 18, 19, 20, 15, 16, 17, 12, 13, 14, 9, 10, 11, 6, 7, 8, 3, 4, 5},
        {0, 1, 2, 21, 22, 23, 18, 19, 20, 15, 16, 17, 12, 13, 14, 9, 10, 11, 6, 7, 8, 3, 4, 5},
        null, null, null,
        {2, 3, 0, 1},
        {1, 0},
        null, null, null, null
    };

    /**
     * Eight (dx, dy) pairs read at direction * 2 and direction * 2 + 1; y grows downward, so
     * direction 0 gives (0, -1), moving up the screen.
     */
    static final byte[] DIRECTIONS = {
        0, -1, 1, -1, 1, 0, 1, 1,
        0, 1, -1, 1, -1, 0, -1, -1
    };

    /**
     * Base frame per direction for ANIMATED types, to which paint adds animFrame; directions 5, 6
     * and 7 reuse the bases of 3, 2 and 1 and get 8192 from ALIGN_OFFSETS for applyFlags instead
     * of 0.
     */
    static final byte[] FRAME_OFFSETS = {0, 3, 6, 9, 12, 9, 6, 3};
    static final int[] ALIGN_OFFSETS = {0, 0, 0, 0, 0, 8192, 8192, 8192};
    /**
     * Extra bottom-edge height per type; only type 2 has one, used in spawnActor's ordering and in
     * isBlocked's tile test.
     */
    static final byte[] EXTRA_HEIGHT = {0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Layer per type for spawnActor's insertion; lower values go earlier in drawOrder.
     */
    static final byte[] PRIORITY = {1, 1, 1, 0, 0, 4, 1, 2, 2, 1, 1};
    /**
     * animateActor keeps animState below MAX_FRAMES - 1, and behavior 12 removes an explosion when
     * its frame reaches MAX_FRAMES[8].
     */
    static final byte[] MAX_FRAMES = {4, 4, 0, 0, 0, 2, 0, 0, 4, 0, 0};
    static final boolean[] ANIMATED = {true, true, false, false, false, false, false, false, true, false, false};
    static final boolean[] FLIPPABLE = {true, true, false, false, false, false, false, false, false, false, false};
    static final byte[] ANIM_DELAY = {2, 2, 0, 0, 0, 1, 0, 0, 2, 0, 0};
    /**
     * Pixels moved per step by type, used by behaviors 1, 4, 5 and 11 and by animateActor.
     */
    static final byte[] SPEEDS = {1, 1, 2, 1, 1, 1, 1, 2, 0, 0, 0};
    /**
     * Points by type; only entries 1 and 6 are read, when actors of those types are destroyed.
     */
    static final byte[] SCORE_VALUES = {0, 5, 0, 0, 0, 30, 20, 0, 0, 0};

    byte[] script = null;
    /**
     * Ticks left until the next script group; updateSpawner reads a group when it counts down to
     * exactly 0.
     */
    int frameDelay;
    /**
     * Nonzero while the script still has groups; a zero delay byte ends it.
     */
    byte scripting = 1;

    short decorCount;
    byte[] decorX;
    /**
     * Bottom edge of each decoration in map coordinates, which openDecor and updateDecorWindow
     * need in ascending order.
     */
    short[] decorY;
    byte[] decorImage;
    /**
     * With firstDecor, the inclusive range of decoration indices that paint draws, kept by
     * updateDecorWindow.
     */
    int lastDecor;
    int firstDecor;
    /**
     * Decoration images indexed by decorImage; openDecor switches an entry to image 21.
     */
    Sprite[] images = new Sprite[22];

    public void loadImages() {
        // Returns at once when the first image is present, so repeated loadLevel calls reuse the
        // set until unloadImages clears it.
        if (images[0] != null) return;
        try {
            int offset = 0;
            InputStream is = getClass().getResourceAsStream("tr");
            // "tr" holds the image bytes back to back and "tl" one big-endian int length per
            // image, as DataInputStream.readInt reads it; each image takes the next len bytes, so
            // the 22 lengths add up to at most the 5508 bytes read.
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("tl"));
            byte[] spriteData = new byte[5508];
            readAll(is, spriteData);
            for (int i = 0; i < 22; i++) {
                int len = ds.readInt();
                images[i] = new Sprite(spriteData, offset, len);
                offset += len;
            }
            is.close();
            ds.close();
            spriteData = null;
            is = null;
            ds = null;
            // References are dropped and collection requested so the 5508-byte buffer can be
            // reclaimed.
            System.gc();
        } catch (IOException e) {}
    }

    /** Reads until the buffer is full or the stream ends, since one read may return less. */
    static void readAll(InputStream is, byte[] buffer) throws IOException {
        int n = 0, got;
        while (n < buffer.length && (got = is.read(buffer, n, buffer.length - n)) > 0) n += got;
    }

    public void unloadImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
            // Collection is requested after each image is released; the next loadImages call
            // rebuilds all 22.
            Runtime.getRuntime().gc();
        }
    }

    public void loadLevel(int level) {
        loadImages();
        // The script resource is named by level + 5 and the decorations by level + ".bin": level 1
        // reads "6" and "1.bin".
        String resName = String.valueOf(level + 5);
        try {
            InputStream is = getClass().getResourceAsStream(resName);
            readAll(is, script);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {}

        frameDelay = 0;
        // Every slot is marked free, so the first spawn below lands in slot 0.
        for (int i = 0; i < MAX_ACTORS; i++)
            actorType[i] = (byte) 100;

        dataPos = 0;
        // The first script byte is the initial delay, less 50 when nonzero: a byte of 60 gives 10
        // ticks before the first group.
        frameDelay = script[dataPos] & 0xff;
        if (frameDelay > 0) frameDelay -= 50;
        dataPos++;
        actorCount = 0;
        scripting = 1;
        // Slot 0 becomes the type-0 actor at (50, 128), facing right with behavior 0; behaviors
        // and hit tests treat slot 0 as their target.
        spawnActor((byte) 0, (byte) 0, (byte) 10, (short) 50, (short) 128, (byte) 2, (byte) 0);
        bonusCount = 0;

        try {
            InputStream is = getClass().getResourceAsStream(level + ".bin");
            // The count and each position are 16-bit little-endian values. The three arrays follow
            // in the order x, bottom y, image.
            int lo = is.read();
            int hi = is.read() << 8;
            // Example: bytes 0x2C then 0x01 give 44 + 256 = 300 decorations.
            decorCount = (short)(lo + hi);
            decorX = new byte[decorCount];
            decorY = new short[decorCount];
            decorImage = new byte[decorCount];
            readAll(is, decorX);
            for (int i = 0; i < decorCount; i++) {
                int b1 = is.read();
                int b2 = is.read() << 8;
                decorY[i] = (short)(b1 + b2);
            }
            readAll(is, decorImage);
            is.close();
            // Both indices start at the highest position; updateDecorWindow walks them down to the
            // visible range.
            lastDecor = decorCount - 1;
            firstDecor = lastDecor;
        } catch (Exception e) {}

        // Runs 48 spawner ticks before play, so script groups and random spawns due within them
        // are already placed.
        for (int i = 0; i < 48; i++)
            updateSpawner();
    }

    public Playfield(GameCanvas canvas) {
        drawOrder = new byte[MAX_ACTORS];
        actorType = new byte[MAX_ACTORS];
        actorX = new short[MAX_ACTORS];
        actorY = new short[MAX_ACTORS];
        behavior = new byte[MAX_ACTORS];
        health = new byte[MAX_ACTORS];
        animFrame = new byte[MAX_ACTORS];
        animState = new byte[MAX_ACTORS];
        direction = new byte[MAX_ACTORS];
        animating = new byte[MAX_ACTORS];
        ticks = new int[MAX_ACTORS];
        actorWidth = new short[MAX_ACTORS];
        actorHeight = new short[MAX_ACTORS];
        visible = new byte[MAX_ACTORS];
        counter = new byte[MAX_ACTORS];
        subCounter = new byte[MAX_ACTORS];
        cooldown = new byte[MAX_ACTORS];
        timer = new byte[MAX_ACTORS];
        scrolls = new boolean[MAX_ACTORS];
        moved = new boolean[MAX_ACTORS];
        destroyed = new boolean[MAX_ACTORS];
        finished = new boolean[MAX_ACTORS];
        lifetime = new byte[MAX_ACTORS];
        instance = this;
        for (int i = 0; i < TYPE_COUNT; i++) {
            initType(i);
            // Reports loading progress at types 0, 3, 6 and 9, four steps in all.
            if (i % 3 == 0)
                canvas.advanceLoading(1);
        }
        script = new byte[BUFFER_SIZE[0]];
        // Done after initType, so type-5 actors get a height 30 pixels taller than their frame,
        // which spawnActor copies into actorHeight and paint uses for ordering.
        spriteHeights[5] += 30;
    }

    private void initType(int type) {
        spriteTypes[type] = new Sprite(typeNames[type], FRAME_MAPS[type], FRAME_COUNTS[type]);
        spriteWidths[type] = spriteTypes[type].frameWidth;
        spriteHeights[type] = spriteTypes[type].frameHeight;
    }

    /**
     * Takes the lowest free slot and resets every per-slot field; after the first loop's break,
     * slot holds that index for the drawOrder insertion that follows.
     */
    public void spawnActor(byte type, byte behaviorId, byte hp, short x, short y, byte dir, byte startCounter) {
        int i = 0;
        int slot;
        for (slot = 0; slot < MAX_ACTORS; slot++) {
            if (actorType[slot] == 100) {
                actorType[slot] = type;
                direction[slot] = dir;
                lifetime[slot] = 15;
                finished[slot] = false;
                scrolls[slot] = false;
                moved[slot] = false;
                destroyed[slot] = false;
                actorWidth[slot] = (short) spriteWidths[actorType[slot]];
                actorHeight[slot] = (short) spriteHeights[actorType[slot]];
                behavior[slot] = behaviorId;
                health[slot] = hp;
                actorX[slot] = x;
                actorY[slot] = y;
                counter[slot] = startCounter;
                ticks[slot] = 0;
                animFrame[slot] = 0;
                animState[slot] = 0;
                subCounter[slot] = 0;
                // The first shot comes when cooldown reaches 0 and the first bomb when timer
                // reaches 0, both counted down each frame by updateActors.
                cooldown[slot] = 10;
                timer[slot] = 30;
                visible[slot] = 1;
                break;
            }
        }
        // The insertion point is the first entry with a higher PRIORITY, or with the same PRIORITY
        // and a bottom edge (y + height + EXTRA_HEIGHT) at or below the new one's. Example: a
        // type-1 actor with bottom 40 goes after every type-3 actor (PRIORITY 0) but before a
        // type-0 actor with bottom 60 (both PRIORITY 1).
        for (i = 0; i < actorCount; i++) {
            if (PRIORITY[actorType[slot]] < PRIORITY[actorType[drawOrder[i]]])
                break;
            if (PRIORITY[actorType[slot]] == PRIORITY[actorType[drawOrder[i]]]) {
                if (actorY[slot] + actorHeight[slot] + EXTRA_HEIGHT[actorType[slot]] <= actorY[drawOrder[i]] + actorHeight[drawOrder[i]] + EXTRA_HEIGHT[actorType[drawOrder[i]]])
                    break;
            }
        }
        // Entries from the insertion point on shift right by one to make room.
        for (int j = actorCount; j > i; j--)
            drawOrder[j] = drawOrder[j - 1];
        drawOrder[i] = (byte) slot;
        actorCount++;
    }

    /**
     * index is a position in drawOrder, not a slot id; later entries shift left by one, so callers
     * looping over drawOrder decrement their index afterwards to avoid skipping the next actor.
     */
    public void removeActor(int index) {
        byte id = drawOrder[index];
        for (int i = index; i < actorCount - 1; i++)
            drawOrder[i] = drawOrder[i + 1];
        actorCount--;
        actorType[id] = 100;
    }

    public void updateSpawner() {
        // Script groups are a count byte, then five bytes per actor (type, behavior, direction, x,
        // y), then the delay byte before the next group. Example: 2, two five-byte records, then
        // 30 spawns two actors and waits 30 ticks; a delay of 0 stops scripting.
        if (scripting != 0) {
            frameDelay--;
            if (frameDelay == 0) {
                int count = script[dataPos++];
                for (int i = 0; i < count; i++) {
                    byte type = script[dataPos++];
                    byte behaviorId = script[dataPos++];
                    byte dir = script[dataPos++];
                    short x = (short)(script[dataPos++] & 0xff);
                    short y = (short)(script[dataPos++] & 0xff);
                    // A y byte of 0 places the actor just above the top edge, hidden by its own
                    // frame height.
                    if (y == 0) y -= spriteTypes[type].frameHeight;
                    spawnActor(type, behaviorId, START_HEALTH[type], x, y, dir, (byte) 0);
                }
                frameDelay = script[dataPos++] & 0xff;
                if (frameDelay == 0)
                    scripting = 0;
            }
        }
        // Random spawns are always type 1 and happen only while map.scrollY is below 460.
        if (randomInt(100) > THRESHOLDS[GameCanvas.stage - 1] && GameCanvas.map.scrollY < 460) {
            int type = 1;
            short x = 0;
            byte attempts = 0;
            // up to five blocked tries; a free column ends the search
            while (attempts < 5) {
                x = (short) randomInt(128);
                boolean blocked = false;
                // Samples every 8 pixels from x - 8 while below x + 15 + frameWidth at tile row 0;
                // any sample that keeps a type-1 frame on screen and finds an attribute above 1
                // counts as a blocked try.
                for (short col = -8; col < 15 + spriteTypes[type].frameWidth; col += 8) {
                    if (col + x > 0 && col + x + spriteTypes[type].frameWidth < 128 &&
                        GameCanvas.map.getTileAttr((short)(col + x - GameCanvas.map.scrollX), (short) 0) > 1) {
                        attempts++;
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) attempts = 6;
            }
            // After five blocked tries x becomes 2000, which fails the range check below and
            // cancels the spawn.
            if (attempts == 5) x = 2000;
            byte reveal = (byte) randomInt(8);
            // randomInt(6) + 2 is 2 to 7; adding 3 to values above 3 gives behaviors 2, 3, 7, 8, 9
            // or 10, each equally likely.
            byte behavior = (byte)(randomInt(6) + 2);
            if (behavior > 3) behavior += 3;
            if (behavior == 10 || behavior == 9) {
                reveal = (byte)(reveal << 1);
                reveal = (byte)(reveal >> 1);
            }
            if (x > 0 && x + spriteTypes[type].frameWidth < 128) {
                // Spawns only when scrollY exceeds the frame height, at x - scrollX and just above
                // the top edge.
                if (GameCanvas.map.scrollY - spriteTypes[type].frameHeight > 0)
                    spawnActor((byte) type, behavior, START_HEALTH[type], 
                        (short)(x - GameCanvas.map.scrollX), 
                        (short)(-spriteTypes[type].frameHeight), reveal, (byte) 0);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            byte id = drawOrder[i];
            if (scrolls[id]) {
                actorY[id]++;
            }
        }
    }

    /**
     * Runs one frame: first settles actors flagged destroyed, then applies scrolling, counts down
     * cooldown and timer, runs the behavior chosen by behavior[id], and finally drops actors whose
     * top has passed 176.
     */
    public void updateActors() {
        try {
            for (int i = 0; i < actorCount; i++) {
                byte id = drawOrder[i];
                if (destroyed[id]) {
                    short px = actorX[id];
                    short py = actorY[id];
                    byte type = actorType[id];
                    // Slot 0 is not removed: it loses a life, sets GameCanvas.isBonusTime and
                    // isFlashing, and leaves a type-3 piece that flies off under behavior 4 for 7
                    // steps, in direction 3 or 5 (down-right or down-left).
                    if (actorType[id] == 0) {
                        destroyed[id] = false;
                        GameCanvas.isBonusTime = true;
                        GameCanvas.isFlashing = true;
                        GameCanvas.m_iLives--;
                        spawnActor((byte)(type + 3), (byte) 4, (byte) 6, px, py, (byte)((randomInt(2) << 1) + 3), (byte) 7);
                        continue;
                    }
                    if (actorType[id] == 1) {
                        GameCanvas.m_iScore += SCORE_VALUES[1];
                        removeActor(i);
                        i--;
                        spawnActor((byte)(type + 3), (byte) 4, (byte) 6, px, py, (byte)((randomInt(2) << 1) + 3), (byte) 7);
                        bonusCount++;
                        // A type-1 kill leaves a type-4 piece the same way, and every fourth such
                        // kill drops a pickup: v of 0 gives type 9 with behavior 13 (health), v of
                        // 1 gives type 10 with behavior 14 (bombs).
                        if (bonusCount >= 4) {
                            bonusCount = 0;
                            int v = randomInt(2);
                            spawnActor((byte)(v + 9), (byte)(13 + v), (byte) 0, px, py, (byte) 0, (byte) 0);
                        }
                        continue;
                    }
                    if (actorType[id] == 6) {
                        GameCanvas.m_iScore += SCORE_VALUES[6];
                        removeActor(i);
                        i--;
                        // Eight explosions (type 8, behavior 12) at random offsets inside type 6's
                        // frame less 16 pixels, so that frame must be wider and taller than 16.
                        for (byte j = 0; j < 8; j++)
                            spawnActor((byte) 8, (byte) 12, (byte) 0,
                                (short)(px + randomInt(spriteWidths[6] - 16)),
                                (short)(py + randomInt(spriteHeights[6] - 16)),
                                (byte) 0, (byte) 0);
                        continue;
                    }
                    // Collected pickups of types 9 and 10 vanish here; destroyed actors of other
                    // types fall through and keep updating.
                    if (actorType[id] > 8) {
                        removeActor(i);
                        i--;
                        continue;
                    }
                }
                // An actor already shifted this frame by updateSpawner skips the
                // GameCanvas.scrolledY shift, so it is not moved twice.
                if (scrolls[id]) {
                    scrolls[id] = false;
                } else {
                    actorY[id] += GameCanvas.scrolledY;
                }
                actorX[id] += GameCanvas.scrolledX;
                if (cooldown[id] > 0) cooldown[id]--;
                if (timer[id] > 0) timer[id]--;
                switch (behavior[id]) {
                // While GameCanvas.isBonusTime is set this behavior is frozen; otherwise cooldown
                // falls by up to 3 per frame in all and timer by 2, and animateActor moves the
                // actor along its direction.
                case 0:
                    if (!GameCanvas.isBonusTime) {
                        if (cooldown[id] > 1) cooldown[id] -= 2;
                        if (timer[id] > 0) timer[id]--;
                        animateActor(id);
                    }
                    break;
                // Shot: moves SPEEDS pixels per frame along its direction and alternates frames 0
                // and 1.
                case 1: {
                    byte dx = DIRECTIONS[direction[id] << 1];
                    byte dy = DIRECTIONS[(direction[id] << 1) + 1];
                    animFrame[id] ^= 1;
                    short nx = (short)(actorX[id] + dx * SPEEDS[actorType[id]]);
                    short ny = (short)(actorY[id] + dy * SPEEDS[actorType[id]]);
                    // Tests one pixel past the new position; counter holds the shooter's type, so
                    // isBlocked ignores actors of that type. A hit or a blocking tile removes the
                    // shot.
                    if (!isBlocked((short)(nx + 1 + dx), (short)(ny + 1 + dy), counter[id])) {
                        if (dy != 0) moved[id] = true;
                        actorX[id] = nx;
                        actorY[id] = ny;
                    } else {
                        removeActor(i);
                        i--;
                        continue;
                    }
                    break;
                }
                // Stays put, re-aims and fires each time cooldown reaches 0, every 30 frames after
                // the first, and hurts slot 0 on contact.
                case 2:
                    if (cooldown[id] == 0) {
                        turnTowardPlayer(id);
                        startShot(id);
                    }
                    triggerEvent(id, (byte) 0);
                    break;
                case 3:
                    // counter cycles 1 to 6, so the actor re-aims every sixth frame and walks
                    // along its direction in between.
                    counter[id]++;
                    if (counter[id] > 5) {
                        turnTowardPlayer(id);
                        counter[id] = 0;
                    }
                    if (cooldown[id] == 0)
                        startShot(id);
                    animating[id] = 1;
                    animateActor(id);
                    triggerEvent(id, (byte) 0);
                    break;
                case 4:
                    // Travels for counter steps, then stays in place until lifetime, which starts at
                    // 15, counts down to 0.
                    if (counter[id] > 0) {
                        byte dx = DIRECTIONS[direction[id] << 1];
                        byte dy = DIRECTIONS[(direction[id] << 1) + 1];
                        actorX[id] = (short)(actorX[id] + dx * SPEEDS[actorType[id]]);
                        actorY[id] = (short)(actorY[id] + dy * SPEEDS[actorType[id]]);
                        moved[id] = true;
                        counter[id]--;
                        if (counter[id] == 0)
                            finished[id] = true;
                    } else {
                        lifetime[id]--;
                        if (lifetime[id] == 0) {
                            removeActor(i);
                            i--;
                            continue;
                        }
                    }
                    break;
                // Flies straight, then hovers while counter is 20 to 34: down one pixel for 20 to
                // 25 and up for 26 to 34, dropping three type-1 actors at 26.
                case 5: {
                    animFrame[id] ^= 1;
                    counter[id]++;
                    if (counter[id] < 20 || counter[id] > 34) {
                        byte dx = DIRECTIONS[direction[id] << 1];
                        byte dy = DIRECTIONS[(direction[id] << 1) | 1];
                        short nx = (short)(actorX[id] + dx * SPEEDS[actorType[id]]);
                        short ny = (short)(actorY[id] + dy * SPEEDS[actorType[id]]);
                        if ((dx > 0 && nx + GameCanvas.map.scrollX < 128) ||
                            (dx < 0 && (nx + GameCanvas.map.scrollX) + actorWidth[id] > 0)) {
                            // Reached only with dx nonzero; a zero dy, or a positive dy with ny at
                            // 176 or more, removes the actor, while a negative dy always lets it
                            // move.
                            if (dy <= 0 || ny >= 176) {
                                if (dy >= 0) {
                                    removeActor(i);
                                    i--;
                                    continue;
                                }
                            }
                            moved[id] = true;
                            actorX[id] = nx;
                            actorY[id] = ny;
                        } else {
                            removeActor(i);
                            i--;
                            continue;
                        }
                    } else {
                        if (counter[id] < 26) {
                            actorY[id]++;
                        } else {
                            actorY[id]--;
                        }
                        if (counter[id] == 26) {
                            for (int j = 0; j < 3; j++) {
                                int type = 1;
                                short sx = (short)(randomInt(actorWidth[id]) + actorX[id]);
                                short sy = (short)(randomInt(actorHeight[id]) + actorY[id]);
                                // Samples every 8 pixels across the drop point at the row one
                                // type-1 frame height below it; a blocking tile sets sx to 2000 to
                                // cancel this drop and col to 2000 to end the scan.
                                for (short col = -8; col < 15 + spriteWidths[type]; col += 8) {
                                    if (col + sx <= 0 || col + sx + spriteWidths[type] >= 128)
                                        continue;
                                    if (GameCanvas.map.getTileAttr((short)(col + sx), (short)(sy + spriteHeights[1])) > 1) {
                                        sx = 2000;
                                        col = 2000;
                                    }
                                }
                                // Each drop gets behavior 3, 10 health and a random direction, and
                                // is placed only when it lies within the screen width after adding
                                // scrollX and scrollY exceeds a type-1 frame height.
                                if ((sx + GameCanvas.map.scrollX) > 0 && (sx + spriteWidths[type] + GameCanvas.map.scrollX) < 128 &&
                                    GameCanvas.map.scrollY - spriteHeights[type] > 0)
                                    spawnActor((byte) type, (byte) 3, (byte) 10, sx, sy, (byte) randomInt(8), (byte) 0);
                            }
                        }
                    }
                    break;
                }
                // cooldown falls by 2 per frame here in all; the actor fires toward slot 0 but
                // keeps its patrol direction, and contact destroys slot 0 outright unless
                // GameCanvas.isFlashing is set.
                case 6:
                    animating[id] = 1;
                    animateActor(id);
                    if (cooldown[id] > 0) cooldown[id]--;
                    if (cooldown[id] == 0) {
                        byte savedDir = direction[id];
                        turnTowardPlayer(id);
                        startShot(id);
                        direction[id] = savedDir;
                    }
                    // unblocked is false only when animateActor found the actor could not move. The
                    // patrol then reverses between right (2) and left (6).
                    if (!unblocked) {
                        if (direction[id] == 2)
                            direction[id] = 6;
                        else
                            direction[id] = 2;
                    }
                    triggerEvent(id, (byte) 1);
                    break;
                // counter cycles 0 to 25. When slot 0 lies to one side, with a 20-pixel allowance,
                // the actor turns to walk that way, but only on count 25; otherwise it faces up or
                // down toward slot 0, stops, and fires each time cooldown reaches 0.
                case 7:
                    counter[id]++;
                    if (counter[id] > 25) counter[id] = 0;
                    if (actorX[id] + actorWidth[id] - 20 < actorX[0]) {
                        if (counter[id] == 25) {
                            direction[id] = 2;
                            animating[id] = 1;
                        }
                    } else if (actorX[id] > actorX[0] + actorWidth[0] - 20) {
                        if (counter[id] == 25) {
                            direction[id] = 6;
                            animating[id] = 1;
                        }
                    } else if (actorY[id] > actorY[0]) {
                        direction[id] = 0;
                        animating[id] = 0;
                    } else {
                        direction[id] = 4;
                        animating[id] = 0;
                    }
                    if (animating[id] == 0) {
                        if (cooldown[id] == 0) startShot(id);
                    } else {
                        animateActor(id);
                    }
                    triggerEvent(id, (byte) 0);
                    break;
                // Each time timer reaches 0 it aims at slot 0 and drops a bomb, which resets timer
                // to 60.
                case 8:
                    if (timer[id] == 0) {
                        turnTowardPlayer(id);
                        dropBomb(id);
                    }
                    triggerEvent(id, (byte) 0);
                    break;
                // Every 80 frames the facing changes: 0 goes to 4, 2 and 4 go to 0, any other to
                // 2. On every fourth frame (counter & 3 == 1) the actor steps and checks a sight
                // box ahead.
                case 9:
                case 10:
                    counter[id]++;
                    if (counter[id] == 80) {
                        counter[id] = 0;
                        switch (direction[id]) {
                        case 0: direction[id] = 4; break;
                        case 2: direction[id] = 6;
                            direction[id] = 0; break;
                        case 4: direction[id] = 0; break;
                        default: direction[id] = 2; break;
                        }
                    }
                    if ((counter[id] & 3) == 1) {
                        animating[id] = 1;
                        animateActor(id);
                        if (animState[id] == 1) animFrame[id] = 0;
                        byte dx = DIRECTIONS[direction[id] << 1];
                        byte dy = DIRECTIONS[(direction[id] << 1) + 1];
                        int x1, y1, x2, y2;
                        // The sight box is the actor's extent widened by 4 pixels across the
                        // facing, and 60 pixels along it from 11 pixels inside its top or left
                        // edge. Example: facing down at y 40 it covers y 51 to 111; facing up, y
                        // -9 to 51.
                        if (dx == 0) {
                            x1 = actorX[id] - 4;
                            x2 = actorX[id] + actorWidth[id] + 4;
                            if (dy < 0) {
                                y2 = actorY[id] + 11;
                                y1 = y2 + dy * 60;
                            } else {
                                y1 = actorY[id] + 11;
                                y2 = y1 + dy * 60;
                            }
                        } else {
                            y1 = actorY[id] - 4;
                            y2 = actorY[id] + actorHeight[id] + 4;
                            if (dx < 0) {
                                x2 = actorX[id] + 11;
                                x1 = x2 + dx * 60;
                            } else {
                                x1 = actorX[id] + 11;
                                x2 = x1 + dx * 60;
                            }
                        }
                        // When slot 0 overlaps the box the actor switches to behavior 3, chasing
                        // and firing from then on.
                        if (x1 < actorX[0] + actorWidth[0] && x2 > actorX[0] &&
                            y1 < actorY[0] + actorHeight[0] && y2 > actorY[0]) {
                            animFrame[id] = 0;
                            animState[id] = 0;
                            behavior[id] = 3;
                            if (behavior[id] > 3) behavior[id] += 3;
                        }
                    }
                    triggerEvent(id, (byte) 0);
                    break;
                // Bomb: counter is the fuse; the frame is 0 for counts 1 to 2, 1 for 3 to 6, 2 for
                // 7 to 9, 1 for 10 to 12 and 0 for 13 to 17, and at 18 it bursts.
                case 11: {
                    counter[id]++;
                    byte phase = counter[id];
                    if (phase < 3)
                        animFrame[id] = 0;
                    else if (phase < 7)
                        animFrame[id] = 1;
                    else if (phase < 10)
                        animFrame[id] = 2;
                    else if (phase < 13)
                        animFrame[id] = 1;
                    else if (phase >= 18) {
                        // On stage 5 the burst calls map.revealArea on a 3 by 3 grid at offsets 0,
                        // 8 and 16 from the bomb's corner.
                        if (GameCanvas.stage == 5) {
                            for (short dx = 0; dx < 17; dx += 8)
                                for (short dy = 0; dy < 17; dy += 8)
                                    GameCanvas.map.revealArea((short)(actorX[id] + dx), (short)(actorY[id] + dy));
                        }
                        short px = (short)(actorX[id] - 5);
                        short py = (short)(actorY[id] - 3);
                        removeActor(i);
                        i--;
                        // Four explosions: one at (x - 5, y - 3) and three jittered by
                        // random.nextInt() % 5, which is -4 to 4.
                        spawnActor((byte) 8, (byte) 12, (byte) 0, px, py, (byte) 0, (byte) 0);
                        spawnActor((byte) 8, (byte) 12, (byte) 0, 
                            (short)(px + random.nextInt() % 5), (short)(py + random.nextInt() % 5), (byte) 0, (byte) 0);
                        spawnActor((byte) 8, (byte) 12, (byte) 0, 
                            (short)(px + random.nextInt() % 5), (short)(py + random.nextInt() % 5), (byte) 0, (byte) 0);
                        spawnActor((byte) 8, (byte) 12, (byte) 0, 
                            (short)(px + random.nextInt() % 5), (short)(py + random.nextInt() % 5), (byte) 0, (byte) 0);
                        continue;
                    } else
                        animFrame[id] = 0;
                    byte dx = DIRECTIONS[direction[id] << 1];
                    byte dy = DIRECTIONS[(direction[id] << 1) + 1];
                    short nx = (short)(actorX[id] + dx * SPEEDS[actorType[id]]);
                    short ny = (short)(actorY[id] + dy * SPEEDS[actorType[id]]);
                    // Arc: for horizontal facings this fires on even counts, for diagonals on
                    // counts divisible by 4, and never for straight up or down; it lifts ny a
                    // pixel before count 12 and lowers it after, and setting dy to 1 makes the
                    // move count as vertical.
                    if ((dx != 0 && (counter[id] & 3) == 0) || (dy == 0 && (counter[id] & 1) == 0)) {
                        dy = 1;
                        if (counter[id] < 12)
                            ny--;
                        else
                            ny++;
                    }
                    // Leaving the screen sideways or above the top removes the bomb without a
                    // burst.
                    if (nx + GameCanvas.map.scrollX > 128 ||
                        nx + GameCanvas.map.scrollX < 0 ||
                        ny + GameCanvas.map.scrollY < 0) {
                        removeActor(i);
                        i--;
                        continue;
                    } else {
                        if (dy != 0) moved[id] = true;
                        actorX[id] = nx;
                        actorY[id] = ny;
                    }
                    break;
                }
                // Explosion: on its first update it plays track 3 and hits each other live actor
                // overlapping the square from 2 pixels before to 18 pixels after its corner, each
                // other actor trimmed by 6 pixels on its left and right.
                case 12:
                    if (counter[id] == 0) {
                        counter[id] = 1;
                        GameCanvas.sound.playTrack(3);
                        for (int j = 0; j < actorCount; j++) {
                            byte otherId = drawOrder[j];
                            if (id == otherId) continue;
                            if (!(actorX[otherId] + actorWidth[otherId] - 6 <= actorX[id] - 2) &&
                                !(actorX[otherId] + 6 >= actorX[id] + 18) &&
                                !(actorY[otherId] + actorHeight[otherId] <= actorY[id] - 2) &&
                                !(actorY[otherId] >= actorY[id] + 18))
                            {
                                // Other actors are marked destroyed; slot 0 instead loses 1 to 3
                                // health unless GameCanvas.isFlashing is set or it is already
                                // destroyed.
                                if (otherId != 0) {
                                    destroyed[otherId] = true;
                                } else if (!GameCanvas.isFlashing && !destroyed[otherId]) {
                                    GameCanvas.m_iHealth -= randomInt(3) + 1;
                                    if (GameCanvas.m_iHealth <= 0) {
                                        GameCanvas.m_iHealth = 0;
                                        destroyed[0] = true;
                                    }
                                }
                            }
                        }
                    }
                    // The frame advances every ANIM_DELAY[8] = 2 updates and the explosion is
                    // removed when it reaches MAX_FRAMES[8] = 4, eight updates after it spawned.
                    subCounter[id]++;
                    if (subCounter[id] == ANIM_DELAY[8]) {
                        subCounter[id] = 0;
                        animFrame[id]++;
                        if (animFrame[id] == MAX_FRAMES[8]) {
                            removeActor(i);
                            i--;
                            continue;
                        }
                    }
                    break;
                // Pickups: behavior 14 grants bombs and 13 grants health through triggerEvent.
                case 14:
                    triggerEvent(id, (byte) 3);
                    break;
                case 13:
                    triggerEvent(id, (byte) 2);
                    break;
                default:
                    break;
                }
                // Actors whose top has passed the screen's 176-pixel height are dropped.
                if (actorY[id] > 176) {
                    removeActor(i);
                    i--;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Tests overlap with slot 0 using this actor's rectangle trimmed 5 pixels on each side, 2 at
     * the top and 8 at the bottom, then applies type: 0 is contact damage, 1 an instant kill, 2 a
     * health pickup and any other value a bomb pickup.
     */
    void triggerEvent(int id, byte type) {
        if (actorX[id] + 5 < actorX[0] + actorWidth[0] && actorX[id] + actorWidth[id] - 5 > actorX[0] &&
            actorY[id] + 2 < actorY[0] + actorHeight[0] && actorY[id] + actorHeight[id] - 8 > actorY[0])
        {
            if (type == 0) {
                // Contact costs slot 0 two health and destroys this actor, skipped while
                // isFlashing is set or once slot 0 is destroyed.
                if (!GameCanvas.isFlashing && !destroyed[0]) {
                    destroyed[id] = true;
                    GameCanvas.m_iHealth -= 2;
                    if (GameCanvas.m_iHealth <= 0) destroyed[0] = true;
                }
            } else if (type == 1) {
                if (!GameCanvas.isFlashing && !destroyed[0])
                    destroyed[0] = true;
            } else if (type == 2) {
                GameCanvas.sound.playTrack(5);
                GameCanvas.m_iHealth += 5;
                // Health over 8 turns into an extra life while lives are under 6: health 6 plus 5
                // is 11, giving one life and 3 health; at 6 lives it is capped at 8.
                if (GameCanvas.m_iHealth > 8) {
                    if (GameCanvas.m_iLives < 6) {
                        GameCanvas.m_iLives++;
                        GameCanvas.m_iHealth -= 8;
                    } else {
                        GameCanvas.m_iHealth = 8;
                    }
                }
                destroyed[id] = true;
            } else {
                // Adds three bombs, capped at 9; either pickup is marked destroyed, so
                // updateActors removes types 9 and 10 on their next update.
                GameCanvas.sound.playTrack(5);
                GameCanvas.m_iBombs += 3;
                destroyed[id] = true;
                if (GameCanvas.m_iBombs > 9) GameCanvas.m_iBombs = 9;
            }
        }
    }

    /**
     * Moves an actor vertically to y when the new bottom row is free, recursing with moveX up to
     * depth 2. scanDirection's answer decides: 0 moves, -1 or 1 slides one pixel sideways around a
     * corner, and 2 stops.
     */
    public void moveY(int id, short y, int depth) {
        if (depth > 2) return;
        // Actors entirely off screen horizontally never move vertically.
        if (actorX[id] > 128 || actorX[id] + actorWidth[id] < 0) return;
        byte blocked = 2;
        // Upward moves may not pass the top (-3 for type 0, 0 for others) and downward ones may
        // not put the bottom at 176 or more; the scan covers the bottom row inset 4 pixels on each
        // side.
        if ((!(y < (actorType[id] == 0 ? -3 : 0)) || y > actorY[id]) &&
            (y + actorHeight[id] < 176 || y < actorY[id]) &&
            (blocked = scanDirection((short)(actorX[id] + 4), (short)(y + actorHeight[id] - 1), (short)(actorWidth[id] - 8))) == 0)
        {
            moved[id] = true;
            actorY[id] = y;
        } else if (blocked < 2) {
            // The sideways nudge probes the leading edge: 4 in from the right when moving right, 4
            // in from the left otherwise.
            moveX(id, (short)(actorX[id] + blocked), blocked > 0 ? (byte)(actorWidth[id] - 4) : (byte)4, depth + 1);
        }
    }

    /**
     * Horizontal counterpart of moveY: it probes a single point offset pixels into the actor on
     * its bottom row, and a -1 or 1 answer nudges it one pixel vertically instead.
     */
    public void moveX(int id, short x, byte offset, int depth) {
        if (depth > 2) return;
        if (x > 128 || x + actorWidth[id] < 0) return;
        byte blocked = 2;
        // Limits are screen bounds after adding scrollX; type 0 may stick out 5 pixels on either
        // side (-5 and 133), and each limit is waived for a move away from it.
        if ((x + GameCanvas.map.scrollX > (actorType[id] == 0 ? -5 : 0) || x > actorX[id]) &&
            (x + actorWidth[id] + GameCanvas.map.scrollX < (actorType[id] == 0 ? 133 : 128) || x < actorX[id]) &&
            (blocked = probeDirection((short)(x + offset), (short)(actorY[id] + actorHeight[id] - 1))) == 0)
        {
            actorX[id] = x;
        } else if (blocked < 2) {
            moveY(id, (short)(actorY[id] + blocked), depth + 1);
        }
    }

    public void animateActor(int id) {
        byte type = actorType[id];
        short px = actorX[id];
        short py = actorY[id];
        // unblocked is cleared only when the actor was animating and did not move. Behavior 6 reads
        // this to reverse.
        unblocked = true;
        // Moves horizontally, then vertically, each by SPEEDS pixels, with the corner sliding of
        // moveX and moveY.
        if (animating[id] == 1) {
            byte dx = DIRECTIONS[direction[id] << 1];
            if (dx != 0)
                moveX(id, (short)(actorX[id] + dx * SPEEDS[type]), dx > 0 ? (byte)(actorWidth[id] - 4) : (byte)4, 0);
            byte dy = DIRECTIONS[(direction[id] << 1) + 1];
            if (dy != 0)
                moveY(id, (short)(actorY[id] + DIRECTIONS[(direction[id] << 1) + 1] * SPEEDS[type]), 0);
            // Only real movement advances the walk cycle: every ANIM_DELAY updates animState steps
            // up to MAX_FRAMES - 2 and wraps to 1, so type 0 (MAX_FRAMES 4) alternates frames 1
            // and 2 and shows frame 0 when still.
            if (ANIMATED[type] && (px != actorX[id] || py != actorY[id])) {
                subCounter[id]++;
                if (subCounter[id] >= ANIM_DELAY[type]) {
                    subCounter[id] = 0;
                    animState[id]++;
                    if (animState[id] >= MAX_FRAMES[type] - 1) animState[id] = 1;
                    animFrame[id] = animState[id];
                    if (animFrame[id] == MAX_FRAMES[actorType[id]] - 1) animFrame[id] = 1;
                }
            } else {
                animFrame[id] = 0;
                animState[id] = 0;
                if (px == actorX[id] && py == actorY[id])
                    unblocked = false;
            }
        } else {
            animFrame[id] = 0;
            animState[id] = 0;
        }
    }

    /**
     * Picks one of eight directions toward slot 0 with a 10-pixel dead zone on each axis:
     * horizontal gives 2 or 6, then vertical turns 2 into 1 or 3 and 6 into 7 or 5, or sets 0 or 4
     * when there was no horizontal choice. Inside both dead zones the direction stays unchanged.
     */
    public void turnTowardPlayer(int id) {
        boolean horizMoved = false;
        if (actorX[id] > actorX[0] + 10) {
            direction[id] = 6;
            horizMoved = true;
        } else if (actorX[id] < actorX[0] - 10) {
            direction[id] = 2;
            horizMoved = true;
        }
        if (actorY[id] > actorY[0] + 10) {
            if (horizMoved) {
                if (direction[id] < 4)
                    direction[id]--;
                else
                    direction[id]++;
            } else {
                direction[id] = 0;
            }
        } else if (actorY[id] < actorY[0] - 10) {
            if (horizMoved) {
                if (direction[id] < 4)
                    direction[id]++;
                else
                    direction[id]--;
            } else {
                direction[id] = 4;
            }
        }
    }

    public void startShot(int id) {
        byte dx = DIRECTIONS[direction[id] << 1];
        byte dy = DIRECTIONS[(direction[id] << 1) + 1];
        // The shot starts 4 pixels out along the facing from the horizontal centre, 12 above the
        // bottom, and its counter holds the shooter's type so actors of that type are not hit.
        spawnActor((byte) 2, (byte) 1, (byte) 1,
            (short)(actorX[id] + (actorWidth[id] >> 1) + (dx << 2)),
            (short)(actorY[id] + actorHeight[id] - 12 + (dy << 2)),
            direction[id], actorType[id]);
        cooldown[id] = 30;
    }

    public void dropBomb(int id) {
        byte dx = DIRECTIONS[direction[id] << 1];
        byte dy = DIRECTIONS[(direction[id] << 1) + 1];
        // The bomb starts the same way, 15 above the bottom, with counter 0 as the fuse for
        // behavior 11.
        spawnActor((byte) 7, (byte) 11, (byte) 1,
            (short)(actorX[id] + (actorWidth[id] >> 1) + (dx << 2)),
            (short)(actorY[id] + actorHeight[id] - 15 + (dy << 2)),
            direction[id], (byte) 0);
        timer[id] = 60;
    }

    /**
     * Tells a shot whether the point is blocked and applies the hit: points off screen count as
     * blocked; then the first actor of type 0, 1 or 6, other than the excluded type, whose trimmed
     * rectangle holds the point takes the damage; otherwise the tile decides.
     */
    public boolean isBlocked(short x, short y, byte type) {
        if (x < 0 || x > 128 || y < 0 || y > 176) return true;
        byte count = 0;
        byte i = 0;
        while (i < actorCount) {
            count = drawOrder[i];
            if ((actorType[count] == 0 || actorType[count] == 1 || actorType[count] == 6) &&
                y > actorY[count] + 1 && y < actorY[count] + actorHeight[count] - 2 &&
                x > actorX[count] + 3 && x < actorX[count] + actorWidth[count] - 3 &&
                actorType[count] != type)
            {
                break;
            }
            i++;
        }
        if (i >= actorCount) {
            // The tile attribute is read 8 pixels lower (EXTRA_HEIGHT of type 2) while the pixel
            // collision is tested at y; attributes below 3 never block.
            if (GameCanvas.map.getTileAttr(x, (short)(y + EXTRA_HEIGHT[2])) < 3) return false;
            return GameCanvas.map.isCollision(x, y);
        }
        // A hit on a non-player actor costs 10 health. Type 1 spawns with START_HEALTH[1] = 10, so
        // one hit destroys it, while type 6 spawns with 40 and takes four hits.
        if (actorType[count] != 0) {
            health[count] -= 10;
            if (health[count] < 1) destroyed[count] = true;
            return true;
        }
        // A hit on the type-0 actor costs 2 health unless isFlashing is set or slot 0 is
        // destroyed; reaching 0 clamps health and marks it destroyed.
        if (!GameCanvas.isFlashing && !destroyed[0]) {
            GameCanvas.m_iHealth -= 2;
            if (GameCanvas.m_iHealth <= 0) {
                GameCanvas.m_iHealth = 0;
                destroyed[count] = true;
            }
        }
        return true;
    }

    /**
     * Returns 0 when the point is free, -1 or 1 when the tile 8 pixels above or below is passable
     * so the mover can step that way, and 2 when neither is. Attributes 3 and 5 block only at a
     * surface pixel, one that collides with a free pixel below, while higher attributes block on
     * any colliding pixel.
     */
    public byte probeDirection(short x, short y) {
        byte attr = GameCanvas.map.getTileAttr(x, y);
        if (attr < 3) return 0;
        if (attr == 3 || attr == 5) {
            if (GameCanvas.map.isCollision(x, y) && !GameCanvas.map.isCollision(x, (short)(y + 1))) {
                if (GameCanvas.map.getTileAttr(x, (short)(y - 8)) < 3) return -1;
                if (GameCanvas.map.getTileAttr(x, (short)(y + 8)) < 3) return 1;
                return 2;
            }
        } else if (GameCanvas.map.isCollision(x, y)) {
            if (GameCanvas.map.getTileAttr(x, (short)(y - 8)) < 3) return -1;
            if (GameCanvas.map.getTileAttr(x, (short)(y + 8)) < 3) return 1;
            return 2;
        }
        return 0;
    }

    /**
     * Gives probeDirection's answers for a span of width + 1 pixels starting at x: only tiles with
     * an attribute above 2 are checked pixel by pixel, and the escape side is judged by the tiles
     * 2 pixels beyond each end.
     */
    public byte scanDirection(short x, short y, short width) {
        int offset = 0;
        // Starts at the tile boundary at or left of x in map space: with x + scrollX = 21, pos is
        // -5, so tiles are sampled at x - 5, x + 3 and so on, skipping pixels before x.
        short pos = (short)(-((x + GameCanvas.map.scrollX) & 7));
        while (pos < width) {
            byte attr = GameCanvas.map.getTileAttr((short)(pos + x), y);
            if (attr > 2) {
                for (short i = 0; i < 8; i++) {
                    short col = (short)(pos + i);
                    if (col > width) break;
                    if (col < 0) continue;
                    if (attr == 3 || attr == 5) {
                        if (GameCanvas.map.isCollision((short)(col + x), y) &&
                            !GameCanvas.map.isCollision((short)(col + x), (short)(y + 1)))
                        {
                            if (GameCanvas.map.getTileAttr((short)(x - 2), y) < 3) return -1;
                            if (GameCanvas.map.getTileAttr((short)(x + width + 2), y) < 3) return 1;
                            return 2;
                        }
                    } else if (GameCanvas.map.isCollision((short)(col + x), y)) {
                        if (GameCanvas.map.getTileAttr((short)(x - 2), y) < 3) return -1;
                        if (GameCanvas.map.getTileAttr((short)(x + width + 2), y) < 3) return 1;
                        return 2;
                    }
                }
            }
            pos += 8;
        }
        return 0;
    }

    /**
     * Requires decorY to be sorted ascending. The binary search finds the first entry at
     * or after position, and the linear scan walks entries with the same position until x
     * matches. The match is switched to image 21.
     */
    void openDecor(int x, int position) {
        int low = 0;
        int high = decorY.length - 1;
        // low ends at the first index whose position is at or above the target, or at the last
        // index if none is; the checks below reject a wrong landing. An empty array skips the
        // search and fails both checks.
        while (low < high) {
            if (decorY[(low + high) >> 1] < position)
                low = ((low + high) >> 1) + 1;
            else
                high = (low + high) >> 1;
        }
        while (low < decorY.length && decorY[low] == position && decorX[low] != x)
            low++;
        if (low < decorY.length && decorY[low] == position && decorX[low] == x)
            decorImage[low] = 21;
    }

    /**
     * Absolute value, then remainder; a bound of zero throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Selects decorations whose position lies from scrollY - 8 to scrollY + 221 (176 screen rows
     * plus 45). firstDecor ends one past the last entry at or below the lower bound.
     */
    public void updateDecorWindow() {
        int minPos = GameCanvas.map.scrollY - 8;
        int maxPos = GameCanvas.map.scrollY + 176 + 45;
        while (lastDecor >= 0 && decorY[lastDecor] > maxPos)
            lastDecor--;
        while (firstDecor >= 0 && decorY[firstDecor] > minPos)
            firstDecor--;
        // Example: positions 10, 50, 90 with scrollY 60 give minPos 52, so firstDecor stops at
        // index 1 (50) and becomes 2. lastDecor only ever moves down.
        firstDecor++;
    }

    public void paint(Graphics g) {
        // Insertion sort of drawOrder by bottom edge (y plus the type's sprite height); it is
        // stable, so actors with equal bottoms keep their earlier order.
        for (int i = 1; i < actorCount; i++) {
            byte id = drawOrder[i];
            int bottom = actorY[id] + spriteHeights[actorType[id]];
            int j = i;
            while (j > 0) {
                byte prevId = drawOrder[j - 1];
                if (actorY[prevId] + spriteHeights[actorType[prevId]] <= bottom) break;
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = id;
        }
        int actorIdx = 0;
        int decorIdx = firstDecor;
        int scrollY = GameCanvas.map.scrollY;
        int scrollX = GameCanvas.map.scrollX;
        // Merges actors and decorations by bottom edge, drawing whichever is further up first,
        // so lower objects are painted over higher ones.
        while (decorIdx <= lastDecor && actorIdx < actorCount) {
            // Both sides are screen coordinates after subtracting scrollY; on a tie the decoration
            // is drawn first.
            if (decorY[decorIdx] - scrollY > actorY[drawOrder[actorIdx]] + spriteHeights[actorType[drawOrder[actorIdx]]]) {
                byte id = drawOrder[actorIdx];
                byte type = actorType[id];
                spriteTypes[type].setPosition(actorX[id], actorY[id]);
                // Animated types draw frame FRAME_OFFSETS[direction] + animFrame: facing right (2)
                // on walk frame 1 draws frame 7.
                if (ANIMATED[type])
                    spriteTypes[type].setFrame(FRAME_OFFSETS[direction[id]] + animFrame[id]);
                else
                    spriteTypes[type].setFrame(animFrame[id]);
                spriteTypes[type].setVisible(visible[id]);
                spriteTypes[type].applyFlags(ALIGN_OFFSETS[direction[id]]);
                spriteTypes[type].draw(g);
                actorIdx++;
            } else {
                Sprite sprite = images[decorImage[decorIdx]];
                // Decorations are placed by their top-left corner: map x minus scrollX, and bottom
                // minus image height minus scrollY.
                sprite.setPosition(decorX[decorIdx] - scrollX, decorY[decorIdx] - sprite.frameHeight - scrollY);
                sprite.draw(g);
                decorIdx++;
            }
        }
        // Whichever list is left over after the merge is drawn in order.
        while (decorIdx <= lastDecor) {
            Sprite sprite = images[decorImage[decorIdx]];
            sprite.setPosition(decorX[decorIdx] - scrollX, decorY[decorIdx] - sprite.frameHeight - scrollY);
            sprite.draw(g);
            decorIdx++;
        }
        while (actorIdx < actorCount) {
            byte id = drawOrder[actorIdx];
            byte type = actorType[id];
            spriteTypes[type].setPosition(actorX[id], actorY[id]);
            if (ANIMATED[type])
                spriteTypes[type].setFrame(FRAME_OFFSETS[direction[id]] + animFrame[id]);
            else
                spriteTypes[type].setFrame(animFrame[id]);
            spriteTypes[type].setVisible(visible[id]);
            spriteTypes[type].applyFlags(ALIGN_OFFSETS[direction[id]]);
            spriteTypes[type].draw(g);
            actorIdx++;
        }
    }
}
