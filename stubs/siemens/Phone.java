/*
 * Stand-in for the Siemens phone's screen around MicroEmulator. On the phone, whatever is drawn with
 * the Graphics that paint() handed over shows at once; MicroEmulator's window shows its display
 * image only when it repaints. This start runs MicroEmulator's window and repaints it every few
 * tens of milliseconds, so that all the game draws is seen.
 */
package siemens;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Phone {
    public static void main(String[] args) {
        org.microemu.app.Main.main(args);
        new javax.swing.Timer(40, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length; i++) {
                    windows[i].repaint();
                }
            }
        }).start();
    }
}
