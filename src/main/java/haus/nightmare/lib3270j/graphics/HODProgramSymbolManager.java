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
    //255 - 64 = 191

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
     * @param sym Zestaw symboli
     * @param slot Slot symbolu
     * @return HOD Bit image
     */
    public HODBitImage getHODBitImage(int sym, int slot) {
        ProgramSymbolSet.SymbolSlot symbol = delegate.getSymbol(sym, slot);
        if (symbol == null) {
            return null;
        }
        int width = symbol.getWidth();
        int height = symbol.getHeight();
        byte[] rawData = symbol.getRawData();

        // Color 7 is the base color. Triple-plane symbols use depth 8, with one color index per
        // byte; all other symbols are one bit per pixel.
        return new HODBitImage(null, width, height, rawData, 7, symbol.isTriplePlane() ? 8 : 1, false);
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
     * @param sets Zestaw symboli
     * @param slot z którego slotu rysujemy znak
     * @param pt Ktory punkt
     * @param gocaColor Kolor z GOCA
     * @param height Wysokosc
     * @param width Szerokosc
     */
    public void drawHODImageCharacter(Graphics gp, int sets, int slot, Point pt, int gocaColor, int height, int width) {
        if (gp == null || pt == null) {
            return;
        }
        ProgramSymbolSet.SymbolSlot symbol = delegate.getSymbol(sets, slot);
        if (symbol == null) {
            return;
        }
        int rgb = GocaConstants.getGocaColorArgb(gocaColor);
        // The scaled image is given height first and then width, the reverse of the usual AWT
        // order.
        BufferedImage image = symbol.getScaledImage(height, width, rgb, 0);
        if (image != null) {
            gp.drawImage(image, pt.x, pt.y, null);
        }
    }


    public ProgramSymbolSet.SymbolSlot getSymbol(int sets, int slot) {
        return delegate.getSymbol(sets, slot);
    }

    /**
     * Czyszczenie bufora
     */
    public void clear() {
        // Remove all buffers
        delegate.clearAll();
    }

}
