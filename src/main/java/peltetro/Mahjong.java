package peltetro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Startpunkt der Anwendung.
 */
public class Mahjong extends MIDlet {
    private static Display display;
    
    protected void pauseApp() {
    }
    
    protected void startApp() {
        // Erzeuge Display
        display = Display.getDisplay(this);
        // Erzeuge neues Spiel, nur beim ersten Start: ein Resume zeigt das laufende Spiel weiter
        if (display.getCurrent() == null) {
            new GameLogic(this).start(display);
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        // Stoppe die Anwendung
        display.setCurrent(null);
        // Without this call the MIDlet is not told to end, so the application manager never leaves
        // the destroyed state.
        notifyDestroyed();
    }
}
