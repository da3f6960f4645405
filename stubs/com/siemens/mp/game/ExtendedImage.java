/*
 * Stand-in for the Siemens phone's 1-bit image access (com.siemens.mp.game.ExtendedImage), which
 * no registry serves. Pixel bytes hold 8 pixels each, the leftmost in the top bit; a set bit is
 * black. Each row of the area starts a new byte.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
        int stride = (width + 7) / 8;
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < stride * height; i++) {
            pixels[i] = 0;
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                // A pixel darker than mid grey counts as black.
                if (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF) < 384) {
                    pixels[row * stride + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        int stride = (width + 7) / 8;
        Graphics g = image.getGraphics();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                boolean black = (pixels[row * stride + col / 8] & (0x80 >> (col % 8))) != 0;
                g.setColor(black ? 0x000000 : 0xFFFFFF);
                g.fillRect(x + col, y + row, 1, 1);
            }
        }
    }
}
