/*
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light), which no registry
 * serves. The backlight is a device: a call prints one line of what the phone would do.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
