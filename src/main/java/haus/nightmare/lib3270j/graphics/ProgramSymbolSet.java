/*
 * Holds up to 191 glyph bitmaps, stored one byte per pixel, and turns a glyph into coloured pixels
 * on request. setSlot and clearSlot ignore an index outside 0 to 190, and getSlot returns null for
 * one. Each SymbolSlot maps its bytes to an ARGB int array for a given foreground and background,
 * wraps that array in a BufferedImage, and can resample it by nearest neighbour. Each stage caches
 * its last result keyed by colours, plus size for scaling, and both images are built from the
 * cached array. The slot's methods synchronize on the slot.
 */
package haus.nightmare.lib3270j.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class ProgramSymbolSet {
   public static final int NUM_SLOTS = 191;
   private int lcid = 0;
   /**
    * This flag is only stored and reported; the colour mapping reads each SymbolSlot's own
    * triple-plane flag instead.
    */
   private final boolean isTriplePlane;
   private final SymbolSlot[] slots = new SymbolSlot[NUM_SLOTS];

   public ProgramSymbolSet(boolean isTriplePlane) {
      this.isTriplePlane = isTriplePlane;
   }

   public int getLcid() {
      return this.lcid;
   }

   public void setLcid(int lcid) {
      this.lcid = lcid;
   }

   public boolean isTriplePlane() {
      return this.isTriplePlane;
   }

   public void clear() {
      for(int i = 0; i < NUM_SLOTS; ++i) {
         this.slots[i] = null;
      }

   }

   public void clearSlot(int index) {
      if (index >= 0 && index < NUM_SLOTS) {
         this.slots[index] = null;
      }

   }

   public void setSlot(int index, SymbolSlot slot) {
      if (index >= 0 && index < NUM_SLOTS) {
         this.slots[index] = slot;
      }

   }

   public SymbolSlot getSlot(int index) {
      return index >= 0 && index < NUM_SLOTS ? this.slots[index] : null;
   }

   public static class SymbolSlot {
      private final int width;
      private final int height;
      private final byte[] pixelData;
      private final boolean isTriplePlane;
      /**
       * Callers get the cached array and images themselves, so writing into one changes what later
       * calls with the same colours return.
       */
      private int[] cachedRgbArray;
      // Colours the cached RGB array was built with, kept apart from the image cache key
      private int cachedRgbFgRgb = -1;
      private int cachedRgbBgRgb = -1;
      /**
       * The -1 starting keys cannot give a false hit for a real colour of -1, because every cache
       * check also requires the cached object to be non-null.
       */
      private int cachedFgRgb = -1;
      private int cachedBgRgb = -1;
      private BufferedImage cachedImage;
      private BufferedImage cachedScaledImage;
      private int cachedTargetW = 0;
      private int cachedTargetH = 0;
      private int cachedScaledFgRgb = -1;
      private int cachedScaledBgRgb = -1;

      public SymbolSlot(int w, int h, byte[] pixels, boolean triplePlane) {
         // A non-positive width or height falls back to 9 by 16, so the pixel loops and image
         // constructors always get a positive size.
         this.width = w > 0 ? w : 9;
         this.height = h > 0 ? h : 16;
         this.pixelData = pixels;
         this.isTriplePlane = triplePlane;
      }

      public int getWidth() {
         return this.width;
      }

      public int getHeight() {
         return this.height;
      }

      public byte[] getPixelData() {
         return this.pixelData;
      }

      public byte[] getRawData() {
         return this.pixelData;
      }

      public boolean isTriplePlane() {
         return this.isTriplePlane;
      }

      /**
       * A slot with null or empty data still renders, as an all-background glyph, because
       * getRgbPixels reads missing bytes as 0.
       */
      public boolean isLoaded() {
         return this.pixelData != null && this.pixelData.length > 0;
      }

      public synchronized BufferedImage getScaledImage(int targetW, int targetH, int fgRgb, int bgRgb) {
         // A non-positive target dimension is not an error and returns the unscaled image.
         if (targetW > 0 && targetH > 0) {
            // A native-size request goes to the unscaled cache, which leaves the scaled cache
            // holding its last real resampling.
            if (targetW == this.width && targetH == this.height) {
               return this.getImage(fgRgb, bgRgb);
            } else if (this.cachedScaledImage != null && this.cachedTargetW == targetW && this.cachedTargetH == targetH && this.cachedScaledFgRgb == fgRgb && this.cachedScaledBgRgb == bgRgb) {
               return this.cachedScaledImage;
            } else {
               int[] rgb = this.getRgbPixels(fgRgb, bgRgb);
               // A TYPE_INT_ARGB raster is a DataBufferInt, so the RGB values are written into it
               // directly.
               BufferedImage img = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
               DataBufferInt d = (DataBufferInt)img.getRaster().getDataBuffer();
               int[] dst = d.getData();

               // Nearest-neighbour scaling
               for(int y = 0; y < targetH; ++y) {
                  // Integer division maps each target pixel back to a source pixel: scaling a
                  // 9-wide glyph to 18 sends x 5 to 5 * 9 / 18 = 2. Because x is below targetW,
                  // srcX stays below width.
                  int srcY = y * this.height / targetH;
                  int srcRow = srcY * this.width;
                  int dstRow = y * targetW;

                  for(int x = 0; x < targetW; ++x) {
                     int srcX = x * this.width / targetW;
                     dst[dstRow + x] = rgb[srcRow + srcX];
                  }
               }

               this.cachedScaledImage = img;
               this.cachedTargetW = targetW;
               this.cachedTargetH = targetH;
               this.cachedScaledFgRgb = fgRgb;
               this.cachedScaledBgRgb = bgRgb;
               return img;
            }
         } else {
            return this.getImage(fgRgb, bgRgb);
         }
      }

      public synchronized BufferedImage getImage(int fgRgb, int bgRgb) {
         if (this.cachedImage != null && this.cachedFgRgb == fgRgb && this.cachedBgRgb == bgRgb) {
            return this.cachedImage;
         } else {
            int[] rgb = this.getRgbPixels(fgRgb, bgRgb);
            BufferedImage img = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
            DataBufferInt d = (DataBufferInt)img.getRaster().getDataBuffer();
            // The raster holds exactly width * height ints, the array's length, so the copy fills
            // it. The colours are stored as ARGB, so their top byte sets alpha and a value like
            // 0x00FFFFFF is fully transparent.
            System.arraycopy(rgb, 0, d.getData(), 0, rgb.length);
            this.cachedImage = img;
            this.cachedFgRgb = fgRgb;
            this.cachedBgRgb = bgRgb;
            return img;
         }
      }

      public synchronized int[] getRgbPixels(int fgRgb, int bgRgb) {
         if (this.cachedRgbArray != null && this.cachedRgbFgRgb == fgRgb && this.cachedRgbBgRgb == bgRgb) {
            return this.cachedRgbArray;
         } else {
            int[] rgb = new int[this.width * this.height];

            for(int y = 0; y < this.height; ++y) {
               for(int x = 0; x < this.width; ++x) {
                  int idx = y * this.width + x;
                  // Bytes past the end of short pixel data, or every byte when it is null, read as
                  // 0 and become background.
                  int value = this.pixelData != null && idx < this.pixelData.length ? this.pixelData[idx] & 255 : 0;
                  if (value == 0) {
                     rgb[idx] = bgRgb;
                  } else if (!this.isTriplePlane) {
                     rgb[idx] = fgRgb;
                  } else {
                     int color;
                     // In triple-plane mode the low three bits select a palette colour. Bits 0, 1
                     // and 2 map to palette entries 2, 4 and 1, so a value of 1 selects
                     // GOCA_COLORS[2]. Values whose low bits are zero fall back to background.
                     switch(value & 7) {
                     case 0:
                     default:
                        color = bgRgb;
                        break;
                     case 1:
                        color = GocaConstants.GOCA_COLORS[2];
                        break;
                     case 2:
                        color = GocaConstants.GOCA_COLORS[4];
                        break;
                     case 3:
                        color = GocaConstants.GOCA_COLORS[6];
                        break;
                     case 4:
                        color = GocaConstants.GOCA_COLORS[1];
                        break;
                     case 5:
                        color = GocaConstants.GOCA_COLORS[3];
                        break;
                     case 6:
                        color = GocaConstants.GOCA_COLORS[5];
                        break;
                     case 7:
                        color = GocaConstants.GOCA_COLORS[7];
                     }

                     rgb[idx] = color;
                  }
               }
            }

            // The array is kept as the cache for these colours: getImage copies it into its
            // raster, and getScaledImage samples from it.
            this.cachedRgbArray = rgb;
            this.cachedRgbFgRgb = fgRgb;
            this.cachedRgbBgRgb = bgRgb;
            return rgb;
         }
      }
   }
}
