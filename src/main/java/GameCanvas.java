/*
 * Runs the game on one thread: run loops about every 80 ms and reads the key flags that keyPressed
 * and keyReleased set. During play it moves the player through board and map, then calls render to
 * draw into backBuffer, which paint copies to the screen. While playing is false, updateState
 * takes over: it loads resources with a growing loading bar, reads the title key sequence, starts
 * a pending new game and fades back to the menus after game over or the last stage. JCom sets
 * running, playing, inMainMenu and newGamePending, and the canvas calls back into JCom to show
 * menus and scores. Many counters are static and shared with Effects and JCom.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn into the off-screen backBuffer and copied to the screen in paint. A single
 * thread runs the loop at about 80 ms per frame.
 */
public class
    GameCanvas
    extends Canvas
    implements Runnable
{
    /**
     * True while render or showScreen writes to backBuffer. paint skips while it is set, so
     * half-drawn frames are not shown.
     */
    private boolean sBusy;

    private String sScreen = "none";


    /**
     * Index 0 turns music on and index 1 turns vibration on; JCom loads and saves both through the
     * record store.
     */
    static boolean[] settings = {true, true};

    static int
        stage; // is used to store the current stage


    /**
     * Set when the player passes the top of the map; run then loads the next stage, or after stage
     * 5 ends the game and lets updateState show the end screen.
     */
    static boolean stageCleared = false;
    /**
     * While false, run does no updating or drawing; hideNotify and the pause keys clear it and
     * startLoop sets it.
     */
    boolean running;
    public boolean inited; // signifies if the game has been completely loaded or not
    boolean
             newGamePending,// set by Start and Restart, so the next tick begins a new game
             m_bKeyDown,
            m_bKeyUp;

    boolean gameStarted = false;
    /**
     * Holds the last pressed key code, which release does not clear, so every check on it also
     * looks at m_bKeyDown or m_bKeyUp.
     */
    int m_iLastkey;
    // How far the map scrolled this frame; every actor is shifted by as much.
    static int scrolledY, scrolledX;

    /**
     * Set by JCom.startApp, and needed before the loop reaches any menu or score call.
     */
    JCom midlet = null;
    static TileMap map;

    Playfield board = null;
    Sprite lives = null,
        primaryDigit = null;

    /**
     * m_iHealth counts down within one life; render draws the life icon frame 8-m_iHealth, so
     * health 8 shows frame 0.
     */
    static byte     m_iLives        = 3,
                    m_iBombs        = 3,
                    m_iHealth       = 3;
    /**
     * The shown score climbs by one per frame toward m_iScore, so a gain counts up on screen; both
     * are shorts, so 32767 is the largest value they hold.
     */
    static short    m_iDisplayScore = 0,
                    m_iScore        = 0;
    /**
     * While set, run counts m_iBonusCntr down from BONUS_TIME, hides the player and keeps health
     * full; at zero the game ends if no lives remain, otherwise play resumes.
     */
    static boolean  isBonusTime;
    static byte     m_iBonusCntr;
    static final byte BONUS_TIME    = 20;
    /**
     * flashing counts the frames left in the blink that starts each stage; 40 frames at 80 ms come
     * to about 3.2 seconds.
     */
    static boolean  isFlashing;
    static byte     flashing;
    boolean playing;
    boolean gameOver = false;
    int m_iAnimFrame = 10, // Used for screen faders
        m_iDelay; // Used for delays in blocking ui events

    /**
     * flash moves by flashStep, which changes sign once flash leaves 1..12, and the player is
     * hidden while flash is below 7. Starting at 12 with step 10, the values run 22, 12, 2, -8, 2,
     * 12, 22.
     */
    static byte
        flash;
    byte flashStep = 10;

    /**
     * True until Start or the end of the title sequence clears it; while it is true, updateState
     * runs the title branch.
     */
    boolean inMainMenu;

    static         final int PLAYER_SPEED = 5;

    private byte []m_iBufferRGB = new byte[]{0,0};
    
    short barWidth;

    /**
     * The title-screen key sequence 4, 5, 2, 9; entering it sets sequenceEntered, which lets key
     * code 8 add lives during play.
     */
    final static int seq[] = {KEY_NUM4, KEY_NUM5, KEY_NUM2, KEY_NUM9};

    // set once seq has been entered on the title screen
    boolean sequenceEntered = false;
    /**
     * Counts the correct keys entered so far; it is set to seq.length on any wrong key, which also
     * ends the title screen.
     */
    int keySeqCnt = 0;

    /**
     * The Graphics of backBuffer; every draw call in render and showScreen goes through it.
     */
    private Graphics Context;

    /**
     * The 128x176 off-screen frame; paint only copies it to the screen.
     */
    private final  Image backBuffer = Image.createImage(KeyConstants.DISPLAY_WIDTH, KeyConstants.DISPLAY_HEIGHT);

    /**
     * Static so that JCom and run share one Effects and one music player.
     */
    static Effects sound;

    Thread thread;

    /**
     * The constructor draws the "n" screen into backBuffer and creates Effects, which prefetches
     * track 0 before run plays it.
     */
    public GameCanvas()
    {
        m_bKeyDown = false;
        playing = false;
        inited = false;
        inMainMenu = true;
        Context = backBuffer.getGraphics();
        sound = new Effects();
        setFullScreenMode(true);
        
        showScreen("n");
        
    }

    /**
     * Loads the game resources while advancing the loading bar
     */
    public
    void
        initGame()
    {
        // The bar starts empty. The advanceLoading steps below add up to 9, and each one renders
        // at once, so the bar fills in 9 pixels of its 13-pixel frame.
        this.resetBarWidth();
        this.repaint();

        advanceLoading(1);

        map = new TileMap();
        advanceLoading(2);
        advanceLoading(1);

        // Runs the collector after the map is loaded and before the playfield and sprites are
        // built.
        Runtime.getRuntime().gc();
        advanceLoading(1);

        board = new Playfield(this);
        advanceLoading(1);
        lives = new Sprite("m", null, 8);
        advanceLoading(1);
        primaryDigit = new Sprite("g", null, 10);
        advanceLoading(1);
        Runtime.getRuntime().gc();
        advanceLoading(1);
    }
    
    public
    void
        nextLevel()
    {
        // stage is raised before loading, so newGame's stage 0 makes the first level stage 1.
        // Health refills to 8, and the player blinks for 40 frames with flash starting at 12.
        stage++;
        m_iHealth = 8;

        map.clearHook();

        board.loadLevel(stage);
        stageCleared = false;
        isFlashing = true;
        flashing = 40;
        flash = 12;
        map.loadLevel(stage);
        m_bKeyDown=false;
    }

    public
    void
        newGame()
    {
          // One frame is rendered before the stats are reset; health is not reset here because
          // nextLevel refills it.
          this.gameStarted=true;
          render();
          // reset player stats
          stage=0;
          m_iBombs=3;
          System.gc();
          isBonusTime=false;m_iBonusCntr=BONUS_TIME;
          stageCleared = false;m_iDisplayScore = 0;
          m_iScore = 0;
          m_iLives=3;
          nextLevel();
    }


    public
    void
        startLoop()
    {
            // Only one thread is ever created, since thread is never cleared; later calls only set
            // running, so the same loop resumes.
            running=true;

            m_bKeyDown=false;

        if(thread==null)
        {
            thread=new Thread(this);
            thread.start();
        }
    }

    protected void hideNotify()
    {
        // Hiding the canvas during play pauses the loop and shows the in-game menu, whose Resume
        // calls startLoop again.
        if(playing)
        {
            running=false;

            midlet.showGameMenu();

        }
    }

    protected void showNotify()
    {

    }
    /**
     * Runs once per loop pass while playing is false. run skips its frame sleep in that case, so
     * m_iDelay and the fade count loop passes, not 80 ms frames.
     */
    public void updateState()
    {
        if(inited && !inMainMenu)
        {
            if(this.gameOver || stageCleared)
            {
                // run sets 128 at game over or after the last stage. The end screen ("q" for game
                // over, "o" otherwise) is drawn and held for a second, then the frame moves to
                // 127, which waits up to 2000 passes or a key, and then to 126.
                if(m_iAnimFrame == 128)
                {
                    board.unloadImages();
                    if(this.gameOver)
                    {
                        this.showScreen("q");
                        render();
                    }
                    else
                    {
                        this.showScreen("o");
                        render();
                    }
                    try
                    {
                    Thread.sleep( 1000 );
                    }
                    catch( Exception x )
                    {
                    }

                    m_iDelay = 2000;
                    m_iAnimFrame = 127;
                }

                // From 126 the fade drops by 3 per pass and reaches 0 after 42 passes; a held key
                // jumps it to 3, so it ends on the next pass.
                if(m_iAnimFrame < 127)
                {
                    m_iAnimFrame-=3;
                    if(m_bKeyDown)
                    {
                        m_iAnimFrame = 3;
                    }
                }
                
                else
                {
                    m_iDelay--;
                    if(m_bKeyDown || m_iDelay <= 0)
                    {
                        m_bKeyDown = false;
                        m_iAnimFrame = 126;
                    }
                }
               

                // At the end of the fade, a score above JCom's stored high score is saved to the
                // record store and shown with the new-high-score notice; otherwise the main menu
                // opens. stageCleared stays set until Start or Restart clears it.
                if(m_iAnimFrame <= 0)
                {
                    gameOver=false;
                    running = false;
                    if(m_iScore > midlet.score)
                    {
                        midlet.newHighScore = true;
                        midlet.score = m_iScore;

                        midlet.inMainMenu = true;
                        midlet.syncSettings(false);
                        midlet.showScore();
                    }

                    else
                    {
                        running=false;
                        midlet.showMainMenu();
                    }
                }
                
                return;
            }

            // playing is set only after newGame returns, so run takes the play branch from the
            // next pass on.
            if(newGamePending)
            {
               newGame();
               playing = true;
               newGamePending=false;
                return;
            }
        }

        else
        {
            // Resources load on the first pass of the loop, while render still draws the loading
            // bar because playing and inited are false.
            if (!inited)
            {
                this.initGame();
                inited = true;
            }

            if(m_bKeyUp)
            {
                // A correct key moves keySeqCnt on and consumes the release; any wrong key jumps
                // keySeqCnt to seq.length. So 4, 5, 2, 9 sets sequenceEntered, while 4 then 6
                // leaves the title after the 6 without it.
                if(m_iLastkey == seq[keySeqCnt])
                {
                    m_bKeyUp = false;

                    keySeqCnt++;
                    if(keySeqCnt == seq.length)
                    {
                        sequenceEntered=true;

                    }
                }
                else
                {
                    keySeqCnt = seq.length;
                }

               // Either way, reaching seq.length stops the music and the loop and opens the main
               // menu.
               if(keySeqCnt == seq.length)
                {
                    inMainMenu=false;
                    running = false;
                    Effects.stopMusic();
                    midlet.showMainMenu();
                }
            }
        }

        render();
        Thread.yield();
    }
    /**
     * Run method
     * @see java.lang.Runnable#run()
     */

    public void run()
    {
        // Before loading, the splash already in backBuffer is shown and the title music starts.
        if(!inited)
        {
            this.render();
            sound.playTrack(0);
        }

        while(true)
        {
            long curr=System.currentTimeMillis();
            try
            {
                // JCom sets this flag on exit, and it is the only way out of the loop.
                if(JCom.bExiting)
                {
                    return;
                }

                // A paused loop yields and checks again without sleeping, until startLoop sets
                // running.
                if( !running )
                {
                    Thread.yield();
                    continue;
                }

                // Loading, menus, new games and fades go through updateState; continue skips the
                // frame timing below.
                if(!playing)
                {
                    updateState();
                    continue;
                }
                // flashing is set to 0 right before the test, so the test holds. After stage 5,
                // each remaining life adds 50 points, so 3 lives give 150; otherwise the next
                // stage loads at once.
                if(stageCleared)
                {
                flashing=0;
                if(flashing <= 0)
                {
                    if(stage == 5)
                    {
                        playing=false;
                        m_iAnimFrame = 128;
                        m_iScore += 50*m_iLives;
                        continue;
                    }
                    this.nextLevel();
                }
                }

                // Each bonus frame hides the player, stops scrolling, refills health while lives
                // remain and counts the shown score up. BONUS_TIME of 20 frames lasts about 1.6
                // seconds.
                if(isBonusTime)
                {
                     m_iBonusCntr--;

                     isFlashing = true;
                     flashing = 40;

                     board.visible[0] = 0;

                     this.scrolledX = 0;
                     this.scrolledY = 0;
                     if(m_iLives > 0)
                        m_iHealth = 8;
                     if(m_iDisplayScore < m_iScore)m_iDisplayScore++;

                     // When the counter runs out with no lives left, the game-over track plays and
                     // updateState takes over at fade frame 128; otherwise the counter is reloaded
                     // and the player shown again.
                     if(m_iBonusCntr == 0)
                     {
                         if(m_iLives <= 0)
                         {
                             this.gameOver=true;
                             sound.playTrack(1);
                             playing=false;
                             m_iAnimFrame = 128;
                             continue;
                         }
                         else
                         {
                             isBonusTime = false;
                             m_iBonusCntr = BONUS_TIME;
                             board.visible[0] = 1;
                         }
                     }

                }

                else
                {
                    // When the blink ends, flash is set to 10, flashing to 40 and the player is
                    // left visible, so the next stage start blinks again from these values.
                    if(isFlashing)
                    {
                        flash+=flashStep;
                        if(flash>12 || flash<1)flashStep*=-1;
                        if(flash < 7)
                        {
                            board.visible[0] = 0;
                        }
                        else board.visible[0] = 1;

                        flashing--;

                        if(flashing == 0)
                        {
                            isFlashing = false;
                            flash = 10;
                            board.visible[0] = 1;
                            flashing = 40;
                        }
                    }

                    // The scroll amounts and the player's moving flag are cleared at the start of
                    // each frame, so they carry only this frame's values.
                    this.scrolledY = 0;
                    this.scrolledX = 0;
                    this.board.animating[0] = 0;
                    

                    if(m_iDisplayScore < m_iScore)
                    {
                        m_iDisplayScore++;
                    }

                    // Only the most recent key counts, and while it is held its action repeats
                    // every frame until release.
                    if(m_bKeyDown)
                    {
                        // Key code 8 adds one life for every frame it is held, but only after the
                        // title sequence was entered.
                        if(this.m_iLastkey == 8 && this.sequenceEntered)
                        {
                            this.m_iLives++;
                        }

                        // Either soft key or the pound key pauses the loop and opens the in-game
                        // menu.
                        if((m_iLastkey == KeyConstants.KEY_SOFT_LEFT) || (m_iLastkey == KeyConstants.KEY_SOFT_RIGHT)
                            || (m_iLastkey == KEY_POUND))
                        {
                            running=false;
                            midlet.showGameMenu();
                            continue;
                        }
                        // Direction codes run clockwise from 0 for up: 1 up-right, 2 right, 3
                        // down-right, 4 down, 5 down-left, 6 left, 7 up-left. Each keypad digit
                        // and each alternative arrow key maps onto one of them.
                        if(this.m_iLastkey == KEY_NUM1) //UP-LEFT
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 7;
                        }
                        if(this.m_iLastkey == KEY_NUM2 || m_iLastkey == KeyConstants.KEY_UP_ALT)
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 0;

                        }
                        if(this.m_iLastkey == KEY_NUM3)
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 1;
                        }
                       if(this.m_iLastkey == KEY_NUM7)
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 5;
                        }
                        if(m_iLastkey == KEY_NUM8 || m_iLastkey == KeyConstants.KEY_DOWN_ALT)
                        {
                          this.board.animating[0] = 1;
                          board.direction[0] = 4;
                        }
                        if(m_iLastkey == KEY_NUM9) //down right
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 3;
                        }
                        if(m_iLastkey == KEY_NUM4 || m_iLastkey == KeyConstants.KEY_LEFT_ALT)
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 6;
                        }
                        if(m_iLastkey == KEY_NUM6 || m_iLastkey == KeyConstants.KEY_RIGHT_ALT)
                        {
                            this.board.animating[0] = 1;
                            board.direction[0] = 2;
                        }

                        // Firing needs board.cooldown[0] at 0. A bomb also needs timer[0] at 0 and
                        // a bomb in stock.
                        if((m_iLastkey == KEY_NUM5 || m_iLastkey == KeyConstants.KEY_SELECT) && board.cooldown[0] == 0)
                        {
                             board.startShot(0);

                            sound.playTrack(4);
                        }
                        // A bomb is taken from stock only when it is dropped, and render draws one
                        // icon for each bomb left.
                        if(m_iLastkey == KEY_NUM0 && this.board.timer[0] == 0 && m_iBombs>0)
                        {
                            board.dropBomb(0);
                            m_iBombs--;
                        }
                    }
                    // Above y 70 the map scrolls two steps per frame, and while scrollY is above 23
                    // the spawner advances. Below y 4 the level ends through stageCleared.
                    if(board.actorY[0]<70 )
                    {
                        map.tick();
                        map.tick();
                        if(map.scrollY>23)
                        {
                        board.updateSpawner();
                        }

                        if(board.actorY[0]< 4 )
                        {
                            stageCleared = true;
                            sound.playTrack(2);
                        }
                        
                    }

                    // The map scrolls sideways while the player is left of x 57 or right of x 73,
                    // around the middle of the 128-pixel view.
                    if(board.actorX[0]< 57)
                    {
                        map.scrollLeft();
                    }

                    if(board.actorX[0]> 73)
                    {
                        map.scrollRight();
                    }
                }

                // Actors update after all input and scrolling, on bonus frames as well.
                board.updateActors();
            }catch(Exception e){}

            try
            {
                render();
            }catch(Exception e){}

            try
            {
                // Frames aim at 80 ms: a frame that took 50 ms sleeps 30 ms, and one that took 80
                // ms or more still sleeps 30 ms.
                long tick=80-( System.currentTimeMillis() - curr );
                if(tick>0)
                {
                    Thread.sleep(tick);
                }
                else
                {
                    Thread.sleep(30);
                }
            }
            catch( InterruptedException x )
            {
            }

            Thread.yield();
        }
    }
    /**
     * Renders all drawables and moveables to the back buffer
     */
    private
    synchronized
    void
        render()
    {
        // While showScreen or another render holds sBusy, the call does nothing; while it is set,
        // paint does not copy backBuffer either.
        if(sBusy)
        {
            return;
        }
        else
        {
            sBusy = true;
        }

        // Outside play, only the loading bar is drawn over the image showScreen left, and only
        // before loading finishes.
        if(!playing)
        {
            if(!inited)
            {
                // loading bar
                int l = 13;
                Context.setColor(0);
                Context.drawRect(108, 156, l + 4, 6);
                Context.setColor(0xFFFFFFFF);
                Context.fillRect(109, 157, l + 2, 4);
                Context.setColor(255);
                Context.fillRect(110, 158, barWidth, 2);
            }

           sBusy = false;
            this.repaint();
            this.serviceRepaints();

            return;
        }

        map.paintScreen(Context);

        board.paint(Context);

        // Bomb icons are drawn right to left, 6 pixels apart; 3 bombs go at x 122, 116 and 110.
        Sprite bombIcon = board.spriteTypes[7];
        bombIcon.applyFlags(0);
        bombIcon.setFrame(2);
        for(int i = 1; i<=m_iBombs; i++) { bombIcon.setPosition(128-(i*6), 164); bombIcon.draw(Context); }


        //------------------------------------------------------------------------------------

        lives.setFrame(0);

        // Full lives are drawn 9 pixels apart from x 2, and the current life shows its health
        // frame. With 3 lives and health 6, icons go at x 2 and 11, and frame 2 goes at x 20.
        for( int i = 0 ; i < m_iLives - 1 ; i++)
        {
            lives.setPosition( 2+ i*9,1);
            lives.draw(Context);
        }
        if(m_iHealth > 0)
        {
            lives.setPosition( 2+ (m_iLives - 1)*9,1);
            lives.setFrame(8-m_iHealth);
            lives.draw(Context);
        }
        
        // Digits are drawn from the right, lowest first, each 6 pixels left of the one before; 305
        // puts 5 at x 122, 0 at 116 and 3 at 110. The do-while draws a single 0 for a zero score.
        int x = m_iDisplayScore, pos = 128;
        
        do
        {
            this.primaryDigit.setFrame(x%10);
            this.primaryDigit.setPosition(pos-=6, 0);
            this.primaryDigit.draw(Context);
             x/=10;
        } while(x != 0);


        // sBusy is cleared before repaint so paint can copy the finished frame, and
        // serviceRepaints waits for that paint.
        sBusy = false;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Paint method
     * @see Canvas#paint(Graphics)
     */
    public void paint(Graphics graphics)
    {
        if(sBusy)
        {
            return;
        }
        
        // Blacks out the background
        graphics.setClip( 0,0, 176, KeyConstants.DISPLAY_HEIGHT+32);
        graphics.setColor(0);
        graphics.fillRect(0,0, 176, KeyConstants.DISPLAY_HEIGHT + 32);

        // The 128-pixel buffer goes 2 pixels in from the left, inside the black area filled above.
        graphics.setClip( 2,0, KeyConstants.DISPLAY_WIDTH, KeyConstants.DISPLAY_HEIGHT);
        graphics.drawImage( backBuffer, 2, 0, 0);
    }

    /**
     * Only one key is tracked at a time: a second press replaces the first.
     */
    protected void keyPressed(int p_iKey)
    {
        m_bKeyDown = true;
        m_iLastkey = p_iKey;
        m_bKeyUp = false;
    }

    /**
     * Release clears the held flag but keeps m_iLastkey, which the title sequence reads once
     * m_bKeyUp is set.
     */
    protected void keyReleased(int p_iKey)
    {
        m_bKeyDown = false;
        m_bKeyUp = true;
    }

    /**
     * Method to use to invoke a screen transition
     *
     * @param   p_sKey  Key for the new screen to load
     */
    public void showScreen(String p_sKey)
    {
        // The image resource named '/' plus p_sKey is loaded, the buffer blacked out and the image
        // drawn 2 pixels in. sBusy is set during this, so paint and render leave backBuffer alone.
        this.sBusy = true;
        this.Context.setClip(0, 0, KeyConstants.DISPLAY_WIDTH, KeyConstants.DISPLAY_HEIGHT);
        
        try
        {
           System.gc();
           Image screen = Image.createImage('/' + p_sKey);
           this.Context.setColor(0); // Make it black
           this.Context.fillRect(0, 0, KeyConstants.DISPLAY_WIDTH + 4, KeyConstants.DISPLAY_HEIGHT);
           this.Context.drawImage(screen,  2, 0, 0);
           this.sBusy = false;
           screen = null;
           System.gc();
        }
        catch(Exception e)
        {   
        }
    }

    /**
     * Resets the progress of the loading bar
     */
    private void resetBarWidth()
    {
        this.barWidth = 0;
    }

    /**
     * Adds to the bar and renders at once; this draws the bar only while inited is still false.
     */
    void advanceLoading(int p_iProgress)
    {
        this.barWidth += p_iProgress;
        this.render();
    }
}
