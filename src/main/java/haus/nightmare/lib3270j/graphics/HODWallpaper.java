/*
 * Paints one image into the rectangle a host component passes to paint. The image can be drawn
 * once in the middle, repeated as tiles from the top-left inset corner, or scaled to fill the area
 * inside the insets. paint stores that rectangle and the host on the inherited part state before
 * handing on to the inherited paint. paintHODView then picks a drawing helper by display mode, and
 * each helper reads the stored rectangle and passes the host as the image observer. Nothing is
 * drawn while the image or the host is null.
 */
package haus.nightmare.lib3270j.graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

public class HODWallpaper extends HODPart {
   public static final int HOD_TILE = 0;
   public static final int HOD_CENTER = 1;
   public static final int HOD_STRETCH = 2;
   private int display = HOD_CENTER;
   private Image rawImage;
   private Image backgroundImage;

   public HODWallpaper() {
      this(HOD_CENTER);
   }

   public HODWallpaper(int display) {
      this.setDisplay(display);
   }

   public HODWallpaper(Image image, int display) {
      this(display);
      this.setImage(image);
   }

   public void setDisplay(int display) {
      // Any value outside 0 to 2, such as 5 or -1, is not rejected but falls back to centring.
      if (display >= HOD_TILE && display <= HOD_STRETCH) {
         this.display = display;
      } else {
         this.display = HOD_CENTER;
      }

      this.backgroundImage = null;
   }

   public int getDisplay() {
      return this.display;
   }

   public void setImage(Image image) {
      this.rawImage = image;
      this.backgroundImage = null;
      this.repaint();
   }

   public Image getHODImage() {
      return this.rawImage;
   }

   @Override
   public void paint(Component parentComponent, Graphics graphics, int x, int y, int width, int height) {
      // These are stored before delegating because the drawing helpers read x, y, width, height
      // and the host from this state, not from the arguments.
      this.setBounds(x, y, width, height);
      this.setHODParent(parentComponent);
      super.paint(parentComponent, graphics, x, y, width, height);
   }

   @Override
   protected void paintHODView(Graphics graphics) {
      Image image = this.getHODImage();
      int display = this.getDisplay();
      Component parent = this.getHODParent();
      if (image != null && parent != null) {
         if (display == HOD_CENTER) {
            this.centerHODImage(graphics, image);
         } else if (display == HOD_TILE) {
            this.tileHODImage(graphics, image);
         } else if (display == HOD_STRETCH) {
            this.stretchHODImage(graphics, image);
         }

      }
   }

   protected void tileHODImage(Graphics graphics, Image image) {
      Dimension size = this.getImageSize(image);
      // getImageSize returns zero for an image whose size is not yet known, and the check then
      // skips tiling, which also avoids dividing by zero below.
      if (size.width > 0 && size.height > 0) {
         Insets insets = this.getInsets();
         int startX = this.x + insets.left;
         int startY = this.y + insets.top;
         int viewWidth = this.width - (insets.left + insets.right);
         int viewHeight = this.height - (insets.top + insets.bottom);
         // The extra column and row cover the partial tile at the far edge: a 100-pixel view with
         // 30-pixel tiles gets 100 / 30 + 1 = 4 columns, reaching 120 pixels.
         int cols = viewWidth / size.width + 1;
         int rows = viewHeight / size.height + 1;
         int x = startX;

         for (int c = 0; c < cols; ++c) {
            int y = startY;

            for (int r = 0; r < rows; ++r) {
               graphics.drawImage(image, x, y, this.getHODParent());
               y += size.height;
            }

            x += size.width;
         }

      }
   }

   protected void centerHODImage(Graphics graphics, Image image) {
      Dimension size = this.getImageSize(image);
      if (size.width > 0 && size.height > 0) {
         Insets insets = this.getInsets();
         // The image is centred against the full width and height: with x 0, no insets, width 100
         // and a 40-pixel image, x is 30. An image wider than the area gets a negative offset and
         // overhangs both sides.
         int x = this.x + insets.left + (this.width - size.width) / 2;
         int y = this.y + insets.top + (this.height - size.height) / 2;
         graphics.drawImage(image, x, y, this.getHODParent());
      }
   }

   protected void stretchHODImage(Graphics graphics, Image image) {
      Insets insets = this.getInsets();
      int x = this.x + insets.left;
      int y = this.y + insets.top;
      int w = this.width - (insets.left + insets.right);
      int h = this.height - (insets.top + insets.bottom);
      // There is no size check here, so the image is always scaled to the inset area whatever its
      // own dimensions.
      graphics.drawImage(image, x, y, w, h, this.getHODParent());
   }

   private Dimension getImageSize(Image image) {
      if (image == null) {
         return new Dimension(0, 0);
      } else {
         Component parent = this.getHODParent();
         // AWT returns -1 while an image's size is still unknown. A BufferedImage's own accessors
         // are then tried, and any remaining negative is clamped to 0.
         int w = image.getWidth(parent);
         int h = image.getHeight(parent);
         if (w <= 0 && image instanceof BufferedImage) {
            w = ((BufferedImage)image).getWidth();
            h = ((BufferedImage)image).getHeight();
         }

         return new Dimension(Math.max(0, w), Math.max(0, h));
      }
   }
}
