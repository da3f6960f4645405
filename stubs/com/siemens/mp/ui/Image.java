/*
 * Stand-in for the Siemens phone's image helper (com.siemens.mp.ui.Image), which no registry
 * serves: loads a resource of the MIDlet as it is, without scaling it to the screen.
 */
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {
    /** "res/title.png" names the MIDlet jar's resource /res/title.png. */
    public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
        return javax.microedition.lcdui.Image.createImage("/" + name);
    }
}
