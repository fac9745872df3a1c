package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Filtr zmiany kolorów dla obrazków
 */
public class HODColorChangeFilter extends RGBImageFilter
{
    /**
     * Stary kolor w formacie RGB bez kanału alpha
     */
    private int oldRgb;

    /**
     * Nowy kolor w formacie rgb z kanałem alpha
     */
    private int newRgb;

    /**
     * Konstruktor
     *
     * @param rgb Nowy kolor rgb
     */
    public HODColorChangeFilter(int rgb)
    {
        canFilterIndexColorModel = true;
        // ~0 equals -1, the special value filterRGB checks for. Because every other constructor
        // and setter masks oldRgb to 24 bits, that value can only be set here.
        oldRgb = ~0; //means matches any pixel with a non-zero alpha
        // The alpha is forced to opaque so recolored pixels cannot become see-through.
        newRgb = rgb | 0xFF000000; //fully opaque.
    }

    /**
     * @param color Nowy kolor
     */
    public HODColorChangeFilter(Color color)
    {
        this(color != null ? color.getRGB() : 0);
    }

    /**
     * Konstruktor dla zestawy RGB
     *
     * @param oldRgb Kolor rgb do zamiany
     * @param newRgb Nowa wartossc filtru rgb
     */
    public HODColorChangeFilter(int oldRgb, int newRgb)
    {
        canFilterIndexColorModel = true;
        // The alpha is dropped so matching compares only the RGB channels, and so the value can
        // never equal -1.
        this.oldRgb = oldRgb & 0xFFFFFF; //no alpha transparency
        this.newRgb = newRgb;
    }

    public HODColorChangeFilter(Color oldColor, Color newColor)
    {
        this(oldColor != null ? oldColor.getRGB() : 0, newColor != null ? newColor.getRGB() : 0);
    }

    /**
     * Zwraca zamieniany kolor rgb
     *
     * @return oldrgb
     */
    public int getOldRgb()
    {
        return oldRgb;
    }

    /**
     * Ustaw stare rgb
     *
     * @param oldRgb Kolor rgb do zamiany
     */
    public void setOldRgb(int oldRgb)
    {
        this.oldRgb = oldRgb & 0xFFFFFF;
    }

    /**
     * Zwraca nowy RGB
     *
     * @return Nowy rgb
     */
    public int getNewRgb()
    {
        return newRgb;
    }

    /**
     * Ustawia nowy kolor rgb
     *
     * @param newRgb Wartosc nowego RGB
     */
    public void setNewRgb(int newRgb)
    {
        this.newRgb = newRgb;
    }

    /**
     * Filtr kolorow
     *
     * @param x   Wspolrzedna x
     * @param y   Wspolrzedna y
     * @param rgb Wartosc rgb
     * @return integer nowej warstwy
     */
    public int filterRGB(int x, int y, int rgb)
    {
        // In the match-any mode, fully transparent pixels keep their value and every other pixel
        // becomes newRgb.
        if (oldRgb == -1)
        {
            //use color specified
            if ((rgb & ~0xFFFFFF) != 0)
            {
                return newRgb;
            }
            else
            {
                return rgb;
            }
        }
        else if ((rgb & 0xFFFFFF) == oldRgb)
        {
            //filter on specified color.
            return newRgb;
        }
        else
        {
            return rgb;
        }
    }
}
