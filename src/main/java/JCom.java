/*
 * Runs the application: it owns the GameCanvas, loads locale-matched menu strings from the sr.ini
 * resource, and keeps the sound settings and high score in a four-byte record. startApp links the
 * canvas to the MIDlet, loads the settings and the strings, then shows the canvas and starts its
 * loop. Menus and forms are built when needed, and menuState records which one is showing so that
 * commandAction can route the next command. The canvas calls back into showMainMenu, showGameMenu,
 * showScore and syncSettings, and exit goes through the static exitApp.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class
    JCom
    extends MIDlet
    implements CommandListener
{
    /**
     * This method loads the menu strings for use in the midlet,
     * Some of the variables used exist only for reading the data from the
     * SR file.
     */
    public void loadStrings(DataInputStream p_anIS)
    {
        // The data starts with an int language count, then entries of a UTF code and an int block
        // offset, then the blocks. Each block holds an int string count, the highest index, and
        // that many pairs of int index and UTF string.
        int l=0;

        try {
            String sDefaultLang = System.getProperty("microedition.locale");
            if(sDefaultLang == null) sDefaultLang = "";



            // iOffset tracks the bytes read so far, starting with the 4-byte count.
            int iLangCount = p_anIS.readInt(); // read the number of languages
            int iOffset = 4;
            int iIndex = 0;

            String sLangCode = "ENG";
            int iBlockLen = 0;

            // Read the header to find desired language or else
            do {
                // At least one entry is always read. The search stops at the first code the device
                // locale starts with, or at the last entry, so an empty locale uses the last
                // language.
                sLangCode = p_anIS.readUTF();

                iBlockLen = p_anIS.readInt();


                // Each entry takes 4 bytes for the offset, 2 for the UTF length and one per
                // character. Two 3-character codes bring iOffset to 4+9+9=22.
                iOffset+=4 + sLangCode.length() +2 ;
                iIndex++;
            } while((iIndex < iLangCount) && !sDefaultLang.startsWith(sLangCode));

            // The block offset counts from the start of the data, so only the bytes not yet read
            // are skipped.
            p_anIS.skip(iBlockLen-iOffset);
            // Both variables are reused here: iOffset now holds the string count, and iIndex the
            // highest index the block uses.
            iOffset = p_anIS.readInt();
            iIndex = p_anIS.readInt();


            // strings grows to fit the highest index and keeps the entries loaded before.
            if(iIndex > strings.length-1)
            {
                String[] sTempStr = strings;
                strings = new String[iIndex+1];
                System.arraycopy(sTempStr,0,strings,0,sTempStr.length);
            }

            // Strings arrive as index and text pairs, so they may come in any order.
            for(int y = 0; y<iOffset; y++)
            {
                l = p_anIS.readInt();

                strings[l] = p_anIS.readUTF();
            }
        }
        catch(Exception e)
        {
        }
    }

    public
    void startApp()
    {
        // Only the first call sets anything up; a later resume finds instance set and changes
        // nothing.
        if(instance == null)
        {
            instance = this;
            canvas.midlet = this;
            System.gc();

            // Settings load before the canvas thread starts, so the first playTrack already sees
            // the stored music setting.
            syncSettings(true);

            DataInputStream od = new DataInputStream(this.getClass().getResourceAsStream("sr.ini"));
            loadStrings(od);
            try { od.close(); } catch(Exception e) { }

            // Back Button
            back = new Command(strings[0], Command.BACK, 1);

            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
    }


        static JCom instance;
        /**
         * Created with the MIDlet, so the GameCanvas constructor, with its splash screen and
         * prefetched music, runs before startApp.
         */
        private GameCanvas canvas = new GameCanvas();

        List menuList = null;
        Form form = null;
        /**
         * Start sets 10, which no case below handles, so commands are ignored until another menu
         * is shown.
         */
        byte menuState; // 1 >> main menu, 3 >> sound options list
                        // 4 >> info form
                        // 5 >> in-game menu
        int selectedIndex;
        /**
         * inMainMenu decides whether Back returns to the main or the in-game menu; newHighScore is
         * set by the canvas and cleared by showScore.
         */
        boolean inMainMenu = true,
                newHighScore = false;
        /**
         * The high score, saved as two bytes by syncSettings.
         */
        int score = 0;
        String strings[] = {};
        /**
         * Static so that the canvas loop can see it; once set, the loop ends and commandAction
         * ignores every command.
         */
        static boolean bExiting = false;
        boolean restarting=false;
        private Command back;


        public
        void
        commandAction(Command comm, Displayable dis)
        {
            if (bExiting) return;

            switch(menuState)
            {
                case 1: { // Command Actions for Main Menu
                                    // The indexes follow the order of items in showMainMenu.
                                    selectedIndex = menuList.getSelectedIndex();
                                    switch(selectedIndex)
                                    {
                                        case 0: // Start
                                        {
                                            menuList = null;
                                            // newGamePending makes updateState start a new game on
                                            // the next pass. stageCleared is cleared because a
                                            // finished game leaves it set, and the "n" screen
                                            // stays up until the first frame.
                                            menuState = 10;
                                            // newGamePending makes updateState call newGame on the
                                            // next tick.
                                            canvas.newGamePending = true;
                                            canvas.inMainMenu=false;
                                            canvas.playing=false;
                                            canvas.stageCleared = false;
                                            Display.getDisplay(this).setCurrent(canvas);
                                            canvas.showScreen("n");
                                            canvas.startLoop();
                                            System.gc();
                                            break;
                                        }

                                        case 1: // View High Score
                                        {
                                            this.menuList = null;
                                            showScore();
                                            break;
                                        }

                                        case 2: // Settings
                                        {
                                            this.menuList = null;
                                            showSoundOptions();
                                            break;
                                        }

                                        case 3: // help
                                        {
                                            menuList=null;
                                            showHelp();
                                            break;
                                        }
                                        case 4: // about
                                        {
                                            menuList=null;
                                            showAbout();
                                            break;
                                        }
                                        case 5: { // Exit button close midlet
                                            bExiting = true;
                                            syncSettings(false);
                                            menuList=null;
                                            canvas.running = false;
                                            Display.getDisplay(this).setCurrent(null);
                                            exitApp();
                                            break;
                                        }
                                    }
                                    break;
                        }
                // The list holds a single item, which flips the music setting and relabels it with
                // string 16 for on or 17 for off; the change is saved only on exit or when a high
                // score is stored.
                case 3: { // Command Actions for Sound Options Menu
                                    if (comm == back) // back button pressed show previous menu
                                    {
                                        this.menuList = null;
                                        if(inMainMenu) showMainMenu();
                                        else showGameMenu();
                                    }
                                    else
                                    {
                                        selectedIndex = menuList.getSelectedIndex();
                                        switch(selectedIndex)
                                        {
                                            case 0:
                                            {
                                                canvas.settings[0] = !canvas.settings[0];
                                                menuList.set(0, strings[canvas.settings[0] ? 16 : 17], null);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                // Help, About and Score use this case, and any command on those forms returns to
                // the menu they came from.
                case 4: {
                                    this.form = null;
                                    if (inMainMenu) showMainMenu();
                                    else showGameMenu();

                                    break;
                                }
                case 5: {
                        // The indexes follow showGameMenu, which has Resume and Restart ahead of
                        // the main-menu items.
                        selectedIndex = menuList.getSelectedIndex();
                        switch(selectedIndex)
                        {
                                        case 0: // Resume
                                        {
                                            menuList=null;
                                            canvas.m_bKeyDown=false;
                                            Display.getDisplay(this).setCurrent(canvas);
                                            canvas.gameOver = false;
                                            canvas.startLoop();
                                            System.gc();
                                            break;
                                        }

                                        case 1: //restart level
                                        {
                                            // restarting blocks a second restart while one is
                                            // running. newGamePending makes the loop call newGame,
                                            // so play starts again from stage 1 with lives, bombs
                                            // and score reset.
                                            if(restarting)break;
                                            restarting=true;
                                            Display.getDisplay(this).setCurrent(canvas);
                                            canvas.newGamePending=true;
                                            canvas.playing=false;
                                            canvas.stageCleared = false;
                                            canvas.board.unloadImages();
                                            canvas.showScreen("n");
                                            canvas.startLoop();
                                            System.gc();
                                            restarting=false;
                                            break;
                                        }
                                        case 2: // View High Score
                                        {
                                            menuList=null;
                                            showScore();
                                            break;
                                        }

                                        case 3: // sound options
                                        {
                                            menuList=null;
                                            showSoundOptions();
                                            break;
                                        }

                                        case 4: // help
                                        {
                                            menuList=null;
                                            showHelp();
                                            break;
                                        }

                                        case 5: // about
                                        {
                                            menuList=null;
                                            showAbout();
                                            break;
                                        }

                                        case 6: // Exit button close midlet
                                        {
                                            // bExiting is set first, so the canvas loop and later
                                            // commands stop; the settings and high score are saved
                                            // before the MIDlet is destroyed.
                                            bExiting = true;
                                            syncSettings(false);
                                            menuList=null;
                                            canvas.running = false;
                                            Display.getDisplay(this).setCurrent(null);
                                            exitApp();
                                            break;
                                        }
                        }
                    } // End case 5
             } // End Switch
         } // End commandAction


        public void showMainMenu()
        {
            // Strings 2 to 7 give the six items in the order case 1 of commandAction expects, and
            // string 1 is the title.
            inMainMenu = true;
            System.gc();
            menuList = new List(strings[1],List.IMPLICIT);

            menuList.append(strings[2], null);
            menuList.append(strings[3], null);
            menuList.append(strings[4], null);
            menuList.append(strings[5], null);
            menuList.append(strings[6], null);
            menuList.append(strings[7], null);
            menuList.setCommandListener(this);

            menuState = 1;
            Display.getDisplay(this).setCurrent(menuList);
        }

        public void showGameMenu()
        {
            // Strings 8 and 9 come first, then strings 3 to 7, seven items in the order case 5
            // expects; inMainMenu false makes Back return here.
            inMainMenu = false;
            
            System.gc();
            menuList = new List(strings[1],List.IMPLICIT);

            menuList.append(strings[8], null);
            menuList.append(strings[9], null);
            menuList.append(strings[3], null);
            menuList.append(strings[4], null);
            menuList.append(strings[5], null);
            menuList.append(strings[6], null);
            menuList.append(strings[7], null);

            menuState = 5;
            Display.getDisplay(this).setCurrent(menuList);
            menuList.setCommandListener(this);
        }

        public void showSoundOptions()
        {
            System.gc();
            menuList = new List(strings[15],List.IMPLICIT);

            // The label shows the current music state: string 16 when on, 17 when off.
            menuList.append(strings[canvas.settings[0] ? 16 : 17], null);

            menuList.addCommand(back);
            menuList.setCommandListener(this);

            menuState = 3;
            Display.getDisplay(this).setCurrent(menuList);
        }

        public void showHelp()
        {
            System.gc();
            // Help, About and Score all set menuState 4, and each adds only the back command.
            form = new Form(strings[10]);

            form.append(strings[11]);

            form.addCommand(back);

            form.setCommandListener(this);

            menuState = 4;
            Display.getDisplay(this).setCurrent(form);
        }

        public void showAbout()
        {
            System.gc();
            form = new Form(strings[6]);

            form.append(strings[12]);

            form.addCommand(back);

            form.setCommandListener(this);
            menuState = 4;

            Display.getDisplay(this).setCurrent(form);
        }

        public void showScore()
        {
            System.gc();
            form = new Form(strings[3]);

            // String 13 is followed by the stored high score.
            form.append(strings[13]+score+"\n");

            // newHighScore is set by the canvas when a new high score is reached. It is cleared
            // after one showing, so later views show only the score.
            if(newHighScore)
            {
                form.append(strings[14]);
            }

            newHighScore = false;

            form.addCommand(back);

            form.setCommandListener(this);
            menuState = 4;

            Display.getDisplay(this).setCurrent(form);
        }

        public void pauseApp()
        {
            // Pausing does not stop the canvas thread or the music.
            notifyPaused();
        }

        public void destroyApp(boolean unconditional)
        {
            canvas = null;
        }

        public static
        void  exitApp()
        {
            // Relies on instance having been set by startApp; it is cleared afterwards.
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        }


        /**
         * Loads or saves the sound and vibration settings and the high score
         * in the record store.
         */
        public void syncSettings(boolean loading)
        {
            // Record layout: byte 0 is music, bytes 1 and 2 are the score's low and high bytes,
            // byte 3 is vibration. A score of 300 is stored as 44 and 1, and loading gives (44 &
            // 0xFF) | (1 << 8) = 300.
            byte b[] = new byte[4];

            RecordStore rs = null;
            if(loading)
            {
                try
                {
                    // Opening without create throws when no store exists yet, which sends control
                    // to the defaults below.
                    rs = RecordStore.openRecordStore("JCom", false);
                    b = rs.getRecord(1);
                    canvas.settings[0] = (b[0]==1);
                    canvas.settings[1] = (b[3]==1);
                    score = (b[1] & 0x00FF) | (b[2]<<8);
                }

                catch (Exception x)
                {
                    try
                    {
                        // no stored record yet: create one with default settings
                        rs = RecordStore.openRecordStore("JCom", true);
                        // Music and vibration both start on and the stored score starts at 0; the
                        // first record added to a new store gets id 1, which saving overwrites.
                        canvas.settings[0] = canvas.settings[1] = true;
                        b[0] = 1;
                        b[3] = canvas.settings[1] ? (byte)1 : (byte)0;
                        b[2] = 0;
                        b[1] = 0;
                        rs.addRecord(b, 0, 4);
                    }

                    catch (Exception x2) {
                    }

                }
            }

            else
            {
                b[0] = canvas.settings[0] ? (byte)1 : (byte)0;
                b[1] = (byte)(score & 0x00FF);
                b[2] = (byte)(score>>8);
                b[3] = canvas.settings[1] ? (byte)1 : (byte)0;
                try
                {
                    rs = RecordStore.openRecordStore("JCom", true);
                    rs.setRecord(1, b, 0, 4);
                }

                catch (Exception x) {
                }

            }

            // Closes whichever store was opened; if opening failed, rs is null and the exception
            // is caught here.
            try
            {
                rs.closeRecordStore();
            }

            catch (Exception x) {}

            rs = null;
            b=null;

            System.gc();
        }
}
