package haus.nightmare.lib3270j.graphics;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Przetwarzanie symboli programowanych
 */
public class HODProgramSymbolManager {

    /**
     * Number of slots allocated for each PS set.
     */
    public static final int NUM_SLOTS = 191;

    /**
     * The allowable HOD values for slots
     */
    public static final int MIN_HOD_SLOT = 64;
    /**
     * The slots run from 64 through 254 inclusive, which gives 254 - 64 + 1 = 191, the same as
     * NUM_SLOTS.
     */
    public static final int MAX_HOD_SLOT = 254;

    /**
     * Single-plane program text symbol sets.
     */
    public static final int NUMBER_SINGLE_PLANE_PS_SETS = 2;

    /**
     * Triple-plane program text symbol sets.
     */
    public static final int NUMBER_TRIPLE_PLANE_PS_SETS = 4;

    /**
     * Number of text symbol sets = 2 + 4
     */
    public static final int NUMBER_TEXT_SYMBOL_SETS = NUMBER_SINGLE_PLANE_PS_SETS + NUMBER_TRIPLE_PLANE_PS_SETS;

    /**
     * Number of graphics symbol sets
     */
    public static final int NUMBER_GRAPHICS_SYMBOL_SETS = 4;

    /**
     * Number of symbol sets - text + graphics
     */
    public static final int NUMBER_SYMBOL_SETS = NUMBER_TEXT_SYMBOL_SETS + NUMBER_GRAPHICS_SYMBOL_SETS;

    /** GOCA colour index by triple-plane pixel value (red 1, green 2, blue 4). */
    private static final int[] PLANE_COLORS = {0, 2, 4, 6, 1, 3, 5, 7};

    private final ProgramSymbolManager delegate;

    public HODProgramSymbolManager() {
        this(new ProgramSymbolManager());
    }

    public HODProgramSymbolManager(ProgramSymbolManager delegate) {
        this.delegate = delegate != null ? delegate : new ProgramSymbolManager();
    }

    public ProgramSymbolManager getDelegate() {
        return delegate;
    }


    /**
     * Tworzy obraz HOD dla symbolu
     * @param set Zestaw symboli
     * @param slot Slot symbolu
     * @return HOD Bit image
     */
    public HODBitImage getHODBitImage(int set, int slot) {
        ProgramSymbolSet.SymbolSlot symbol = delegate.getSymbol(set, slot);
        if (symbol == null) {
            return null;
        }
        int width = symbol.getWidth();
        int height = symbol.getHeight();
        byte[] rawData = symbol.getRawData();
        // The slot holds a byte a pixel: a triple-plane pixel's plane bits (red 1, green 2,
        // blue 4) become the GOCA colour index of that mix (depth 8); a single-plane symbol is
        // packed to one bit a pixel, rows padded to whole bytes (depth 1).
        int scan = (width + 7) / 8;
        byte[] data = new byte[symbol.isTriplePlane() ? rawData.length : scan * height];
        for (int i = 0; i < rawData.length && i < width * height; i++) {
            if (symbol.isTriplePlane()) {
                data[i] = (byte) PLANE_COLORS[rawData[i] & 7];
            } else if (rawData[i] != 0) {
                data[i / width * scan + i % width / 8] |= (byte) (0x80 >> (i % width % 8));
            }
        }

        // Color 7 is the base color.
        return new HODBitImage(null, width, height, data, 7, symbol.isTriplePlane() ? 8 : 1, false);
    }

    /**
     * Wczytuje symbol osobisty
     * @param bytes bajty danych symbolu
     */
    public void loadps(char[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        byte[] rawBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Only the low byte of each char is kept, so characters above 0xFF lose their high
            // bits.
            rawBytes[i] = (byte) (bytes[i] & 0xFF);
        }
        delegate.loadProgrammedSymbolSet(rawBytes, 0, rawBytes.length);
    }

    /**
     * Rysuje wczytane symbole
     * @param gp Kontekst graficzny
     * @param set Zestaw symboli
     * @param slot z którego slotu rysujemy znak
     * @param pt Ktory punkt
     * @param gocaColor Kolor z GOCA
     * @param height Wysokosc
     * @param width Szerokosc
     */
    public void drawHODImageCharacter(Graphics gp, int set, int slot, Point pt, int gocaColor, int height, int width) {
        if (gp == null || pt == null) {
            return;
        }
        ProgramSymbolSet.SymbolSlot symbol = delegate.getSymbol(set, slot);
        if (symbol == null) {
            return;
        }
        int rgb = GocaConstants.getGocaColorArgb(gocaColor);
        BufferedImage image = symbol.getScaledImage(width, height, rgb, 0);
        if (image != null) {
            gp.drawImage(image, pt.x, pt.y, null);
        }
    }


    public ProgramSymbolSet.SymbolSlot getSymbol(int set, int slot) {
        return delegate.getSymbol(set, slot);
    }

    /**
     * Czyszczenie bufora
     */
    public void clear() {
        // Remove all buffers
        delegate.clearAll();
    }

}
