package haus.nightmare.lib3270j.graphics;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Class which handles transformations for HOD coordinate systems to screen coordinates
 */
public class HODTransform {

    /**
     * Transform parameters
     */
    private double transformX, transformY;

    /**
     * Domyślne wymiary znaku
     */
    private int defaultCharWidth;
    private int defaultCharHeight;

    // public methods

    /**
     * Konstruktor
     * @param newWidth Nowa szerokość znaku
     * @param newHeight Nowa wysokość znaku
     * @param hodCharWidth Domyślna szerokość znaku
     * @param hodCharHeight Domyślna wysokość znaku
     */
    public HODTransform(int newWidth, int newHeight, int hodCharWidth, int hodCharHeight) {
        defaultCharWidth = hodCharWidth;
        defaultCharHeight = hodCharHeight;
        resize(newWidth, newHeight);
    }

    /**
     * Przelicza współczynniki skalowania
     *
     * @param newWidth Nowa szerokość znaku
     * @param newHeight Nowa wysokość znaku
     */
    public void resize(int newWidth, int newHeight) {

        // A default size of zero or less gives a factor of 1.0 and avoids dividing by zero.
        transformX = defaultCharWidth > 0 ? (double) newWidth / defaultCharWidth : 1.0;
        transformY = defaultCharHeight > 0 ? (double) newHeight / defaultCharHeight : 1.0;
    }

    /**
     * Przetwarza obwiednię.
     *
     * @param bounds Obwiednia do przetworzenia
     * @return Zmieniona obwiednia.
     */
    public HODBounds calculate(HODBounds bounds) {
        if (bounds == null) {
            return null;
        }
        // Each corner is scaled and rounded half-up on its own, so the inclusive width is
        // recalculated from the rounded corners. For example, 3 × 1.5 + 0.5 truncates to 5.
        bounds.setHODUpperLeftX((int) (bounds.getHODUpperLeftX() * transformX + 0.5));
        bounds.setHODUpperLeftY((int) (bounds.getHODUpperLeftY() * transformY + 0.5));
        bounds.setHODLowerRightX((int) (bounds.getHODLowerRightX() * transformX + 0.5));
        bounds.setHODLowerRightY((int) (bounds.getHODLowerRightY() * transformY + 0.5));

        return bounds;
    }

    /**
     * Przetwarza punkt.
     *
     * @param point Punkt HODPoint dla przetworzenia.
     * @return Przekształcenie punktów.
     */
    public Point calculate(Point point) {
        if (point == null) {
            return null;
        }
        // This changes the given point in place and returns the same object.
        point.x = (int) (point.x * transformX + 0.5);
        point.y = (int) (point.y * transformY + 0.5);

        return point;
    }

    /**
     * Przetwarza ramkę.
     *
     * @param rectangle Rectangle dla przetworzenia.
     * @return Przekształcona rectangle.
     */
    public Rectangle calculate(Rectangle rectangle) {
        if (rectangle == null) {
            return null;
        }
        rectangle.x = (int) (rectangle.x * transformX + 0.5);
        rectangle.y = (int) (rectangle.y * transformY + 0.5);
        // The width and height are scaled on their own, so the far edge can differ by a pixel from
        // the scaled far corner.
        rectangle.width = (int) (rectangle.width * transformX + 0.5);
        rectangle.height = (int) (rectangle.height * transformY + 0.5);

        return rectangle;
    }

    public double getXTrans() {
        return transformX;
    }

    public double getYTrans() {

        return transformY;
    }
}
