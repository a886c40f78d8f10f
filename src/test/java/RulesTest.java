import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the objects of a game that JCom started and that waits in its
 * game menu (the loop is stopped there). Test level 9 (src/test/resources) holds mask 2 (the top
 * two rows and the left column) in orientations 0 to 7 at row 60, columns 0 to 7, and full masks
 * at rows 66 and 67 of column 3.
 */
public class RulesTest
{
    static GameCanvas canvas;
    static Playfield board;
    static TileMap map;

    @BeforeClass
    public static void pausedGame()
    {
        Phone.start();
        Phone.tap(49);
        Phone.newGame(0);
        canvas = Phone.canvas;
        board = canvas.board;
        map = GameCanvas.map;
    }

    /** Empties the board, then spawns the player into slot 0. */
    static void player(int x, int y)
    {
        while (board.actorCount > 0) board.removeActor(0);
        spawn(0, 0, x, y);
    }

    static int spawn(int type, int behavior, int x, int y)
    {
        board.spawnActor((byte) type, (byte) behavior, Playfield.START_HEALTH[type], (short) x, (short) y,
            (byte) 0, (byte) 0);
        int slot = 0;
        while (board.actorType[slot] != type || board.actorX[slot] != x || board.actorY[slot] != y)
            slot++;
        return slot;
    }

    /** Level 9 on the map, with one decoration below the view as the levels have. */
    static void testLevel()
    {
        decorations(600);
        map.loadLevel(9);
    }

    static void decorations(int... positions)
    {
        board.decorY = new short[positions.length];
        board.decorX = new byte[positions.length];
        board.decorImage = new byte[positions.length];
        for (int i = 0; i < positions.length; i++)
        {
            board.decorY[i] = (short) positions[i];
            board.decorX[i] = (byte) (8 * i);
            board.decorImage[i] = (byte) i;
        }
        board.lastDecor = board.firstDecor = positions.length - 1;
    }

    @Test
    public void spriteFrameOffsetsWithAndWithoutFrameMap()
    {
        Sprite player = board.spriteTypes[0], shot = board.spriteTypes[2];
        player.setFrame(3);
        player.applyFlags(8192);
        assertEquals(Playfield.FRAME_MAPS[0][3] * player.frameWidth, player.offsetX);
        player.applyFlags(0);
        player.setFrame(4);
        assertEquals(4 * player.frameWidth, player.offsetX);
        shot.applyFlags(0);
        shot.setFrame(1);
        shot.applyFlags(8192);
        shot.setFrame(0);
        assertEquals(shot.frameWidth, shot.offsetX);
        // an image that fails to load leaves nothing to draw
        Sprite missing = new Sprite("none");
        missing.setVisible(1);
        missing.draw(Image.createImage(8, 8).getGraphics());
    }

    @Test
    public void maskOrientations()
    {
        testLevel();
        // each orientation: the side of the two-pixel band, then that of the one-pixel band
        String[] bands = {"TL", "TR", "BL", "BR", "RT", "LT", "RB", "LB"};
        for (int o = 0; o < 8; o++)
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 8; x++)
                {
                    boolean expected = band(bands[o].charAt(0), 2, x, y)
                        || band(bands[o].charAt(1), 1, x, y);
                    assertEquals("orientation " + o + " at " + x + "," + y, expected,
                        map.isCollision((short) (o * 8 + x), (short) (96 + y)));
                }
    }

    static boolean band(char side, int width, int x, int y)
    {
        int d = side == 'T' ? y : side == 'B' ? 7 - y : side == 'L' ? x : 7 - x;
        return d < width;
    }

    @Test
    public void collisionWrapsAroundTheRing()
    {
        testLevel();
        // 17 rows of ticks put the ring's start at its last line; row 67 is then screen y 169
        for (int i = 0; i < 17; i++) map.tick();
        assertTrue(map.isCollision((short) 24, (short) 170));
        assertFalse(map.isCollision((short) 16, (short) 170));
        assertTrue(map.isCollision((short) 24, (short) 168));
        assertFalse(map.isCollision((short) 24, (short) 160));
    }

    @Test
    public void spawnKeepsDrawOrderByPriorityThenBottom()
    {
        player(100, 150);
        int bomb = spawn(7, 11, 10, 50), low = spawn(1, 2, 10, 100), high = spawn(1, 2, 30, 40);
        int effect = spawn(3, 4, 10, 0), level = spawn(1, 2, 50, 40);
        assertArrayEquals(
            new byte[] {(byte) effect, (byte) level, (byte) high, (byte) low, 0, (byte) bomb},
            java.util.Arrays.copyOf(board.drawOrder, board.actorCount));
    }

    @Test
    public void isBlockedRules()
    {
        testLevel();
        player(80, 40);
        int enemy = spawn(1, 2, 20, 40);
        // off the playfield
        assertTrue(board.isBlocked((short) -1, (short) 50, (byte) 0));
        assertTrue(board.isBlocked((short) 50, (short) 177, (byte) 0));
        // open ground, then the two-row block at column 3 (screen y 144 to 159)
        assertFalse(board.isBlocked((short) 60, (short) 120, (byte) 0));
        assertTrue(board.isBlocked((short) 26, (short) 150, (byte) 0));
        assertEquals(1, map.getTileCode(26, 150));
        // an enemy shot passes an enemy; the player's shot takes its 10 health
        assertFalse(board.isBlocked((short) 28, (short) 48, (byte) 1));
        assertTrue(board.isBlocked((short) 28, (short) 48, (byte) 0));
        assertTrue(board.destroyed[enemy]);
        // a hit on the player costs 2 health, none while flashing, and at 0 destroys it
        GameCanvas.isFlashing = true;
        GameCanvas.m_iHealth = 3;
        assertTrue(board.isBlocked((short) 88, (short) 48, (byte) 1));
        assertEquals(3, GameCanvas.m_iHealth);
        GameCanvas.isFlashing = false;
        board.isBlocked((short) 88, (short) 48, (byte) 1);
        assertEquals(1, GameCanvas.m_iHealth);
        assertFalse(board.destroyed[0]);
        board.isBlocked((short) 88, (short) 48, (byte) 1);
        assertEquals(0, GameCanvas.m_iHealth);
        assertTrue(board.destroyed[0]);
    }

    @Test
    public void behaviourSevenTurnsTowardThePlayerWithinTwentySixTicks()
    {
        player(100, 100);
        int enemy = spawn(1, 7, 10, 40);
        board.animating[enemy] = 0;
        GameCanvas.scrolledY = 0;
        for (int i = 0; i < 26; i++) board.updateActors();
        assertEquals(2, board.direction[enemy]);
        assertEquals(1, board.animating[enemy]);
    }

    @Test
    public void triggerEventKinds()
    {
        player(40, 100);
        GameCanvas.isFlashing = false;
        // 0: touching an enemy destroys it and costs 2 health
        GameCanvas.m_iHealth = 4;
        int enemy = spawn(1, 2, 40, 100);
        board.triggerEvent(enemy, (byte) 0);
        assertTrue(board.destroyed[enemy]);
        assertEquals(2, GameCanvas.m_iHealth);
        assertFalse(board.destroyed[0]);
        // 1: touching type 6 destroys the player, unless flashing; nothing without contact
        int big = spawn(6, 6, 30, 90);
        GameCanvas.isFlashing = true;
        board.triggerEvent(big, (byte) 1);
        assertFalse(board.destroyed[0]);
        GameCanvas.isFlashing = false;
        board.actorX[big] = 90;
        board.triggerEvent(big, (byte) 1);
        assertFalse(board.destroyed[0]);
        board.actorX[big] = 30;
        board.triggerEvent(big, (byte) 1);
        assertTrue(board.destroyed[0]);
        // 2: with six lives, health stops at 8
        GameCanvas.m_iLives = 6;
        GameCanvas.m_iHealth = 6;
        board.triggerEvent(spawn(9, 13, 43, 103), (byte) 2);
        assertEquals(6, GameCanvas.m_iLives);
        assertEquals(8, GameCanvas.m_iHealth);
    }

    @Test
    public void openDecorFindsPositionAndX()
    {
        decorations(100, 200, 200, 200, 300);
        board.openDecor(24, 200);
        board.openDecor(8, 250);
        board.openDecor(16, 300);
        board.openDecor(0, 100);
        board.openDecor(32, 300);
        assertArrayEquals(new byte[] {21, 1, 2, 21, 21}, board.decorImage);
    }

    @Test
    public void decorWindowFollowsTheScroll()
    {
        decorations(10, 100, 200, 300, 400, 500);
        int[][] scrollStartEnd = {{300, 3, 5}, {108, 2, 3}, {0, 0, 2}};
        for (int[] s : scrollStartEnd)
        {
            TileMap.scrollY = s[0];
            board.updateDecorWindow();
            assertEquals("start at " + s[0], s[1], board.firstDecor);
            assertEquals("end at " + s[0], s[2], board.lastDecor);
        }
    }

    @Test
    public void settingsRecordHoldsScoreInTwoBytes() throws Exception
    {
        JCom midlet = Phone.midlet;
        midlet.score = 456;
        GameCanvas.settings[0] = false;
        GameCanvas.settings[1] = true;
        midlet.syncSettings(false);
        assertArrayEquals(new byte[] {0, (byte) 0xC8, 1, 1}, Phone.record());
        midlet.score = 0;
        GameCanvas.settings[0] = true;
        GameCanvas.settings[1] = false;
        midlet.syncSettings(true);
        assertEquals(456, midlet.score);
        assertFalse(GameCanvas.settings[0]);
        assertTrue(GameCanvas.settings[1]);
    }
}
