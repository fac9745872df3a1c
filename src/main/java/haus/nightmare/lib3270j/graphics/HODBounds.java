package haus.nightmare.lib3270j.graphics;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Klasa opisująca prostokątną obwiednię
 */
public class HODBounds
{
    /**
     * Współrzędna x lewego górnego rogu
     */
    private int upperLeftx;

    /**
     * Współrzędna y lewego górnego rogu
     */
    private int upperLefty;

    /**
     * Współrzędna x prawego dolnego rogu
     */
    private int lowerRightx;

    /**
     * Współrzędna y prawego dolnego rogu
     */
    private int lowerRighty;

    /**
     * Szerokosc ramki
     */
    private int bWidth;

    /**
     * Wysokosc ramki
     */
    private int bHeight;

    /**
     * The arguments are corner coordinates, not a width and height. Width and height are derived
     * inclusively, so set(0, 0, 9, 9) gives a 10 by 10 area.
     */
    public void set(int ux, int uy, int lx, int ly)
    {
        upperLeftx = ux;
        upperLefty = uy;
        lowerRightx = lx;
        lowerRighty = ly;

        recalc(); //recalc modified values
    }

    /*
     * Accessor Methods
     */

    /**
     * Zwraca wspolrzedna x prawego dolnego rogu
     *
     * @return wspolrzedna x prawego dolnego rogu
     */
    public int getHODLowerRightX()
    {
        return lowerRightx;
    }

    /**
     * Ustawia wspolrzedna x prawego dolnego rogu
     *
     * @param lrx nowa wspolrzedna x
     */
    public void setHODLowerRightX(int lrx)
    {
        // Each single-coordinate setter recalculates only the dimension that coordinate affects,
        // which keeps bWidth and bHeight in step with the corners.
        lowerRightx = lrx;

        calcHODWidth(); //recalculate the width
    }

    /**
     * @return wspolrzedna y prawego dolnego rogu
     */
    public int getHODLowerRightY()
    {
        return lowerRighty;
    }

    /**
     * Zwraca wspolrzedna x lewego gornego rogu
     *
     * @return wspolrzedna x lewego gornego rogu
     */
    public int getHODUpperLeftX()
    {
        return upperLeftx;
    }

    /**
     * Ustawia wspolrzedna x lewego gornego rogu
     *
     * @param ulx nowa wspolrzedna x
     */
    public void setHODUpperLeftX(int ulx)
    {
        upperLeftx = ulx;

        calcHODWidth();
    }

    /**
     * Zwraca wspolrzedna y lewego gornego rogu
     *
     * @return wspolrzedna y lewego gornego rogu
     */
    public int getHODUpperLeftY()
    {
        return upperLefty;
    }

    /**
     * Ustawia wspolrzedna y lewego gornego rogu
     *
     * @param uly nowa wspolrzedna y
     */
    public void setHODUpperLeftY(int uly)
    {
        upperLefty = uly;

        calcHODHeight();
    }

    /**
     * Ustawia wspolrzedna y prawego dolnego rogu
     *
     * @param lry nowa wspolrzedna y
     */
    public void setHODLowerRightY(int lry)
    {
        lowerRighty = lry;

        calcHODHeight();
    }


    /**
     * Zwraca punkt prawy dolny
     *
     * @return Kordynaty prawego dolnego punkty
     */
    public Point getLowerRight()
    {
        return new Point(lowerRightx, lowerRighty);
    }

    /**
     * Zwraca szerokosc obwiedni
     *
     * @return szerokosc obwiedni
     */
    public int getWidth()
    {
        return bWidth;
    }

    /**
     * Zwraca wysokosc obwiedni
     *
     * @return wysokosc obwiedni
     */
    public int getHeight()
    {
        return bHeight;
    }

    /**
     * Ustawia wartosc  punktu w lewym gornym!
     *
     * @param pnt nowy punkt lewy gorny
     */
    public void setUpperLeft(Point pnt)
    {
        // A null point is ignored and leaves the bounds unchanged.
        if (pnt != null)
        {
            upperLeftx = pnt.x;
            upperLefty = pnt.y;

            recalc();
        }
    }

    /**
     * Ustawia wartosc  punktu w prawym dolnym!
     *
     * @param pnt nowy punkt prawy dolny
     */
    public void setLowerRight(Point pnt)
    {
        if (pnt != null)
        {
            lowerRightx = pnt.x;
            lowerRighty = pnt.y;

            recalc();
        }
    }


    /**
     * Pobiera  punkt  w lewym gornym
     *
     * @return punkt lewy gorny
     */
    public Point getUpperLeft()
    {
        return new Point(upperLeftx, upperLefty);
    }

    /**
     * @return obwiednia jako prostokat
     */
    public Rectangle toHODRectangle()
    {
        // The rectangle uses the inclusive width and height, so it covers the lower-right pixel.
        return new Rectangle(upperLeftx, upperLefty, bWidth, bHeight);
    }

    /**
     * Sprawdza, czy obwiednia ma dodatnia szerokosc i wysokosc.
     *
     * @return Czy obwiednia jest poprawna
     */
    public boolean isHODValid()
    {
        // Corners given in reverse order make the size zero or negative, and the bounds then count
        // as invalid.
        return bWidth > 0 && bHeight > 0;
    }

    /**
     * Na nowo przelicza
     */
    private void recalc()
    {
        calcHODHeight();
        calcHODWidth();
    }

    /**
     * Przelicz szerokosc ramki
     */
    private void calcHODWidth()
    {
        // The +1 makes the width inclusive: corners at 3 and 5 give a width of 3.
        bWidth = lowerRightx - upperLeftx + 1;
    }

    /**
     * Przeliczenie wysokosci ramki
     */
    private void calcHODHeight()
    {
        bHeight = lowerRighty - upperLefty + 1;
    }

    public String toString()
    {
        return "ulx - " + upperLeftx + ", uly - " + upperLefty + ", lrx - " + lowerRightx + ", lry - " + lowerRighty;
    }

}
