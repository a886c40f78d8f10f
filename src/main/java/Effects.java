/*
 * Plays MIDI music and drives the device light and vibrator, subject to the player's settings. One
 * static Player holds the current track, and current records its number. The constructor
 * prefetches track 0 and sets current to -1. playTrack replaces the player only when a different
 * track is asked for, and stopMusic stops whatever is playing. GameCanvas.settings index 0 gates
 * music and index 1 gates vibration.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class
    Effects
{
    static int  trackLimit = 6;
    static int current;
    static Player p;

    public void playTrack(int track)
    {

        // Track numbers at or above trackLimit are ignored, and so is every track while music is
        // off; for example, playTrack(6) returns at once.
        if(track >= trackLimit || !GameCanvas.settings[0])return;

        try
        {
            if(p.getState()==Player.STARTED)
            {
                if(track==this.current)return;
                p.stop();
            }

            // The player is rebuilt only when the track changes, and the old one is closed;
            // otherwise the existing player is started again.
            if(track != this.current)
            {
                p.close();
                p = Manager.createPlayer(this.getClass().getResourceAsStream("/"+track+".mid"), "audio/midi");
                p.realize();
                 p.prefetch();
            }
            p.start();
            this.current = track;
        }

        catch(Exception e) { };
    }
    Effects()
    {
        try
        {
            this.p = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
            p.realize();
            p.prefetch();
        } catch(Exception e) {  }
        // -1 matches no track number, so the first playTrack call, even for track 0, takes the
        // branch that closes and rebuilds the player.
        this.current = -1;
    }

    public static
         void
       stopMusic()
    {
        try
        {
            p.stop();
        }

        catch(Exception e) {};
    }

    public
    void
        setLight(boolean turnOn)
    {
        if(turnOn)
        {
            Light.setLightOn();
        }

        else
        {
            Light.setLightOff();
        }
    }

    public
    void
        vibrate
        (
            int reps,
            int len
        )
    {
        // vibrate only if the vibrate setting is turned on
        if(GameCanvas.settings[1])
        {
            Vibrator.triggerVibrator(len);
        }
    }
}
