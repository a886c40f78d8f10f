import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In a JVM of its own: a wrong key on the title, then Exit from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest
{
    public ExitTest()
    {
        Phone.start();
    }

    @Test
    public void test1WrongTitleKeyLeavesAtOnce()
    {
        Phone.tap(52);
        Phone.waitFor("a match", () -> Phone.canvas.keySeqCnt == 1);
        Phone.tap(49);
        assertEquals(JComTest.MAIN_MENU, Phone.entries(Phone.menu()));
        assertFalse(Phone.canvas.sequenceEntered);
    }

    @Test
    public void test2ExitFromMainMenuSavesSettings() throws Exception
    {
        Phone.exitAfterToggle(2, 5);
    }
}
