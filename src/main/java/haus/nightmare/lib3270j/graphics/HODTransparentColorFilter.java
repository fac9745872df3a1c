package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Filtr czyniący wybrany kolor przezroczystym
 */
public class HODTransparentColorFilter extends RGBImageFilter
{
    /**
     * Kolor przezroczysty w formacie RGB bez kanału alpha
     */
    private int transparentRgb;
    
    /**
     * Konstruktor
     *
     * @param rgb Kolor przezroczysty
     */
    public HODTransparentColorFilter(int rgb)
    {
        canFilterIndexColorModel = true;
        // The alpha is masked off so the stored value can be compared directly with the masked
        // pixel in filterRGB.
        transparentRgb = rgb & 0xFFFFFF; 
    }

    /**
     * @param color Kolor przezroczysty
     */
    public HODTransparentColorFilter(Color color)
    {
        this(color != null ? color.getRGB() : 0);
    }
    
    /**
     *
     * @return transparentRgb
     */
    public int getTransparentRgb()
    {
        return transparentRgb;
    }

    /**
     * Ustawia kolor przezroczysty
     *
     * @param transparentRgb Kolor przezroczysty
     */
    public void setTransparentRgb(int transparentRgb)
    {
        this.transparentRgb = transparentRgb & 0xFFFFFF;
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
        // The alpha is ignored when matching, and matching pixels become 0, which is fully
        // transparent black.
        if ((rgb & 0xFFFFFF) == transparentRgb)
        {
            //filter on specified color.
            return 0;
        }
        else
        {
            return rgb;
        }
    }
}
