/*
 * Canvas that feeds each key press or tap into the midlet's SeedGenerator and counts them up to
 * 20, drawing four text lines, the count and a progress bar. On the twentieth sample it queues a
 * ConnectionStarter for this canvas through callSerially, and later presses are ignored. The
 * Cancel command goes to the midlet as command listener.
 */
package unnamed;

import gg.GGMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyEntropyCanvas extends Canvas
{
    private final GGMidlet midlet;
    private int pressCount;
    
    public KeyEntropyCanvas(final GGMidlet midlet) {
        this.midlet = midlet;
        this.addCommand(GGMidlet.getCancelCommand(midlet));
        this.setCommandListener(midlet);
    }
    
    @Override
    protected final void paint(final Graphics g) {
        final int w = this.getWidth();
        final int h = this.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        final Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = 4;
        final int ln = font.getHeight() + 2;
        final String[] lines = { "Losowo\u015b\u0107 do parowania", "", "Naciskaj dowolne klawisze", "w nier\u00f3wnym tempie." };
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            y += ln;
        }
        y += ln;
        g.drawString(this.pressCount + " / 20", 4, y, Graphics.TOP | Graphics.LEFT);
        y += ln;
        // The bar's fill scales with the count, e.g. a 240-pixel screen gives bw 232, and 10
        // presses fill 231 * 10 / 20 = 115 pixels.
        final int bw = w - 8;
        g.drawRect(4, y, bw, 10);
        g.setColor(0x30B930);
        g.fillRect(5, y + 1, (bw - 1) * this.pressCount / 20, 9);
    }
    
    /**
     * Each sample passes mix to addSample, which also hashes the timing of the press.
     */
    private void addEntropy(final int mix) {
        if (this.pressCount >= 20) {
            return;
        }
        GGMidlet.getSeedGenerator(this.midlet).addSample(mix);
        ++this.pressCount;
        this.repaint();
        if (this.pressCount == 20) {
            GGMidlet.getDisplay(this.midlet).callSerially(new ConnectionStarter(this));
        }
    }
    
    @Override
    protected final void keyPressed(final int keyCode) {
        this.addEntropy(keyCode);
    }
    
    @Override
    protected final void pointerPressed(final int x, final int y) {
        // Taps fold both coordinates into one int, x * 31 + y.
        this.addEntropy(x * 31 + y);
    }
    
    static GGMidlet getMidlet(final KeyEntropyCanvas canvas) {
        return canvas.midlet;
    }
}
