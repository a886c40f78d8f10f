package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's device API: the backlight. No registry serves the real one, so
 * each call is reported on standard output.
 */
public class Light
{
    public static void setLightOn()
    {
        System.out.println("Light.setLightOn");
    }

    public static void setLightOff()
    {
        System.out.println("Light.setLightOff");
    }
}
