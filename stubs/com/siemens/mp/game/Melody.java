/*
 * Stand-in for the Siemens phone's melody (com.siemens.mp.game.Melody), which no registry serves.
 * The buzzer is a device: play() prints one line of what the phone would play.
 */
package com.siemens.mp.game;

public class Melody {
    private final int bpm;
    private final int notes;

    Melody(int bpm, int notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: " + notes + " notes at " + bpm + " bpm");
    }
}
