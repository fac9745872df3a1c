package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Decodes GOCA drawing orders onto a GraphicsPlane, GOCA positions mapped onto the canvas by the
 * plane (through its GddmCoordinateTransform and viewing window). Coordinates are 16-bit signed.
 * <p>
 * Order formats: 0x00 is a one-byte no-op; the codes 0x08..0x3F with bit 3 set, and 0x68, are
 * two bytes (code, value); every other order is code, length, parameters. Orders of 0x80 and up
 * come in pairs: with bit 0x40 set they start at a given position (the first parameters), without
 * it at the current position.
 * <ul>
 * <li>0x0A colour, 0x26 extended colour (2 bytes; 0xFFnn is colour nn), 0x0C mix,
 * 0x0D background mix, 0x18 line type, 0x19 line width, 0x08 pattern set, 0x28 pattern symbol,
 * 0x38 character set (0 the base set, else the LCID of a loaded symbol set), 0x33 character cell
 * (width, height), 0x21 set current position (x, y), 0x22 arc parameters (P, Q, R, S).</li>
 * <li>0xC1/0x81 line: the points of a polyline.</li>
 * <li>0xC0/0x80 box: flags (0x40 fill, 0x20 outline; neither: outline), reserved, then the
 * corners (the given position first).</li>
 * <li>0xC7/0x87 full arc: centre, multiplier (integer byte, fraction byte).</li>
 * <li>0xE3/0xA3 partial arc: centre, multiplier, start and sweep angle (16.16 each, degrees),
 * with a line to its start.</li>
 * <li>0xC6/0x86 arc through three points.</li>
 * <li>0x68 begin area (flags: 0x40 draw the boundary, 0x20 non-zero winding rule), 0x60 end
 * area: the figures between are filled through FillArea in the current pattern.</li>
 * <li>0xC3/0x83 character string: EBCDIC codes in the current character cell, the position at
 * the bottom left of the first.</li>
 * <li>0xD1/0x91 begin image: top left corner, format, reserved, width, height; 0x92 image data
 * (rows of one bit a pixel); 0x93 end image draws it in the current colour.</li>
 * <li>0x70 begin segment (its parameters skipped); other orders are skipped by their length.</li>
 * </ul>
 */
public class GocaDecoder {

    private static final Logger log = Logger.getLogger(GocaDecoder.class.getName());

    /** The base character set of character strings. */
    private static final Charset BASE_SET = Charset.forName("IBM037");
    /** Straight pieces of a full turn of an arc. */
    private static final int ARC_STEPS = 72;

    private final GraphicsPlane plane;
    private ProgramSymbolManager programSymbolManager;
    /**
     * Volatile so a flag set on one thread is seen by readers on another.
     */
    private volatile boolean graphicsCursorActive;

    private int color, backgroundMix, lineType, lineWidth;
    private int patternSet, patternSymbol, charSet, cellWidth, cellHeight;
    private int arcP, arcQ, arcR, arcS;
    private int curX, curY;
    /** The area being built between Begin Area and End Area, else null. */
    private FillArea area;
    private boolean areaBoundary;
    /** The open figure of the area, in canvas pixels. */
    private final List<Point> figure = new ArrayList<>();
    /** The image being built (x, y, width, height), else null; its data. */
    private int[] image;
    private final ByteArrayOutputStream imageData = new ByteArrayOutputStream();
    private Font font;

    public GocaDecoder(GraphicsPlane plane) {
        this.plane = plane;
        resetDefaults();
    }

    public void setProgramSymbolManager(ProgramSymbolManager psm) { this.programSymbolManager = psm; }

    /** Decodes a stream of drawing orders, going on from the current attributes and position. */
    public void decodeStream(byte[] data, int off, int len) {
        // Clamped to the array, so a length past its end reads only what is there.
        int end = Math.min(data.length, off + len);
        int p = off;
        while (p < end) {
            int code = data[p] & 0xFF;
            if (code == 0x00) {
                p++;
            } else if (p + 1 >= end) {
                break;
            } else if ((code & 0xC8) == 0x08 || code == 0x68) {
                shortOrder(code, data[p + 1] & 0xFF);
                p += 2;
            } else {
                int n = data[p + 1] & 0xFF;
                // A truncated order ends decoding; the bytes after it are dropped.
                if (p + 2 + n > end) {
                    log.fine(String.format("GOCA order 0x%02X truncated", code));
                    break;
                }
                longOrder(code, data, p + 2, n);
                p += 2 + n;
            }
        }
    }

    /**
     * Decodes a procedure: GOCA segments, each a Begin Segment (0x70, length, then name (4),
     * flags (2), the length of the segment's orders (2), ...) followed by its orders. Each segment
     * starts from the drawing defaults, as GOCA has it; bytes after the last segment are decoded
     * as orders.
     */
    public void processProcedureOrders(byte[] data, int off, int len) {
        int end = Math.min(data.length, off + len);
        int p = off;
        while (p + 1 < end && (data[p] & 0xFF) == 0x70) {
            int body = p + 2 + (data[p + 1] & 0xFF);
            // The orders' length sits at parameter offset 6 (p + 8); with fewer than 8 parameter
            // bytes, or no room to read it, the segment runs to the end.
            int segLen = (data[p + 1] & 0xFF) >= 8 && p + 9 < end ? u16(data, p + 8) : end - body;
            // Never negative and never past the data, so a bad length cannot move p backwards or
            // overrun.
            segLen = Math.max(0, Math.min(segLen, end - body));
            resetDefaults();
            decodeStream(data, body, segLen);
            p = body + segLen;
        }
        if (p < end) decodeStream(data, p, end - p);
    }

    /** Drawing attributes and position back to the GOCA defaults; an open area or image is dropped. */
    public void resetDefaults() {
        // The mix lives in the plane, so it is reset there below.
        color = backgroundMix = lineType = 0;
        lineWidth = 1;
        patternSet = patternSymbol = charSet = 0;
        cellWidth = GddmCoordinateTransform.DEFAULT_CHAR_WIDTH;
        cellHeight = GddmCoordinateTransform.DEFAULT_CHAR_HEIGHT_16;
        arcP = arcS = 1;
        arcQ = arcR = 0;
        curX = curY = 0;
        area = null;
        figure.clear();
        image = null;
        plane.setMixMode(0);
    }

    /** Set by structured field 0x0F subtype 0x0F; cleared when the screen is erased. */
    public void setGraphicsCursorActive(boolean active) { this.graphicsCursorActive = active; }

    public boolean isGraphicsCursorActive() { return graphicsCursorActive; }

    private static int s16(byte[] d, int p) {
        return (short) u16(d, p);
    }

    private static int u16(byte[] d, int p) {
        return ((d[p] & 0xFF) << 8) | (d[p + 1] & 0xFF);
    }

    /** A 16.16 fixed-point value. */
    private static double fixed(byte[] d, int p) {
        // Signed integer half and unsigned fraction: 0x0001 0x8000 is 1.5, 0xFFFF 0x8000 is -0.5.
        return ((s16(d, p) << 16) | u16(d, p + 2)) / 65536.0;
    }

    private int argb() {
        return GocaConstants.getGocaColorArgb(color);
    }

    private void shortOrder(int code, int v) {
        switch (code) {
            case 0x08: patternSet = v; break;
            case 0x0A: color = v; break;
            case 0x0C: plane.setMixMode(v); break;
            case 0x0D: backgroundMix = v; break;
            case 0x18: lineType = v; break;
            // A width of 0 draws as 1.
            case 0x19: lineWidth = Math.max(1, v); break;
            case 0x28: patternSymbol = v; break;
            case 0x38: charSet = v; break;
            case 0x68:
                // Flag 0x20 passes 1 to FillArea, else 0; any open figure of an earlier area is
                // discarded.
                area = new FillArea((v & 0x20) != 0 ? 1 : 0);
                areaBoundary = (v & 0x40) != 0;
                figure.clear();
                break;
            default: log.finer(String.format("GOCA order 0x%02X ignored", code)); break;
        }
    }

    private void longOrder(int code, byte[] d, int p, int n) {
        // Bit 0x40 marks the given-position form; clearing it lets both forms share one case, e.g.
        // 0xC1 becomes 0x81.
        boolean given = code >= 0x80 && (code & 0x40) != 0;
        if (code >= 0x80) code &= 0xBF;
        // The position a given-position order starts at, and where its other parameters begin.
        int q = given ? p + 4 : p;
        int m = given ? n - 4 : n;
        // A given-position order too short for its 4-byte position is ignored.
        if (m < 0) return;
        int gx = given ? s16(d, p) : curX;
        int gy = given ? s16(d, p + 2) : curY;
        switch (code) {
            case 0x21: if (n >= 4) moveTo(s16(d, p), s16(d, p + 2)); break;
            case 0x22:
                if (n >= 8) {
                    arcP = s16(d, p); arcQ = s16(d, p + 2); arcR = s16(d, p + 4); arcS = s16(d, p + 6);
                }
                break;
            // 0xFF07 means colour 7; other values are kept, and argb falls back to index 0 for
            // those outside the table.
            case 0x26: if (n >= 2) { int v = u16(d, p); color = v >= 0xFF00 ? v & 0xFF : v; } break;
            case 0x33:
                if (n >= 4) {
                    // A zero or negative cell size falls back to the default.
                    cellWidth = s16(d, p) > 0 ? s16(d, p) : GddmCoordinateTransform.DEFAULT_CHAR_WIDTH;
                    cellHeight = s16(d, p + 2) > 0 ? s16(d, p + 2) : GddmCoordinateTransform.DEFAULT_CHAR_HEIGHT_16;
                }
                break;
            case 0x60: endArea(); break;
            case 0x81:
                if (given) moveTo(gx, gy);
                // Each point is 4 bytes; a trailing partial point is ignored.
                for (; m >= 4; q += 4, m -= 4) lineTo(s16(d, q), s16(d, q + 2));
                break;
            case 0x80:
                // The box's flags come before its corners.
                if (n >= (given ? 10 : 6)) {
                    int c = given ? p + 6 : p + 2;
                    box(d[p] & 0xFF, given ? s16(d, p + 2) : curX, given ? s16(d, p + 4) : curY,
                            s16(d, c), s16(d, c + 2));
                }
                break;
            case 0x87:
                if (m >= 2) {
                    // Integer byte plus fraction byte: 0x02 0x80 gives 2.5.
                    double mult = (d[q] & 0xFF) + (d[q + 1] & 0xFF) / 256.0;
                    arc(gx, gy, mult * arcP, mult * arcQ, mult * arcR, mult * arcS, 0, 2 * Math.PI, false);
                    // After a full arc the current position is its centre.
                    moveTo(gx, gy);
                }
                break;
            case 0xA3:
                if (m >= 16) {
                    // Centre at q, multiplier at q + 4, start and sweep angles at q + 8 and q +
                    // 12; the connecting line starts from the given position when there is one.
                    if (given) moveTo(gx, gy);
                    double mult = fixed(d, q + 4);
                    arc(s16(d, q), s16(d, q + 2), mult * arcP, mult * arcQ, mult * arcR, mult * arcS,
                            Math.toRadians(fixed(d, q + 8)), Math.toRadians(fixed(d, q + 12)), true);
                }
                break;
            case 0x86:
                if (m >= 8) {
                    if (given) moveTo(gx, gy);
                    threePointArc(s16(d, q), s16(d, q + 2), s16(d, q + 4), s16(d, q + 6));
                }
                break;
            case 0x83: chars(gx, gy, d, q, m); break;
            case 0x91:
                if (m >= 6) {
                    // Format and reserved bytes at q and q + 1 are not read; width and height
                    // follow them.
                    image = new int[] {gx, gy, u16(d, q + 2), u16(d, q + 4)};
                    imageData.reset();
                }
                break;
            // Data bytes are appended as they come, from p, since 0x92 has no given position; data
            // with no open image is dropped.
            case 0x92: if (image != null) imageData.write(d, p, n); break;
            case 0x93: endImage(); break;
            default: log.finer(String.format("GOCA order 0x%02X skipped", code)); break;
        }
    }

    /** Starts a new figure at a GOCA position. */
    private void moveTo(int x, int y) {
        // Closing first makes every move inside an area start a new polygon.
        closeFigure();
        curX = x;
        curY = y;
    }

    /** A line from the current position; inside an area it adds to the open figure instead. */
    private void lineTo(int x, int y) {
        // Converted when drawn, so the window and canvas size at this moment apply.
        Point a = plane.toCanvas(curX, curY);
        Point b = plane.toCanvas(x, y);
        if (area != null) {
            // The first line of a figure also adds its start point.
            if (figure.isEmpty()) figure.add(a);
            figure.add(b);
        } else {
            plane.drawLine(a.x, a.y, b.x, b.y, argb(), lineType, lineWidth);
        }
        curX = x;
        curY = y;
    }

    /** Hands the open figure to the area. */
    private void closeFigure() {
        // A figure of fewer than two points adds nothing.
        if (area != null && figure.size() >= 2) {
            int n = figure.size();
            int[] xs = new int[n], ys = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = figure.get(i).x;
                ys[i] = figure.get(i).y;
            }
            area.addPolygon(xs, ys, n);
        }
        figure.clear();
    }

    private void endArea() {
        if (area == null) return;
        closeFigure();
        FillArea a = area;
        // Cleared before filling, so orders after End Area draw directly again.
        area = null;
        fill(a, areaBoundary);
    }

    /** Fills in the current colour and pattern (the default pattern is solid). */
    private void fill(FillArea a, boolean boundary) {
        // Symbol 0 in a set below 0x40 is the default and is drawn as pattern 16, solid; other
        // symbols pass through as they are.
        int pattern = patternSymbol == 0 && patternSet < 0x40 ? 16 : patternSymbol;
        a.fill(plane, argb(), patternSet, pattern, boundary, argb(), lineType, lineWidth,
                backgroundMix == 2 ? 1 : 0, GocaConstants.getGocaColorArgb(8), programSymbolManager);
    }

    /** A box from corner (x0, y0) to (x1, y1); the current position stays at the first corner. */
    private void box(int flags, int x0, int y0, int x1, int y1) {
        boolean filled = (flags & 0x40) != 0;
        // Inside an open area, the box only adds its outline to that area. Outside one, a filled
        // box gets its own area, and an unfilled box is drawn as lines.
        FillArea own = area == null && filled ? new FillArea() : null;
        FillArea saved = area;
        if (own != null) area = own;
        moveTo(x0, y0);
        lineTo(x1, y0);
        lineTo(x1, y1);
        lineTo(x0, y1);
        lineTo(x0, y0);
        // This second move hands the outline to the area before filling and leaves the position at
        // the first corner.
        moveTo(x0, y0);
        if (own != null) {
            area = saved;
            fill(own, (flags & 0x20) != 0);
        }
    }

    /**
     * An arc of the ellipse that (P, Q, R, S) make of the unit circle: the points
     * (cx + P cos t + R sin t, cy + Q cos t + S sin t) from angle start through sweep (radians),
     * joined to the current position when connect, else starting a figure.
     */
    private void arc(double cx, double cy, double p, double q, double r, double s,
                     double start, double sweep, boolean connect) {
        // Steps scale with the sweep, at least 2: pi/2 gives 18; a zero sweep gives three equal
        // points.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / (2 * Math.PI) * ARC_STEPS));
        for (int i = 0; i <= steps; i++) {
            double t = start + sweep * i / steps;
            int x = (int) Math.round(cx + p * Math.cos(t) + r * Math.sin(t));
            int y = (int) Math.round(cy + q * Math.cos(t) + s * Math.sin(t));
            if (i == 0 && !connect) moveTo(x, y);
            else lineTo(x, y);
        }
    }

    /** The circular arc from the current position through (x1, y1) to (x2, y2). */
    private void threePointArc(int x1, int y1, int x2, int y2) {
        double ax = curX, ay = curY;
        // d is zero when the three points are in line; two straight lines are drawn instead.
        double d = 2 * (ax * (y1 - y2) + x1 * (y2 - ay) + x2 * (ay - y1));
        if (Math.abs(d) < 1e-9) {
            lineTo(x1, y1);
            lineTo(x2, y2);
            return;
        }
        // Squares in double: two squares of -32768 add to 2^31, which is past int.
        double a2 = ax * ax + ay * ay, b2 = (double) x1 * x1 + (double) y1 * y1, c2 = (double) x2 * x2 + (double) y2 * y2;
        double ux = (a2 * (y1 - y2) + b2 * (y2 - ay) + c2 * (ay - y1)) / d;
        double uy = (a2 * (x2 - x1) + b2 * (ax - x2) + c2 * (x1 - ax)) / d;
        double rad = Math.hypot(ax - ux, ay - uy);
        double t0 = Math.atan2(ay - uy, ax - ux);
        // Angles are measured counter-clockwise from the start: mid 90 and end 180 degrees sweep
        // +180, mid 270 and end 180 sweep -180.
        double toMid = turn(Math.atan2(y1 - uy, x1 - ux) - t0);
        double toEnd = turn(Math.atan2(y2 - uy, x2 - ux) - t0);
        // Counter-clockwise when that way passes the middle point first, else clockwise.
        arc(ux, uy, rad, 0, 0, rad, t0, toMid <= toEnd ? toEnd : toEnd - 2 * Math.PI, true);
    }

    /** An angle brought into [0, 2 pi). */
    private static double turn(double a) {
        // % keeps the sign, so -pi/2 becomes 3pi/2.
        double t = a % (2 * Math.PI);
        return t < 0 ? t + 2 * Math.PI : t;
    }

    /**
     * A character string, a cell per character from the position (the cell's bottom left) on:
     * a character of a loaded symbol set when the character set names one, else the base set's
     * glyph. The current position moves past the string.
     */
    private void chars(int gx, int gy, byte[] d, int p, int n) {
        Graphics g = plane.getGraphics();
        int argb = argb();
        for (int i = 0; i < n; i++) {
            // GOCA y grows upward, so the cell's top is at gy + cellHeight.
            Point tl = plane.toCanvas(gx + i * cellWidth, gy + cellHeight);
            Point br = plane.toCanvas(gx + (i + 1) * cellWidth, gy);
            int w = br.x - tl.x, h = br.y - tl.y;
            int code = d[p + i] & 0xFF;
            // A flat or inverted cell draws nothing; a missing symbol falls back to the base set's
            // glyph.
            if (h <= 0 || charSet != 0 && plane.drawSymbol(charSet, code, tl.x, tl.y, w, h, argb)) continue;
            // Glyphs are 3/4 of the cell height: 16 pixels give 12. The font is rebuilt only when
            // that size changes.
            int size = Math.max(1, h * 3 / 4);
            if (font == null || font.getSize() != size) font = new Font(Font.MONOSPACED, Font.PLAIN, size);
            g.setFont(font);
            g.setColor(new Color(argb, true));
            String s = new String(d, p + i, 1, BASE_SET);
            FontMetrics fm = g.getFontMetrics();
            // Centred across the cell, with the baseline lifted by the descent so descenders stay
            // inside.
            g.drawString(s, tl.x + (w - fm.stringWidth(s)) / 2, br.y - fm.getDescent());
        }
        // The position moves n cells even when characters were skipped.
        curX = gx + n * cellWidth;
        curY = gy;
    }

    /** Draws the image built since Begin Image at its top left corner in the current colour. */
    private void endImage() {
        if (image == null) return;
        int[] im = image;
        image = null;
        Point tl = plane.toCanvas(im[0], im[1]);
        // The bottom edge is y minus the height, as GOCA y grows upward.
        Point br = plane.toCanvas(im[0] + im[2], im[1] - im[3]);
        // A colour outside the table uses index 0.
        int ci = color >= 0 && color < GocaConstants.GOCA_COLORS.length ? color : 0;
        Image img = new HODBitImage(null, im[2], im[3], imageData.toByteArray(), ci, 1, true)
                .getHODImage(br.x - tl.x, br.y - tl.y, ci);
        // A null image draws nothing.
        if (img != null) plane.getGraphics().drawImage(img, tl.x, tl.y, null);
    }
}
