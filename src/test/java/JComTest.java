/*
 * Drives JCom through MicroEmulator from start to finish. Each test acts on the shared Phone
 * session: it taps canvas keys, chooses list entries, and reads screen pixels, forms and the
 * record store, then checks the game's static and board state. JUnit runs the tests in name order,
 * and each one starts from the screen the previous one left. Most gameplay tests pause in the game
 * menu with Phone.gameMenu, set up the board and then call Phone.resume. The score of 400 stored
 * in test09 is expected again in test11 and test12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of JCom, through the MIDlet as MicroEmulator runs it. The tests share one running
 * game and follow each other; Exit comes last, since it ends the game thread for good.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JComTest
{
    /**
     * Entries are joined by "|" as Phone.entries builds them. An entry's position is the index
     * passed to Phone.choose: Settings is 2 in the main menu and 3 in the game menu, and Exit is 5
     * and 6.
     */
    static final String MAIN_MENU = "Start|High score|Settings|Help|About|Exit";
    static final String GAME_MENU = "Resume|Restart|High score|Settings|Help|About|Exit";
    /**
     * RGB values compared with Phone.pixel(60, 40), which masks off alpha. TITLE is checked on the
     * title screen; GAME_OVER and ALL_DONE are checked on the end screens in test10 and test09.
     */
    static final int TITLE = 0x1E3C8C, GAME_OVER = 0x8C1414, ALL_DONE = 0x148228;
    /** With this seed the random spawner brings an actor of behaviour 10 early in stage 1. */
    static final long SEED = 1;

    /**
     * JUnit builds a new instance for each test, but Phone.start launches the game only once, so
     * every instance points at the same canvas and board.
     */
    GameCanvas canvas;
    Playfield board;

    public JComTest()
    {
        Phone.start();
        canvas = Phone.canvas;
        board = canvas.board;
    }

    /** Puts the player at (x, y) facing up, safe from harm for a while. */
    static void place(Playfield board, int x, int y)
    {
        // Writes slot 0 directly. Direction 0 is what key 50 selects in test04. The flashing count
        // of 120 runs down each frame, and test06 uses it as a frame clock; RulesTest shows hits
        // cost nothing while it is set.
        board.actorX[0] = (short) x;
        board.actorY[0] = (short) y;
        board.direction[0] = 0;
        GameCanvas.isFlashing = true;
        GameCanvas.flashing = 120;
    }

    /** From the game menu: the map at its top and the player near it, then up to end the stage. */
    void finishStage()
    {
        // The scroll runs down from 384 at the start of a stage (see test02 and test09), so a
        // value of 1 leaves almost nothing to scroll before the stage ends.
        TileMap.scrollY = 1;
        place(board, 72, 10);
        // The stage is read before resuming so the wait sees any change. The last stage ends play
        // rather than raising the stage, which is why the wait also accepts !playing.
        int stage = GameCanvas.stage;
        Phone.resume();
        // Key 50 is the digit 2 key, moving up. It must be released afterwards, because
        // Phone.gameMenu presses # only while m_bKeyDown is false.
        canvas.keyPressed(50);
        Phone.waitFor("the stage to end", () -> GameCanvas.stage != stage || !canvas.playing);
        canvas.keyReleased(50);
    }

    @Test
    public void test01TitleSequenceOpensMainMenu()
    {
        assertEquals(TITLE, Phone.pixel(60, 40));
        assertTrue(canvas.inMainMenu);
        // MIDP key codes for the digits 4, 5, 2 and 9. Each tap presses and releases at once, so
        // the loop waits for keySeqCnt to reach 1, 2, 3, then 4 before the next key.
        int[] keys = {52, 53, 50, 57};
        for (int i = 0; i < keys.length; i++)
        {
            final int done = i + 1;
            Phone.tap(keys[i]);
            Phone.waitFor("key " + done, () -> canvas.keySeqCnt == done);
        }
        assertEquals(MAIN_MENU, Phone.entries(Phone.menu()));
        assertTrue(canvas.sequenceEntered);
    }

    @Test
    public void test02StartLoadsStageOne() throws Exception
    {
        // Must be set before Start so that the spawner draws from the seeded sequence.
        Playfield.random = new Random(SEED);
        Phone.choose(0);
        // actorCount > 1 waits until something besides the player has spawned.
        Phone.waitFor("stage 1", () -> canvas.playing && GameCanvas.stage == 1 && board.actorCount > 1);
        // The player is type 0 and appears at (50, 128); test09 checks the same y for every stage.
        assertEquals(0, board.actorType[0]);
        assertEquals(50, board.actorX[0]);
        assertEquals(128, board.actorY[0]);
        // the script's first block
        assertEquals(1, Phone.count(board, 1, board.behavior, 2));
        assertEquals(1, Phone.count(board, 1, board.behavior, 9));
        // The HUD is painted some frames after the stage loads, so these three colours are polled
        // rather than asserted.
        Phone.waitFor("the HUD: a life, a bomb, the score digit", () -> Phone.pixel(4, 3) == 0xFF2828
            && Phone.pixel(124, 166) == 0x3C3C3C && Phone.pixel(124, 3) == 0xFFFFFF);
        // Keeps the player unharmed while holding up into the stage.
        GameCanvas.isFlashing = true;
        GameCanvas.flashing = 120;
        canvas.keyPressed(50);
        Phone.waitFor("the map to scroll", () -> TileMap.scrollY < 384);
        Phone.waitFor("the script's next block", () -> Phone.count(board, 5, board.behavior, 5) > 0);
        // behaviour 10 comes only from the random spawner
        Phone.waitFor("a random actor", () -> Phone.count(board, 1, board.behavior, 10) > 0);
        canvas.keyReleased(50);
    }

    @Test
    public void test03KeyEightAddsLifeAfterSequence()
    {
        // Code 8 only adds a life because test01 entered the sequence in this same shared game.
        int lives = GameCanvas.m_iLives;
        canvas.keyPressed(8);
        Phone.waitFor("a life", () -> GameCanvas.m_iLives > lives);
        canvas.keyReleased(8);
    }

    @Test
    public void test04MovesInEightDirections()
    {
        Phone.gameMenu();
        // Game-menu entry 1 is Restart.
        Phone.newGame(1);
        // Removes every other actor so that nothing blocks or hits the player on the way.
        Phone.clear(board);
        place(board, 56, 110);
        Phone.resume();
        // Ordered so that index d is direction d, going round from up (2) through 3, 6, 9, 8, 7
        // and 4 to 1. DIRECTIONS[2d] and DIRECTIONS[2d+1] are the x and y steps, compared by sign
        // only.
        int[] keys = {50, 51, 54, 57, 56, 55, 52, 49};
        for (int dir = 0; dir < 8; dir++)
        {
            // The position at the start of each direction, so each step is measured on its own.
            final int d = dir, x = board.actorX[0], y = board.actorY[0];
            canvas.keyPressed(keys[dir]);
            Phone.waitFor("direction " + dir, () -> board.direction[0] == d
                && Integer.signum(board.actorX[0] - x) == Playfield.DIRECTIONS[d * 2]
                && Integer.signum(board.actorY[0] - y) == Playfield.DIRECTIONS[d * 2 + 1]);
            canvas.keyReleased(keys[dir]);
        }
    }

    @Test
    public void test05FiresOnlyWhenCooldownIsZero()
    {
        Phone.gameMenu();
        place(board, 56, 120);
        // A cooldown of 120 blocks firing while 5 is held; it counts down frame by frame.
        board.cooldown[0] = 120;
        Phone.resume();
        canvas.keyPressed(53);
        Phone.waitFor("frames with 5 held", () -> board.cooldown[0] < 60);
        // Still no type-2 actor once the cooldown is below 60.
        assertEquals(0, Phone.count(board, 2, board.counter, 0));
        Phone.waitFor("a shot", () -> Phone.count(board, 2, board.counter, 0) == 1);
        // When the cooldown reaches 0, a shot spawns and the cooldown is set again above 20.
        assertTrue(board.cooldown[0] > 20);
        canvas.keyReleased(53);
        Phone.waitFor("the cooldown", () -> board.cooldown[0] == 0);
        // Select fires too, once the cooldown is back at 0, making two shots in all.
        canvas.keyPressed(KeyConstants.KEY_SELECT);
        Phone.waitFor("a shot on select", () -> board.cooldown[0] > 0);
        canvas.keyReleased(KeyConstants.KEY_SELECT);
        assertEquals(2, Phone.count(board, 2, board.counter, 0));
    }

    @Test
    public void test06BombNeedsStockAndTimer()
    {
        Phone.gameMenu();
        place(board, 56, 120);
        // A bomb needs both stock and timer: with 0 bombs nothing is thrown, even while 0 is held.
        GameCanvas.m_iBombs = 0;
        board.timer[0] = 20;
        Phone.resume();
        canvas.keyPressed(48);
        Phone.waitFor("frames with 0 held", () -> GameCanvas.flashing < 100);
        assertEquals(0, Phone.count(board, 7, null, 0));
        // Stock given while 0 is still held brings a bomb without pressing again, and takes one
        // from the stock.
        GameCanvas.m_iBombs = 2;
        Phone.waitFor("a bomb", () -> Phone.count(board, 7, null, 0) == 1);
        assertEquals(1, GameCanvas.m_iBombs);
        // While 0 stays held, the second bomb waits for the timer: at a timer below 6 the stock is
        // still 1.
        Phone.waitFor("the timer to run down", () -> board.timer[0] < 6);
        assertEquals(1, GameCanvas.m_iBombs);
        Phone.waitFor("a second bomb", () -> GameCanvas.m_iBombs == 0);
        canvas.keyReleased(48);
    }

    @Test
    public void test07ShotScoresTypeOneEnemy()
    {
        Phone.gameMenu();
        Phone.clear(board);
        place(board, 56, 130);
        // With the cooldown at 0, the first frame with 5 held fires.
        board.cooldown[0] = 0;
        // The enemy stands straight above the player at the same x, so upward shots reach it.
        board.spawnActor((byte) 1, (byte) 2, Playfield.START_HEALTH[1], (short) 56, (short) 60,
            (byte) 4, (byte) 0);
        int score = GameCanvas.m_iScore;
        Phone.resume();
        canvas.keyPressed(53);
        Phone.waitFor("the enemy to fall", () -> Phone.count(board, 1, null, 0) == 0);
        canvas.keyReleased(53);
        // Only the enemy's SCORE_VALUES[1] is added to the score.
        assertEquals(score + Playfield.SCORE_VALUES[1], GameCanvas.m_iScore);
    }

    @Test
    public void test08PickupsRaiseHealthAndBombs()
    {
        Phone.gameMenu();
        Phone.clear(board);
        place(board, 56, 120);
        GameCanvas.m_iHealth = 6;
        GameCanvas.m_iLives = 3;
        GameCanvas.m_iBombs = 8;
        // Both pickups overlap the player at (56, 120), so they are collected on the first frames.
        board.spawnActor((byte) 9, (byte) 13, (byte) 0, (short) 59, (short) 123, (byte) 0, (byte) 0);
        board.spawnActor((byte) 10, (byte) 14, (byte) 0, (short) 59, (short) 123, (byte) 0, (byte) 0);
        Phone.resume();
        Phone.waitFor("the pickups",
            () -> Phone.count(board, 9, null, 0) + Phone.count(board, 10, null, 0) == 0);
        // From 6 health, 3 lives and 8 bombs, the two pickups end at 3 health, 4 lives and 9
        // bombs.
        assertEquals(4, GameCanvas.m_iLives);
        assertEquals(3, GameCanvas.m_iHealth);
        assertEquals(9, GameCanvas.m_iBombs);
    }

    @Test
    public void test09StagesLoadInTurnThenEndStoresBetterScore() throws Exception
    {
        // Play is still on stage 1 after the restart in test04, so each pass ends the current
        // stage and checks the next one: scroll back at 384, player at y 128, and at least two
        // type-1 actors.
        for (int stage = 2; stage <= 5; stage++)
        {
            final int next = stage;
            Phone.gameMenu();
            finishStage();
            Phone.waitFor("stage " + next, () -> GameCanvas.stage == next && TileMap.scrollY == 384);
            assertEquals(128, board.actorY[0]);
            assertTrue(Phone.count(board, 1, null, 0) >= 2);
        }
        Phone.gameMenu();
        GameCanvas.m_iLives = 2;
        // A score of 300 here reads 400 on the end screen, which beats the earlier best and so is
        // stored.
        GameCanvas.m_iScore = 300;
        finishStage();
        Phone.waitFor("the end screen", () -> Phone.pixel(60, 40) == ALL_DONE);
        Form form = Phone.form();
        assertEquals("High score|Score: 400\n|New high score!", Phone.text(form));
        assertEquals(400, Phone.midlet.score);
        byte[] b = Phone.record();
        // Byte 1 is the low byte and byte 2 the high byte of the score. Since 400 is 0x190, b[1]
        // is 0x90, which is negative as a Java byte, hence the & 0xFF; b[2] is 1.
        assertEquals(400, (b[1] & 0xFF) | b[2] << 8);
        // Back from the end form leads to the main menu.
        Phone.back(form);
        assertEquals(MAIN_MENU, Phone.entries(Phone.menu()));
    }

    @Test
    public void test10LastLifeLostShowsGameOverThenMenu()
    {
        Phone.newGame(0);
        Phone.clear(board);
        place(board, 56, 120);
        // Flashing is cleared so that the hit counts, and one life with one health makes it the
        // last.
        GameCanvas.isFlashing = false;
        GameCanvas.m_iLives = 1;
        GameCanvas.m_iHealth = 1;
        board.spawnActor((byte) 8, (byte) 12, (byte) 0, (short) 56, (short) 120, (byte) 0, (byte) 0);
        Phone.resume();
        Phone.waitFor("the game-over screen", () -> Phone.pixel(60, 40) == GAME_OVER);
        assertEquals(MAIN_MENU, Phone.entries(Phone.menu()));
        assertFalse(canvas.playing);
    }

    @Test
    public void test11SettingsToggleSoundAndPersist() throws Exception
    {
        // Entry 0 of Settings toggles sound; the same List object then shows the new text.
        Phone.choose(2);
        List list = Phone.menu();
        assertEquals("Sound: on", Phone.entries(list));
        Phone.choose(0);
        assertFalse(GameCanvas.settings[0]);
        assertEquals("Sound: off", Phone.entries(list));
        Phone.back(list);
        assertEquals(MAIN_MENU, Phone.entries(Phone.menu()));

        // what Exit saves, the next start loads
        Phone.midlet.syncSettings(false);
        GameCanvas.settings[0] = true;
        Phone.midlet.score = 0;
        Phone.midlet.syncSettings(true);
        assertFalse(GameCanvas.settings[0]);
        assertEquals(400, Phone.midlet.score);
        // Turns sound on again in memory only; the record still holds it off.
        GameCanvas.settings[0] = true;
    }

    @Test
    public void test12HighScoreHelpAboutForms() throws Exception
    {
        // Each expected string is the form's title, then its StringItem texts, joined by "|" as
        // Phone.text builds them. No "New high score!" appears here, since no new score is set.
        String[] expected = {"High score|Score: 400\n",
            "Help|2 4 6 8: move\n1 3 7 9: move diagonally\n5: fire\n0: throw a bomb\n#: game menu",
            "About|JCom, a vertical scrolling shooter over five stages."};
        // Main-menu entries High score, Help and About.
        int[] entries = {1, 3, 4};
        for (int i = 0; i < entries.length; i++)
        {
            Phone.choose(entries[i]);
            Form form = Phone.form();
            assertEquals(expected[i], Phone.text(form));
            Phone.back(form);
            assertEquals(MAIN_MENU, Phone.entries(Phone.menu()));
        }
    }

    @Test
    public void test13GameMenuResumeRestartAndForms() throws Exception
    {
        Phone.newGame(0);
        Phone.resume();
        List list = Phone.gameMenu();
        assertEquals(GAME_MENU, Phone.entries(list));
        // Changed in the menu; Resume must keep them and the player's position, which shows that
        // it does not reload the stage.
        GameCanvas.stage = 3;
        GameCanvas.m_iScore = 40;
        int x = board.actorX[0], y = board.actorY[0];
        Phone.resume();
        assertEquals(3, GameCanvas.stage);
        assertEquals(x, board.actorX[0]);
        assertEquals(y, board.actorY[0]);

        Phone.gameMenu();
        Phone.newGame(1);
        assertEquals(0, GameCanvas.m_iScore);

        // High score, Settings, Help and About, each back to the game menu
        for (int entry = 2; entry <= 5; entry++)
        {
            Phone.choose(entry);
            Phone.back(Phone.settled());
            assertEquals(GAME_MENU, Phone.entries(Phone.menu()));
        }
    }

    @Test
    public void test14StringsByLanguage() throws Exception
    {
        // Restored in finally because the other tests' screens read these strings.
        String[] saved = Phone.midlet.strings;
        try
        {
            String[] locales = {"de-DE", "en-GB", "fr"};
            // Both de-DE and fr load the de block, and en-GB loads the en block.
            String[] expected = {"Zurück Start", "Back", "Zurück Start"};
            for (int i = 0; i < locales.length; i++)
            {
                System.setProperty("microedition.locale", locales[i]);
                // Emptied first so that the result shows only what this load wrote.
                Phone.midlet.strings = new String[0];
                Phone.midlet.loadStrings(new DataInputStream(new ByteArrayInputStream(twoLanguages())));
                // Unfilled slots print as "null" and are dropped: the de pairs fill indices 0 and
                // 2, so "Zurück null Start" becomes "Zurück Start".
                String loaded = String.join(" ", Phone.midlet.strings).replace(" null", "");
                assertEquals(locales[i], expected[i], loaded);
            }
        }
        finally
        {
            System.clearProperty("microedition.locale");
            Phone.midlet.strings = saved;
        }
    }

    /** en then de, in the layout of sr.ini; the de block also holds index 2. */
    static byte[] twoLanguages() throws Exception
    {
        ByteArrayOutputStream en = new ByteArrayOutputStream(), de = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(en);
        // Each block has two ints, then index and UTF-string pairs; the en block has the single
        // pair (0, "Back").
        e.writeInt(1);
        e.writeInt(0);
        e.writeInt(0);
        e.writeUTF("Back");
        DataOutputStream d = new DataOutputStream(de);
        d.writeInt(2);
        d.writeInt(2);
        d.writeInt(0);
        d.writeUTF("Zurück");
        d.writeInt(2);
        d.writeUTF("Start");
        // The header is a 4-byte count plus, per language, a two-letter UTF code (2 length bytes
        // and 2 bytes) and a 4-byte offset: 4 + 8 * 2 = 20. The en block is 12 + 6 = 18 bytes, so
        // de starts at 38.
        int header = 4 + (2 + 2 + 4) * 2;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(2);
        out.writeUTF("en");
        out.writeInt(header);
        out.writeUTF("de");
        out.writeInt(header + en.size());
        // Blocks follow the header in the same order as their offsets.
        en.writeTo(all);
        de.writeTo(all);
        return all.toByteArray();
    }

    @Test
    public void test15EffectsFollowSettings()
    {
        Effects sound = GameCanvas.sound;
        Player player = Effects.p;
        // A track different from Effects.current, so that playing it really changes the track.
        int other = Effects.current == 4 ? 5 : 4;
        GameCanvas.settings[0] = false;
        // With sound off, the Player is left as it is.
        sound.playTrack(other);
        assertTrue(player == Effects.p);
        GameCanvas.settings[0] = true;
        // trackLimit plays nothing and also keeps the Player.
        sound.playTrack(Effects.trackLimit);
        assertTrue(player == Effects.p);
        sound.playTrack(other);
        assertFalse(player == Effects.p);
        // Switching track replaces the Player and closes the old one.
        assertEquals(Player.CLOSED, player.getState());

        PrintStream out = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // The vibrator calls report on standard output, so System.out is captured and then
        // restored in finally.
        System.setOut(new PrintStream(lines, true));
        try
        {
            GameCanvas.settings[1] = false;
            sound.vibrate(1, 200);
            assertFalse(lines.toString().contains("triggerVibrator"));
            GameCanvas.settings[1] = true;
            sound.vibrate(1, 200);
            assertTrue(lines.toString().contains("Vibrator.triggerVibrator 200"));
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    public void test16StageFiveBombOpensHiddenCell()
    {
        Phone.newGame(0);
        // Setting stage 4 before finishing it makes the next stage load as 5.
        GameCanvas.stage = 4;
        finishStage();
        Phone.waitFor("stage 5", () -> GameCanvas.stage == 5 && TileMap.scrollY == 384);
        Phone.gameMenu();
        Phone.clear(board);
        place(board, 50, 128);
        int entry = 0;
        while (board.decorX[entry] != 56 || board.decorY[entry] != 496) entry++;
        final int decoration = entry;
        // the crate at map column 7, row 61: screen (56, 104)
        assertEquals(4, GameCanvas.map.getTileAttr((short) 56, (short) 104));
        Phone.resume();
        canvas.keyPressed(48);
        Phone.waitFor("a bomb", () -> Phone.count(board, 7, null, 0) == 1);
        canvas.keyReleased(48);
        // Image 21 is what openDecor sets, as RulesTest shows. The crate's tile attribute drops
        // from 4 to 0 when it opens.
        Phone.waitFor("the decoration to change", () -> board.decorImage[decoration] == 21);
        assertEquals(0, GameCanvas.map.getTileAttr((short) 56, (short) 104));
    }

    @Test
    public void test17ExitFromGameMenuSavesSettings() throws Exception
    {
        Phone.gameMenu();
        // Game-menu entries Settings and Exit.
        Phone.exitAfterToggle(3, 6);
    }
}
