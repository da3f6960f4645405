/*
 * Stand-in for the Siemens phone's melody composer (com.siemens.mp.game.MelodyComposer), which no
 * registry serves. The buzzer is a device: the composer only collects the tempo and the notes.
 */
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm;
    private int notes;

    public void resetMelody() {
        bpm = 0;
        notes = 0;
    }

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Note and length are ignored here, unlike on the phone.
     */
    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
