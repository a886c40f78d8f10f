import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts JCom once per test JVM in MicroEmulator's headless mode, then acts as its
 * user: keys on the canvas, list selections and commands through commandAction.
 */
final class Phone
{
    static JCom midlet;
    static GameCanvas canvas;

    static synchronized void start()
    {
        if (midlet != null) return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JCom"});
        midlet = JCom.instance;
        waitFor("the canvas", () -> current() instanceof GameCanvas);
        canvas = (GameCanvas) current();
        waitFor("the resources", () -> canvas.inited);
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** What is on screen once the display's queued events (and those they queue) have run. */
    static Displayable settled()
    {
        for (int i = 0; i < 3; i++)
        {
            final boolean[] done = {false};
            Display.getDisplay(midlet).callSerially(() -> done[0] = true);
            waitFor("the display's events", () -> done[0]);
        }
        return current();
    }

    static List menu()
    {
        waitFor("a menu", () -> settled() == midlet.menuList && midlet.menuList != null);
        return midlet.menuList;
    }

    static Form form()
    {
        waitFor("a form", () -> settled() == midlet.form && midlet.form != null);
        return midlet.form;
    }

    static String entries(List list)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) s.append(i > 0 ? "|" : "").append(list.getString(i));
        return s.toString();
    }

    static String text(Form form)
    {
        StringBuilder s = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) s.append('|').append(((StringItem) form.get(i)).getText());
        return s.toString();
    }

    static void choose(int index)
    {
        List list = menu();
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    static void back(Displayable on) throws Exception
    {
        Field f = JCom.class.getDeclaredField("back");
        f.setAccessible(true);
        midlet.commandAction((Command) f.get(midlet), on);
    }

    static void tap(int key)
    {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** The colour the screen shows at (x, y) of the game's 128 x 176 picture. */
    static int pixel(int x, int y)
    {
        Image screen = Image.createImage(176, 208);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x + 2, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** # in play: the game loop stops and shows the game menu. */
    static List gameMenu()
    {
        // pressed again if a new stage cleared the key before the loop saw it
        waitFor("the game menu", () -> {
            if (canvas.running && !canvas.m_bKeyDown) canvas.keyPressed(35);
            return !canvas.running && settled() == midlet.menuList;
        });
        canvas.keyReleased(35);
        return midlet.menuList;
    }

    static void resume()
    {
        choose(0);
        waitFor("play", () -> settled() == canvas && canvas.running);
    }

    /** A new game at stage 1 from the main or game menu, left paused in the game menu. */
    static void newGame(int entry)
    {
        choose(entry);
        waitFor("stage 1", () -> canvas.playing && GameCanvas.stage == 1 && !canvas.newGamePending);
        gameMenu();
    }

    /** Removes every actor but the player (slot 0), so nothing else acts. */
    static void clear(Playfield board)
    {
        for (int i = board.actorCount - 1; i >= 0; i--)
            if (board.drawOrder[i] != 0) board.removeActor(i);
    }

    /** Actors of a type in play, with field[slot] == value where a field is given. */
    static int count(Playfield board, int type, byte[] field, int value)
    {
        int n = 0;
        for (int i = 0; i < board.actorCount; i++)
        {
            int id = board.drawOrder[i];
            if (board.actorType[id] == type && (field == null || field[id] == value)) n++;
        }
        return n;
    }

    static byte[] record() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("JCom", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** Toggles sound in Settings, goes back, and exits through the menu entry given. */
    static void exitAfterToggle(int settingsEntry, int exitEntry) throws Exception
    {
        choose(settingsEntry);
        choose(0);
        back(menu());
        boolean sound = GameCanvas.settings[0];
        Thread loop = canvas.thread;
        choose(exitEntry);
        waitFor("the MIDlet to end", () -> JCom.instance == null && !loop.isAlive());
        if ((record()[0] == 1) != sound) throw new AssertionError("sound setting not saved");
    }
}
