package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's device API: the vibrator. No registry serves the real one, so
 * each call is reported on standard output.
 */
public class Vibrator
{
    public static void triggerVibrator(int duration)
    {
        System.out.println("Vibrator.triggerVibrator " + duration);
    }
}
