package haus.nightmare.lib3270j.graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;

/**
 * Obrazek rastrowy HOD wraz z jego wersjami w innych kolorach i rozmiarach
 */
public class HODBitImage {
    /**
     * Komponent, dla którego obrazek ma być pokazany
     */
    protected Component vComponent;

    /**
     * Rozmiary bazowe obrazka
     */
    protected Dimension iSize = new Dimension();

    /**
     * Rozmiary przeskalowanego obrazka
     */
    protected Dimension iScaledSize = new Dimension();

    /**
     * Pointer na dane obrazka
     */
    protected byte[] hImageData;

    /**
     * Głębia obrazka
     */
    protected int iDepth;

    /**
     * Długość skanowania
     */
    protected int iScanLength;

    /**
     * Dane obrazka przeskalowanego
     */
    protected byte[] iScaledImageData;

    /**
     * Czy używać kolorów GOCA
     */
    protected boolean _iUseGraphicColors;

    protected Image[] hImage;
    /**
     * Tablica elementów, czasami przelatywują wartości null.
     */
    protected Image[] iScaledImage;

    /**
     * Color used for the transparent background pixels.
     */
    protected int transparentBG = 0;

    /**
     * Bazowy kolor
     */
    protected int iBaseColor;

    /**
     * Creates an HOD image object in memory from a GDDM image.  The raw
     * image data is kept and interpreted on an as-needed basis; images of
     * other colors and sizes are built on demand.
     *
     * @param component    zródłowy komponent
     * @param ixSize       Szerokość obrazka
     * @param iySize       Wysokość obrazka
     * @param hImageData   Data
     * @param color        Kolor bazowy
     * @param depth        Głębia
     * @param useGocaColor UserGoacColors
     */
    public HODBitImage(Component component, int ixSize, int iySize, byte[] hImageData, int color, int depth, boolean useGocaColor) {
        // The component is only used to supply a background color for color index 0; when it is
        // null, index 0 goes through the color table like any other index.
        this.vComponent = component; // the component for which it is shown
        iSize.width = ixSize; //set base image size
        iSize.height = iySize;
        // A null data array becomes empty rather than failing, so every pixel comes out as the
        // transparent background.
        this.hImageData = (hImageData == null ? new byte[0] : hImageData); //play it safe with null pointers.
        this.iBaseColor = color;
        this.iDepth = depth;
        this._iUseGraphicColors = useGocaColor;
        // Monochrome images keep one cache slot per color index, 0 through 16, so any color can be
        // filtered and cached separately; other depths use a single slot because their colors come
        // from the data itself.
        hImage = new Image[depth == 1 ? 17 : 1];
        iScaledImage = new Image[depth == 1 ? 17 : 1];
        // The base image is built eagerly, but only in the slot for iBaseColor; all other colors
        // and sizes are derived later from that one image.
        buildHODImage(); //build the base image
    }

    /**
     * Gets the size of the base image data.  This is the default size of the
     * image.
     *
     * @return Dimension The size of the image.
     */
    public Dimension getImageSize() {
        return new Dimension(iSize);
    }

    /**
     * Gets the size of the last scaled image.
     *
     * @return Dimension The scaled size of the image.
     */
    public Dimension getImageScaledSize() {
        return new Dimension(iScaledSize);
    }

    /**
     * Returns an integer array as used by the produceImage method.
     *
     * @param baseColor The base color to use.
     * @return An array of integers for the specified raw data and baseColor.
     */
    public int[] getHODImageData(int baseColor) {
        int row, rowStart, out, col, colorIndex, bgColor, i;
        // One int per pixel in row-major order, matching the scan stride given to
        // MemoryImageSource in buildHODImage.
        int[] returnArray = new int[iSize.height * iSize.width]; //return integer array

        if (returnArray.length == 0) {
            return returnArray; //don't do anything
        }

        if (iDepth == 1) { //monochrome image
            bgColor = transparentBG;
            baseColor = getHODColor(baseColor); //get the actual color being used for this image in argb format
            // Each monochrome row is padded to whole bytes. For example, a width of 10 gives (10 +
            // 7) / 8 = 2 bytes per row.
            iScanLength = (iSize.width + 7) / 8; //get scan length
            // Rows stop early when the data runs out; the remaining pixels stay 0, which is the
            // same value as transparentBG.
            for (out = 0, row = 0, rowStart = 0; rowStart < hImageData.length && row < iSize.height; row++, rowStart += iScanLength) {
                for (col = 0; col < iSize.width; ) {
                    // The ARGB base color is computed once before the loop instead of once per
                    // pixel.
                    returnArray[out++] = getBit(hImageData, rowStart, col++) ? baseColor : bgColor;
                }
            }
        } else { //one color index per byte
            bgColor = transparentBG;
            iScanLength = iSize.width; // get scan length
            // Only as many pixels as both arrays allow are copied, so short data leaves the
            // remaining pixels at 0.
            for (i = 0; i < returnArray.length && i < hImageData.length; i++) {
                colorIndex = (hImageData[i] & 0xFF); //insure unsigned
                returnArray[i] = (colorIndex != 0) ? getHODColor(colorIndex) : bgColor; //0 = transparent pixel
            }
        }
        return returnArray;
    }

    /**
     * Gets an AWT image object in the base size of the GDDM image.
     *
     * @param baseGocaColor Base color to use, like red, green, blue, etc.
     * @return An AWT image object.
     */
    public Image getHODImage(int baseGocaColor) {
        return getHODImage(iSize.width, iSize.height, baseGocaColor);
    }

    /**
     * Gets an AWT image object of the specified size.  Built images are
     * cached in arrays indexed by color. If the height or length is 0, no
     * image is returned. This is because the image observer methods do not
     * like 0 size images.
     *
     * @param ixSize               horizontal size of the produced image
     * @param iySize               vertical size of the produced image
     * @param baseGocaColorIndex   Base color to use, like red, green, blue, etc.
     * @return Image An AWT image.
     */
    public Image getHODImage(int ixSize, int iySize, int baseGocaColorIndex) {
        Image newImage = null;
        HODColorChangeFilter filter;
        FilteredImageSource colorFilteredImage;
        boolean sameColor, baseSize, scaledSize;

        if (ixSize <= 0 || iySize <= 0) {
            return null; // images of zero size are not supported
        }

        scaledSize = baseSize = false; //indicate we don't have default or scaled images

        // Depth other than 1 always counts as same color, because its pixels carry their own color
        // indexes and slot 0 is the only slot.
        if (iBaseColor == baseGocaColorIndex || iDepth != 1) { //don't do base color - color will be used
            sameColor = true;
        } else {
            sameColor = false; //color's going to need changing
        }

        // The base size is checked first, so a request for the base size never overwrites the
        // scaled-size record.
        if (iSize.width == ixSize && iSize.height == iySize) { //has the same size been built?
            baseSize = true; //use image as it stands
        } else if (iScaledSize.width == ixSize && iScaledSize.height == iySize) { //was this size built already?
            scaledSize = true; //yes, use it
        }

        if (sameColor) { //do we have the same color as the base color?
            if (baseSize) {
                return hImage[iDepth == 1 ? baseGocaColorIndex : 0]; //return base color indexed (if needed) question mark
            } else if (scaledSize) { //scaled size already built?
                return iScaledImage[iDepth == 1 ? baseGocaColorIndex : 0]; //come back with scaled image indexed (if needed) question mark.
            } else {
                // Only one scaled size is remembered, and asking for a new size replaces it;
                // scaleHODImage drops the per-color scaled images of the old size.
                iScaledSize.width = ixSize; //scaled size
                iScaledSize.height = iySize;

                // Only the base color image is scaled; other colors are filtered from it.
                scaleHODImage();
                return iScaledImage[iDepth == 1 ? baseGocaColorIndex : 0]; //return indexed (if needed) question mark
            }
        }

        // Else,  here if we need to make the image a diff color.
        if (!baseSize && !scaledSize) { //this size has not been built yet
            iScaledSize.width = ixSize;
            iScaledSize.height = iySize;
            scaleHODImage();
        }

        // The colored image is looked up by the requested index, so an index outside 0 through 16
        // throws ArrayIndexOutOfBoundsException.
        newImage = baseSize ? hImage[baseGocaColorIndex] : iScaledImage[baseGocaColorIndex]; //already filtered?
        if (newImage != null) {
            return newImage;
        }

        Image baseImage;
        if (baseSize) {
            baseImage = hImage[iBaseColor]; //get base image (indexed ? question mark
        } else {
            baseImage = iScaledImage[iBaseColor]; //or the scaled base image
        }

        // The filter is built with a single color, which recolors every pixel with nonzero alpha
        // to an opaque version of that color and leaves fully transparent pixels as they are.
        filter = new HODColorChangeFilter(getHODColor(baseGocaColorIndex));
        if (baseImage != null) {
            colorFilteredImage = new FilteredImageSource(baseImage.getSource(), filter);
            newImage = Toolkit.getDefaultToolkit().createImage(colorFilteredImage);
            if (baseSize) {
                hImage[baseGocaColorIndex] = newImage; //save the filtered instance
            } else {
                iScaledImage[baseGocaColorIndex] = newImage; //save it for reuse
            }
            return newImage;
        }
        // This is reached when the base slot is empty, for example after a zero-size base image or
        // a failed scale.
        return null;
    }

    /**
     * Interpret the included GDDM image and create the base image
     * instance in memory. Images in other colors are filtered from it later.
     */
    private void buildHODImage() {
        int[] imageData;
        Image newImage;

        // This guard also keeps MemoryImageSource from being given a zero or negative size.
        if (iSize.width <= 0 || iSize.height <= 0) {
            return; // think we need a real size to built an image
        }

        imageData = getHODImageData(iBaseColor); // get the pixels of the image

        // The scan stride equals the width, so the pixel array has no padding between rows.
        MemoryImageSource mis = new MemoryImageSource(iSize.width, iSize.height, imageData, 0, iSize.width);
        newImage = Toolkit.getDefaultToolkit().createImage(mis);

        if (iDepth == 1) {
            hImage[iBaseColor] = newImage; //save the base image
        } else {
            hImage[0] = newImage; //save this
        }
    }

    /**
     * Scale the base image to the scaled size and store it.
     */
    private void scaleHODImage() {
        Image scaledImage;
        if (iScaledSize.width <= 0 || iScaledSize.height <= 0) {
            return; // must be a real size to built a scaled image
        }

        // Get the current image, so we can scale it. If null, then just return.
        scaledImage = hImage[iDepth == 1 ? iBaseColor : 0]; //get indexed question mark
        if (scaledImage != null) {
            // Other colors of the old size must not be returned for the new one.
            java.util.Arrays.fill(iScaledImage, null);
            // SCALE_FAST favors speed over smoothing. Only the base-color slot is rescaled here.
            iScaledImage[iDepth == 1 ? iBaseColor : 0] = scaledImage.getScaledInstance(iScaledSize.width, iScaledSize.height, Image.SCALE_FAST); //indexed?
        } else {
            return;
        }
    }

    /**
     * Gets the rgb value of an HOD color.
     *
     * @param baseColor The base color to translate into RGB.
     * @return The RGB value of a color in argb format.
     */
    private int getHODColor(int baseColor) {
        // Index 0 takes the component's background color so the pixel blends into the component.
        if (baseColor == 0x00 && this.vComponent != null) {
            //We use the background color so it makes the image transparent
            return this.vComponent.getBackground().getRGB();
        } else {
            // Get the real color from the GOCA color table.
            return (GocaConstants.getGocaColorArgb(baseColor));
        }
    }

    /**
     * Returns whether pixel pixPointer in the row starting at byte scanPointer is set. The most
     * significant bit comes first, so for pixel 9 the mask is 1 << (7 - 1) on the second byte.
     */
    private static boolean getBit(byte[] bitmap, int scanPointer, int pixPointer) {
        int scanPix = scanPointer + (pixPointer / 8); //get complete byte pointer

        // An index outside the array reads as an unset bit instead of throwing.
        if (scanPix < 0 || scanPix >= bitmap.length) {
            return false;
        }
        int bitMask = 1 << (7 - (pixPointer % 8)); //get bit pointer
        if ((bitmap[scanPix] & bitMask) == 0) { //bit off?
            return false;
        } else {
            return true;
        }
    }
}
