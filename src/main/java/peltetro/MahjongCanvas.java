package peltetro;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas, welches einen aufklappbaren Menue-Dialog verwaltet.
 */
public class MahjongCanvas extends Canvas {
    private int animationSteps; // Anzahl der Frames die noetig sind, um das
    // Menue auf- bzw. zuzufalten
    private int animationDelay; // Verzoegerungszeit fuer die Animation
    private int dialogWidth; // Breite des Dialogs
    private int dialogHeight; // Hoehe des Dialogs
    private int rowsPerPage; // Anzahl der Reihen pro Seite
    private int rowHeight; // Hoehe einer Reihe
    private int selectKey; // Keycode der Auswahltaste
    private int idleDelay; // Verzoegerungszeit fuer die Idle-Animation
    private int frameIndex; // Aktueller Index der Animation
    private boolean enabled; // Speichert, ob das Canvas Eingaben verarbeitet
    private int state; // Speichert den aktuellen Status des Dialogs
    // 0: Standbild, 1: Beim Oeffnen/Schliessen, 2: Geoeffnet
    private int currentWidth; // Speichert, wie breit das Menue ist
    private int currentHeight; // Speichert, wie hoch das Menue ist
    private int cursor; // Speichert, auf welche Reihe der Cursor gerade zeigt
    private int scrollOffset; // Speichert den Scrolloffset
    private int transition; // Speichert die Richtung der Animation, oder ob
    // ausgewaehlt wurde
    private int animStep; // Aktuelle Position der Animation
    private Timer timer = new Timer(); // Timer fuer die Animation
    private Vector tiles; // Vector aller Elemente des Menues
    private Graphics paintGraphics; // Graphics-Element (Wird bei paint() frisch
    // uebergeben)
    private Image snapshot; // Puffer fuer den Bildschirminhalt samt Dialog
    private Graphics bufferGraphics; // "Graphics" des snapshot, um 2D-Objekte
    // drauf zu zeichnen
    protected int canvasWidth = getWidth(); // Breite des Canvas
    protected int canvasHeight = getHeight(); // Hoehe des Canvas
    protected Image background; // Hintergrundbild
    protected Graphics backgroundGraphics; // Graphics des Hintergrundbilds
    private Image preview; // Image in der Groesse des Dialogs
    
    /**
     * Standardkonstruktor
     */
    public MahjongCanvas() {
        // Setzte Defaultwerte
        state = 0;
        enabled = false;
        animationSteps = 5;
        animationDelay = 30;
        idleDelay = 400;
        
        // Default Dialog-Parameter
        dialogWidth = 91;
        rowHeight = 14;
        // Twelve pixels of border are left for frame and padding; for example a 208 pixel high
        // canvas gives (208-12)/14 = 14 rows per page.
        rowsPerPage = (canvasHeight - 12) / rowHeight;
        // The dialog height is rounded down to whole rows plus the border, so the 208 pixel example
        // gives 14*14+12 = 208.
        dialogHeight = rowsPerPage * rowHeight + 12;
        
        // Default Markup
        selectKey = -4;
        
        // Definiere start-variablen
        frameIndex = 0;
        currentHeight = 0;
        currentWidth = 0;
        scrollOffset = 0;
        cursor = 0;
        transition = 0;
        animStep = 0;
        
        // Konstruiere Objekte
        snapshot = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = snapshot.getGraphics();
        background = Image.createImage(canvasWidth, canvasHeight);
        backgroundGraphics = background.getGraphics();
        preview = Image.createImage(dialogWidth, dialogHeight);
        tiles = new Vector();
    }
    
    /**
     * Wird bei Tastendruck aufgerufen
     */
    protected void keyPressed(int keyCode) {
        // Wenn das Canvas nicht geoeffnet wird, dann starte das oeffnen
        if (state == 0) {
            if (enabled && keyCode == selectKey) { // Oeffne-Tastendruck
                // Setze Animations-Variablen
                state = 1;
                onStop();
                restoreBackground();
                cursor = 0;
                scrollOffset = 0;
                transition = 1;
                
                // Starte den Timer fuer die Animation
                startTimer(1);
            } else {
                // Rufe Event-Handler auf falls nicht maskiert
                handleKeyPressed(keyCode);
            }
        } else { // Canvas ist schon geoeffnet
            if (enabled) { // Canvas ist aktiv
                if (state == 2) { // Canvas ist bereits ganz offen
                    // The select key and the extra key -62 both confirm; a tile with kind 1 stays
                    // open and runs its action, any other kind closes the dialog first.
                    if (keyCode == selectKey || keyCode == -62) {
                        // Wenn das aktuelle Element eine Action ist:
                        if (((Tile) tiles.elementAt(cursor + scrollOffset)).kind == 1) {
                            // Ruft die Callback-Methode auf
                            onTileSelected(((Tile) tiles
                                    .elementAt(cursor + scrollOffset)).id);
                            
                            // Zeichnet die Liste neu
                            drawTileList();
                        } else {
                            // Schliesst den Dialog danach
                            state = 1;
                            // A value of -2 marks a close after a selection, so the callback fires
                            // only once the close animation reaches state 0.
                            transition = -2;
                            startTimer(1);
                        }
                    } else {
                        // Navigation und Abbruch
                        switch (keyCode) {
                            case -61: // Wenn Cancel-Taste:
                            case -12:
                                // Schliesst den Dialog
                                state = 1;
                                transition = -1;
                                startTimer(1);
                                break;
                            case -59: // Cursor nach oben
                                    // Verschiebt den Cursor, oder setzt den
                                    // Scrolloffset
                                    if (cursor <= 0) {
                                        if (scrollOffset <= 0) {
                                            // Moving up from the first row wraps to the last tile;
                                            // with fewer tiles than rowsPerPage the page starts at 0.
                                            scrollOffset = Math.max(0, tiles.size()
                                                    - rowsPerPage);
                                            cursor = Math.min(rowsPerPage, tiles.size()) - 1;
                                        } else {
                                            scrollOffset--;
                                        }
                                    } else {
                                        cursor--;
                                    }
                                
                                // Liste neu zeichnen
                                drawTileList();
                                break;
                            case -60: // Cursor nach unten
                                
                                // Verschiebt den Cursor, oder setzt den
                                // Scrolloffset
                                    if (cursor >= Math.min(rowsPerPage, tiles.size()) - 1) {
                                        
                                        // Moving down past the last row of the last page wraps
                                        // back to the first tile.
                                        if (scrollOffset >= tiles.size()
                                                - rowsPerPage) {
                                            
                                            scrollOffset = 0;
                                            cursor = 0;
                                        } else {
                                            scrollOffset++;
                                        }
                                    } else {
                                        cursor++;
                                        
                                    }
                                
                                // Liste neu zeichnen
                                drawTileList();
                                break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * @return Gibt das Bufferobjekt zurueck
     */
    public Graphics getBuffer() {
        return bufferGraphics;
    }
    
    /**
     * Setzt fest, ob das Canvas Eingaben annimmt
     */
    public void setEnabled(boolean status) {
        enabled = status;
    }
    
    /**
     * Wird aufgerufen, wenn das Canvas wieder angezeigt wird
     */
    public void showNotify() {
        flush();
        // Setzt die beim Verdecken angehaltene Animation fort
        if (state != 0) {
            startTimer(state == 2 ? 0 : 1);
        }
        onStart();
    }
    
    /**
     * Wird aufgerufen, wenn das Canvas verdeckt wird
     */
    public void hideNotify() {
        timer.cancel();
        onStop();
    }
    
    /**
     * Event-Handler, der aufgerufen wird, wenn das Canvas verdeckt wird
     */
    protected void onStop() {
    }
    
    /**
     * Event-Handler, wird aufgerufen, wenn das Canvas wieder angezeigt wird
     */
    protected void onStart() {
    }
    
    /**
     * Loescht den Bildschirm
     */
    protected void clearBackground() {
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0xffffff);
            backgroundGraphics.fillRect(0, 0, background.getWidth(), background
                    .getHeight());
            backgroundGraphics.setColor(0x000000);
        }
    }
    
    /**
     * Zeichnet den kompletten Bildschirminhalt neu; Verwendet dazu den
     * Standardbildschirminhalt, oder einen Snapshot, falls gerade das Menue
     * geoeffnet ist
     */
    protected void flush() {
        // paintGraphics is only set inside paint(), so drawing is skipped until the first paint()
        // and while the canvas is hidden.
        if (isShown() && paintGraphics != null) {
            
            if (state == 0) { // Wenn keine Animation laueft, dann zeichne nur
                // den normale Standardbildschirminhalt
                paintGraphics.drawImage(background, 0, 0, Graphics.LEFT
                        | Graphics.TOP);
            } else {
                // Falls eine Animation laeuft, nutze den Snapshot
                paintGraphics.drawImage(snapshot, 0, 0, Graphics.LEFT
                        | Graphics.TOP);
            }
        }
    }
    
    /**
     * Zeichnet den Hintergrund in das Vorschau-Image
     */
    protected void renderPreview() {
        synchronized (backgroundGraphics) {
            preview.getGraphics().drawImage(background,
                    (canvasWidth - dialogWidth) / 2,
                    (canvasHeight - dialogHeight) / 2, Graphics.LEFT
                    | Graphics.TOP);
        }
    }
    
    /**
     * Zeichnet das Vorschau-Image in den Hintergrund
     */
    protected void drawPreview() {
        synchronized (backgroundGraphics) {
            backgroundGraphics.drawImage(preview,
                    (canvasWidth - dialogWidth) / 2,
                    (canvasHeight - dialogHeight) / 2, Graphics.LEFT
                    | Graphics.TOP);
        }
    }
    
    /**
     * Wird bei Loslassen der Taste aufgerufen
     */
    protected void keyReleased(int keyCode) {
        // Nur weiterreichen, wenn der Dialog geschlossen oder inaktiv ist
        if (state == 0 || !enabled) {
            // Rufe Event-Handler auf falls nicht maskiert
            handleKeyReleased(keyCode);
        }
    }
    
    /**
     * Event-Handler fuer die gedrueckte Taste
     */
    protected void handleKeyPressed(int keyCode) {
    }
    
    /**
     * Event-Handler fuer die losgelassene Taste
     */
    protected void handleKeyReleased(int keyCode) {
    }
    
    /**
     * Callback-Methode, die aufgerufen wird, wenn eine Auswahl gemacht wurde
     */
    protected void onTileSelected(int id) {
    }
    
    /**
     * Wird bei Notwendigkeit das Bildschirms aufgerufen
     */
    protected void paint(Graphics g) {
        paintGraphics = g;
        // Draws the screen again, e.g. once the help form gives the display back
        flush();
    }
    
    /**
     * Startet den Timer entweder fuer das Ein- und Ausfahren oder fuer die
     * Idle-Animation
     */
    private void startTimer(int mode) {
        // Stoppt den derzeitigen Timer
        timer.cancel();
        // A cancelled Timer cannot be reused, so a new one is created for every animation mode.
        timer = new Timer();
        
        AnimationTask callback = new AnimationTask( this );
        
        // Wenn die Idle gewollt ist, dann starte den Timer dafuer
        if (mode == 0) {
            // The idle animation always starts with the first image of the selected tile.
            frameIndex = 0;
            timer.schedule(callback, 0, idleDelay);
        } else {
            // Sonst starte die Animation zum Ein- bzw. Ausfahren
            timer.schedule(callback, 0, animationDelay);
        }
    }
    
    /**
     * Animiert das Symbol des ausgewaehlten Eintrags
     */
    private synchronized void animateTile() {
        
        // Garbage Collector anstossen
        System.gc();
        
        bufferGraphics.setColor(0xffffff);
        
        // Clears the 12x12 icon cell of the cursor row before the next frame is drawn, so the
        // frames do not overlap.
        bufferGraphics.fillRect((canvasWidth - dialogWidth) / 2 + 7,
                (canvasHeight - dialogHeight) / 2 + 7 + (cursor) * rowHeight,
                12, 12);
        bufferGraphics.setColor(0x000000);
        // If the current frame image is missing, the other frame is tried; with no image at all,
        // only the white square is drawn.
        if (((Tile) tiles.elementAt(cursor + scrollOffset)).images[frameIndex] == null) {
            frameIndex++;
            if (frameIndex > 1) {
                frameIndex = 0;
            }
            if (((Tile) tiles.elementAt(cursor + scrollOffset)).images[frameIndex] == null) {
                return;
            }
        }
        
        bufferGraphics.drawImage(((Tile) tiles.elementAt(cursor + scrollOffset)).images[frameIndex],
                (canvasWidth - dialogWidth) / 2 + 7,
                (canvasHeight - dialogHeight) / 2 + 7 + cursor * rowHeight,
                Graphics.LEFT | Graphics.TOP);
        
        // Erhoehe den Frame-Index
        frameIndex++;
        if (frameIndex > 1) {
            frameIndex = 0;
        }
        
        // Aktualisiere das Canvas
        flush();
    }
    
    /**
     * Animiert das Ein- und Ausfahren des Dialogs
     */
    private void animateTransition() {
        
        // Erzeuge ganz unten rechts das Rechteck
        
        if (transition > 0) { // Beim Einfahren des Dialogs:
            animStep++;
            
            // After animationSteps ticks the dialog reaches full size exactly; before that it grows
            // linearly, for example 91*2/5 = 36 pixels wide on step 2.
            if (animStep == animationSteps) {
                currentWidth = dialogWidth;
                currentHeight = dialogHeight;
                
                timer.cancel();
                state = 2;
                
                // transition 0 signalisiert, dass die Animation zuende ist
                transition = 0;
            } else {
                currentWidth = dialogWidth * animStep / animationSteps;
                currentHeight = dialogHeight * animStep / animationSteps;
            }
        } else { // Beim Ausfahren des Dialogs:
            // The snapshot is reset to the background on every closing step, so the shrinking
            // rectangle leaves no trail.
            restoreBackground();
            
            animStep--;
            if (animStep == 0) {
                currentWidth = 0;
                currentHeight = 0;
                
                timer.cancel();
                state = 0;
            } else {
                // On the last step before closing the size is forced to 0; the rectangle drawn
                // with zero size stays empty.
                if (animStep == 1) {
                    currentWidth = 0;
                    currentHeight = 0;
                } else {
                    currentWidth = dialogWidth * animStep / animationSteps;
                    currentHeight = dialogHeight * animStep / animationSteps;
                }
            }
        }
        // Berechnet die Parameter des Rechtecks
        int rectX = canvasWidth - (canvasWidth - dialogWidth) / 2 - currentWidth;
        int rectY = canvasHeight - (canvasHeight - dialogHeight) / 2
                - currentHeight;
        
        // Zeichnet das Rechteck in den Buffer
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(rectX, rectY, currentWidth, currentHeight);
        bufferGraphics.setColor(0x000000);
        bufferGraphics.drawRect(rectX, rectY, currentWidth - 1,
                currentHeight - 1);
        bufferGraphics.drawRect(rectX + 1, rectY + 1, currentWidth - 3,
                currentHeight - 3);
        // The two inner frame lines are dotted and the two outer ones solid; the stroke is reset
        // to solid for later drawing.
        bufferGraphics.setStrokeStyle(Graphics.DOTTED);
        bufferGraphics.drawRect(rectX + 2, rectY + 2, currentWidth - 5,
                currentHeight - 5);
        bufferGraphics.drawRect(rectX + 3, rectY + 3, currentWidth - 7,
                currentHeight - 7);
        bufferGraphics.setStrokeStyle(Graphics.SOLID);
        
        // Aktualisiert das Canvas
        flush();
        
        if (state == 2) { // Wenn der Dialog fertig ausgefahren ist, dann zeichne
            // die Liste & starte zusaetzlich den Timer fuer die Idle-Animation
            drawTileList();
            // Once fully open, the timer switches from the fast transition delay to the slower
            // idle delay.
            startTimer(0);
        }
        
        if (state == 0) { // Wenn der Dialog ganz eingefahren ist
            
            // Starte das Hauptspiel neu
            onStart();
            
            // transition stays at -2 after closing, which is how a selection close is told apart
            // from a cancel.
            if (transition == -2) {
                // Wenn ausgewaehlt wurde, dann starte den Eventhandler
                onTileSelected(((Tile) tiles.elementAt(cursor + scrollOffset)).id);
            }
        }
    }
    
    /**
     * Zeichnet den Hintergrund neu
     */
    private void restoreBackground() {
        synchronized (bufferGraphics) {
            bufferGraphics.drawImage(background, 0, 0, Graphics.LEFT
                    | Graphics.TOP);
        }
    }
    
    /**
     * Fuegt dem Vektor der zu zeichnenden Elemente ein Tile hinzu
     */
    public void addTile(int id, String label, int kind, Image firstImage,
            Image secondImage) {
        tiles.addElement(new Tile(id, label, kind, firstImage, secondImage));
    }
    
    /**
     * Fuegt ein Tile an der angegebenen Position ein, falls die ID noch nicht
     * vorhanden ist
     */
    public void insertTile(int position, int id, String label, int kind,
            Image firstImage, Image secondImage) {
        for (int i = 0; i < tiles.size(); i++) {
            if (((Tile) tiles.elementAt(i)).id == id) {
                return;
            }
        }
        // An existing id leaves the list unchanged; the position must lie between 0 and the list
        // size.
        tiles
                .insertElementAt(new Tile(id, label, kind, firstImage, secondImage),
                        position);
    }
    
    /**
     * Entfernt ein Tile aus dem Vektor
     */
    public void removeTile(int position) {
        tiles.removeElementAt(position);
    }
    
    /**
     * Aktualisiert ein vorhandenes Tile
     */
    public void updateTile(int id, String label, Image firstImage, Image secondImage) {
        for (int i = 0; i < tiles.size(); i++) {
            // Only the first tile with a matching id is changed; an unknown id is ignored.
            if (((Tile) tiles.elementAt(i)).id == id) {
                ((Tile) tiles.elementAt(i)).label = label;
                ((Tile) tiles.elementAt(i)).images[0] = firstImage;
                ((Tile) tiles.elementAt(i)).images[1] = secondImage;
                break;
            }
        }
    }
    
    /**
     * Zeichnet alle Elemente in den Buffer
     */
    private synchronized void drawTileList() {
        
        // Loescht den Dialog ersteinmal
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(canvasWidth - (canvasWidth - dialogWidth) / 2
                - currentWidth + 4, canvasHeight
                - (canvasHeight - dialogHeight) / 2 - currentHeight + 4,
                currentWidth - 8, currentHeight - 8);
        bufferGraphics.setColor(0x000000);
        
        /*
         * Loop, das rowsPerPage Mal durchlaeuft bzw. auch nur alle Eintraege,
         * wenn weniger als rowsPerPage Eintraege vorhanden sind
         */
        int max;
        // With fewer tiles than rows only the existing tiles are drawn, and the offset is forced
        // to 0 so that no index goes past the end.
        if (tiles.size() < rowsPerPage) {
            max = tiles.size();
            scrollOffset = 0;
        } else {
            max = rowsPerPage;
        }
        for (int i = 0; i < max; i++) {
            if (i == cursor) {
                bufferGraphics.setColor(0x000000);
                bufferGraphics.fillRect(20 + (canvasWidth - dialogWidth) / 2,
                        (canvasHeight - dialogHeight) / 2 + 7 + i * rowHeight
                                - 1, dialogWidth - 29, 14);
                bufferGraphics.setColor(0xffffff);
            }
            bufferGraphics.drawString(((Tile) tiles.elementAt(i + scrollOffset)).label,
                    20 + (canvasWidth - dialogWidth) / 2,
                    (canvasHeight - dialogHeight) / 2 + 7 + i * rowHeight,
                    Graphics.LEFT | Graphics.TOP);
            bufferGraphics.setColor(0x000000);
            if (((Tile) tiles.elementAt(i + scrollOffset)).images[0] != null) {
                bufferGraphics
                        .drawImage(
                                ((Tile) tiles.elementAt(i + scrollOffset)).images[0],
                                7 + (canvasWidth - dialogWidth) / 2,
                                (canvasHeight - dialogHeight) / 2 + 7 + i
                                        * rowHeight,
                                Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // The list is flushed both before and after the scrollbar is drawn, so the screen also
        // shows the final state.
        flush();
        drawScrollbar();
        flush();
    }
    
    /**
     * Erzeugt die Scrollbar
     */
    private void drawScrollbar() {
        int x = canvasWidth - (canvasWidth - dialogWidth) / 2 - 7;
        int y = (canvasHeight - dialogHeight) / 2 + 6;
        int size = rowsPerPage * rowHeight;
        bufferGraphics.drawRect(x - 1, y, 2, size - 1);
        // The slider length is proportional to the visible share of the list, with a minimum of 3
        // pixels; for example 14 rows of 40 tiles on a 196 pixel track give 14*197/40 = 68. The
        // division fails on an empty list.
        int slide = rowsPerPage * (size + 1) / tiles.size();
        if (slide < 3) {
            slide = 3;
        }
        bufferGraphics
                .fillRect(x, y + scrollOffset * (size + 1) / tiles.size(), 1,
                        slide);
    }
    
    /**
     * Klasse fuer einen Menueeintrag
     */
    private class Tile {
        public int id;
        public String label;
        public Image[] images;
        public int kind;
        
        /** Standardkonstruktor */
        public Tile(int id, String label, int kind, Image firstImage, Image secondImage) {
            this.id = id;
            this.kind = kind;
            this.label = label;
            // Always two image slots; the idle animation switches between index 0 and 1 and can
            // handle null in either slot.
            images = new Image[2];
            images[0] = firstImage;
            images[1] = secondImage;
        }
    }
    
    private static class AnimationTask extends TimerTask {
        private final MahjongCanvas canvas;
        private AnimationTask( MahjongCanvas canvas ) {
            this.canvas = canvas;
        }
        public void run() {
            // transition is 0 only while the dialog is open and idle, so the same task serves both
            // the idle and the transition animation.
            if ( canvas.transition == 0 ) {
                canvas.animateTile();
            } else {
                canvas.animateTransition();
            }
        }
    }
}
