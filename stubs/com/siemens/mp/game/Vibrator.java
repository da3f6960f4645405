/*
 * Stand-in for the Siemens phone's vibrator (com.siemens.mp.game.Vibrator), which no registry
 * serves. The vibrator is a device: a call prints one line of what the phone would do.
 */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
