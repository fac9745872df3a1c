/*
 * Collects polygon edges and rasterises them onto a GraphicsPlane with a scanline algorithm, using
 * either the even-odd or the non-zero winding rule, then can stroke each polygon's outline.
 * addEdge and addPolygon fill two shared stores: the non-horizontal edges, which the scanline pass
 * reads, and the raw vertex arrays of each subpath, which only the outline pass reads. clear and
 * dispose empty both stores. Each span is painted solid, from an 8-row built-in bit pattern, or
 * from a program symbol looked up through ProgramSymbolManager. getImage renders onto a scratch
 * plane, crops it to getBounds and can recolour the result with a pixel pattern. Every public
 * method is synchronized on the instance, so edits and fills on one object do not interleave.
 */
package haus.nightmare.lib3270j.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图形填充区域类。
 * <p>
 * 通过 addEdge()/addPolygon() 添加边，使用多边形扫描线算法填充。
 * </p>
 */
public class FillArea {

    /**
     * 填充边缘线段。
     */
    public static class Edge {
        public final double x1;
        public final double y1;
        public final double x2;
        public final double y2;
        public final int direction;

        public Edge(double x1, double y1, double x2, double y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            // The direction is +1 when y grows from the start point to the end point, otherwise
            // -1; the non-zero rule in fill adds it at each crossing, so loops of opposite
            // orientation cancel.
            this.direction = (y2 > y1) ? 1 : -1;
        }
    }

    // 填充规则与java.awt.geom.PathIterator静态常量一致
    // WIND_EVEN_ODD = 0, WIND_NON_ZERO = 1
    private int fillRule = PathIterator.WIND_EVEN_ODD;

    /** 填充边缘线段列表 */
    private final List<Edge> edges;

    // 多子路径管理 - 每个子路径的顶点存储为原始double坐标
    private final List<double[]> subpathsX;
    /**
     * This list and subpathsX run in parallel, so index i in both is the same subpath. A subpath
     * is kept even when all its segments are horizontal and yield no edges.
     */
    private final List<double[]> subpathsY;

    /** 填充前景色 (ARGB) */
    private int fillColor = 0xFFFFFFFF;

    /** OR 填充模式标志 */
    private boolean fillModeOR = false;

    /**
     * This flag is cleared by set8x8Pattern or setRGBPattern, and no method in this class sets it
     * back to true.
     */
    private boolean solidFill = true;  // true=实心填充, false=图案填充
    // 像素级图案数据 (ARGB) 及其尺寸
    private int[] pixelPattern;
    /**
     * getImage uses these sizes as modulus divisors, so they must stay positive; setRGBPattern
     * accepts only positive sizes.
     */
    private int patternWidth = 8;
    private int patternHeight = 8;

    /**
     * 创建一个自填充区域对象。
     */
    public FillArea() {
        edges = new ArrayList<>();
        subpathsX = new ArrayList<>();
        subpathsY = new ArrayList<>();
    }

    /**
     * 创建一个自填充区域对象。
     * @param fillRule 填充规则: 0=奇偶规则, 1=非零环绕
     */
    public FillArea(int fillRule) {
        this();
        // The rule is stored unchecked; fill treats every value other than WIND_NON_ZERO as
        // even-odd.
        this.fillRule = fillRule;
    }

    /**
     * 创建支持多段线段的填充区域对象。
     * 在第n段结束点和第n+1段起始点之间无连接，相当于复位当前点。
     *
     * @param xPoints 横坐标数组
     * @param yPoints 纵坐标数组
     * @param subpathVertexCount 子路径顶点数目数组
     * @param pathCount 多段线段个数
     * @param fillColor 填充颜色
     */
    public FillArea(int[] xPoints, int[] yPoints, int[] subpathVertexCount,
                    int pathCount, Color fillColor) {
        this();
        if (fillColor != null) {
            this.fillColor = fillColor.getRGB();
        }

        // 按子路径分割并添加
        if (xPoints != null && yPoints != null && subpathVertexCount != null) {
            // The offset advances by every count, even for a skipped entry, so a bad count does
            // not shift later subpaths. For counts {3,1,4}, points 0..2 form a polygon, entry 1 is
            // skipped, and points 4..7 form the next polygon.
            int offset = 0;
            for (int p = 0; p < pathCount && p < subpathVertexCount.length; p++) {
                int count = subpathVertexCount[p];
                // Entries with fewer than two vertices, or entries that run past either array, are
                // skipped rather than truncated.
                if (count >= 2 && offset + count <= xPoints.length
                    && offset + count <= yPoints.length) {
                    int[] subX = new int[count];
                    int[] subY = new int[count];
                    System.arraycopy(xPoints, offset, subX, 0, count);
                    System.arraycopy(yPoints, offset, subY, 0, count);
                    addPolygon(subX, subY, count);
                }
                offset += count;
            }
        }
    }

    /**
     * 获取区域边界。
     * @return 填充区域边界的最小矩形框
     */
    public synchronized Rectangle getBounds() {
        if (edges.isEmpty()) {
            return new Rectangle(0, 0, 0, 0);
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
        // smallest positive one.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Edge e : edges) {
            minX = Math.min(minX, Math.min(e.x1, e.x2));
            minY = Math.min(minY, Math.min(e.y1, e.y2));
            maxX = Math.max(maxX, Math.max(e.x1, e.x2));
            maxY = Math.max(maxY, Math.max(e.y1, e.y2));
        }
        int x = (int) Math.floor(minX);
        int y = (int) Math.floor(minY);
        // The +1 makes the far column inclusive. For x from 2.3 to 7.0: x=2, and width = 7 - 2 + 1
        // = 6, which covers pixel columns 2 through 7.
        int width = (int) Math.ceil(maxX) - x + 1;
        int height = (int) Math.ceil(maxY) - y + 1;
        return new Rectangle(x, y, Math.max(0, width), Math.max(0, height));
    }

    /**
     * 设置填充模式为"或操作" (OR)。
     */
    public synchronized void setFillModeOR() {
        this.fillModeOR = true;
    }

    /**
     * 判断是否为OR填充模式。
     */
    public synchronized boolean isFillModeOR() {
        return fillModeOR;
    }

    /**
     * 设置单色8×8像素模式。
     * 将8字节的位图数据转换为实际的8x8像素图案。
     * 每一位代表一个像素，1=前景色, 0=透明。
     *
     * @param bitmapData 8字节的位图数据
     */
    public synchronized void set8x8Pattern(byte[] bitmapData) {
        this.solidFill = false;
        this.patternWidth = 8;
        this.patternHeight = 8;
        // The array is filled row-major as col + row*8, and the high bit of each byte is the
        // leftmost column. A fresh int array starts at 0, so rows that bitmapData lacks stay
        // transparent. For example, byte 0x80 in row 0 sets only pixel (0,0).
        this.pixelPattern = new int[64];
        if (bitmapData != null) {
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    if (row < bitmapData.length) {
                        int byteVal = bitmapData[row] & 0xFF;
                        int bit = (byteVal >> (7 - col)) & 0x01;
                        // The colour is read from fillColor at this call, and fillColor is only
                        // assigned in a constructor.
                        pixelPattern[col + row * 8] = (bit == 1) ? fillColor : 0;
                    }
                }
            }
        }
    }

    /**
     * 设置像素图案数据。
     * 参数无效（null 或尺寸不为正）时保持原状态不变。
     *
     * @param rgbData RGB颜色数组(ARGB格式)
     * @param width 图片宽度
     * @param height 图片高度
     */
    public synchronized void setRGBPattern(int[] rgbData, int width, int height) {
        if (width > 0 && height > 0 && rgbData != null) {
            this.solidFill = false;
            this.patternWidth = width;
            this.patternHeight = height;
            // The caller's array is kept by reference. getImage indexes it up to width*height-1,
            // so it must hold at least that many entries.
            this.pixelPattern = rgbData;
        }
    }

    /**
     * 获取填充后的图像。
     * @return 带透明颜色的填充图像
     */
    public synchronized Image getImage() {
        Rectangle bounds = getBounds();
        if (bounds.width > 0 && bounds.height > 0) {
            // The plane spans from the origin to the far corner of the bounds, so edge coordinates
            // need no translation. The copy drawn at -bounds.x/-bounds.y then crops it.
            GraphicsPlane plane = new GraphicsPlane(
                bounds.x + bounds.width, bounds.y + bounds.height);
            // The area is filled solid (pattern 16); a pixel pattern then colours its pixels.
            fill(plane, solidFill ? fillColor : 0xFFFFFFFF, 0, 16, false, 0, 0, 1, 0, 0, null);
            BufferedImage img = new BufferedImage(
                bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.getGraphics();
            g.drawImage(plane.getImage(), -bounds.x, -bounds.y, null);
            g.dispose();
            if (!solidFill) {
                // The pattern tiles from the origin, like the built-in ones.
                for (int y = 0; y < bounds.height; y++) {
                    for (int x = 0; x < bounds.width; x++) {
                        // The pattern is indexed by absolute plane coordinates. With bounds.x=10
                        // and a pattern width of 8, the first image column takes pattern column 2.
                        int i = (bounds.y + y) % patternHeight * patternWidth + (bounds.x + x) % patternWidth;
                        // Only pixels the fill reached are recoloured; pixels still 0 count as
                        // outside the area.
                        if (img.getRGB(x, y) != 0) img.setRGB(x, y, pixelPattern[i]);
                    }
                }
            }
            return img;
        }
        // An area with no extent gives a 1x1 fully transparent image rather than null.
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * 释放资源。
     */
    public synchronized void dispose() {
        edges.clear();
        subpathsX.clear();
        subpathsY.clear();
        // Unlike clear, this also drops the pixel pattern, but it leaves solidFill and the pattern
        // size as they were.
        pixelPattern = null;
    }

    /**
     * 设置填充规则。
     * @param rule 填充规则: 0=奇偶规则, 1=非零环绕
     */
    public synchronized void setFillRule(int rule) {
        this.fillRule = rule;
    }

    /**
     * 获取填充规则。
     * @return 填充规则: 0=奇偶规则, 1=非零环绕
     */
    public synchronized int getFillRule() {
        return fillRule;
    }

    /**
     * 向填充区域添加边缘线段。
     * 如果线段为水平线(y1=y2)，不予添加。
     * @param x1 起点横坐标
     * @param y1 起点纵坐标
     * @param x2 终点横坐标
     * @param y2 终点纵坐标
     */
    public synchronized void addEdge(double x1, double y1, double x2, double y2) {
        // 不添加水平线
        if (Math.abs(y1 - y2) > 1e-6) {
            // Horizontal edges are dropped because they never cross a scanline under fill's
            // half-open test and would divide by a near-zero dy when the crossing is interpolated.
            edges.add(new Edge(x1, y1, x2, y2));
        }
    }

    /**
     * 向填充区域添加边缘线段。
     * @param x1 起点横坐标
     * @param y1 起点纵坐标
     * @param x2 终点横坐标
     * @param y2 终点纵坐标
     */
    public synchronized void addEdge(int x1, int y1, int x2, int y2) {
        addEdge((double) x1, (double) y1, (double) x2, (double) y2);
    }

    /**
     * 向填充区域添加由绘点数组描述的多边形。
     * @param xPoints 横坐标数组
     * @param yPoints 纵坐标数组
     * @param count 绘点数目
     */
    public synchronized void addPolygon(double[] xPoints, double[] yPoints,
                                       int count) {
        // A count above the array lengths is clamped to the shorter array, and a count below 2
        // adds nothing, not even a subpath.
        if (xPoints == null || yPoints == null || count < 2) return;
        int n = Math.min(count, Math.min(xPoints.length, yPoints.length));

        // 存储原始double坐标子路径
        double[] subX = new double[n];
        double[] subY = new double[n];
        System.arraycopy(xPoints, 0, subX, 0, n);
        System.arraycopy(yPoints, 0, subY, 0, n);
        // The vertices are stored before the edges are added, so the outline pass can draw
        // segments that addEdge drops as horizontal.
        subpathsX.add(subX);
        subpathsY.add(subY);

        // 添加边缘线段
        for (int i = 0; i < n - 1; i++) {
            addEdge(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
        }
        // 自动闭合多边形
        if (n >= 3) {
            // The closing edge is added only when the first and last points differ, so an already
            // closed ring gets no zero-length edge. Two points give one segment and no closing
            // edge, which would retrace it.
            if (Math.abs(xPoints[0] - xPoints[n - 1]) > 1e-6
                || Math.abs(yPoints[0] - yPoints[n - 1]) > 1e-6) {
                addEdge(xPoints[n - 1], yPoints[n - 1], xPoints[0], yPoints[0]);
            }
        }
    }

    /**
     * 向填充区域添加由绘点数组描述的多边形。
     * @param xPoints 横坐标数组
     * @param yPoints 纵坐标数组
     * @param count 绘点数目
     */
    public synchronized void addPolygon(int[] xPoints, int[] yPoints, int count) {
        if (xPoints == null || yPoints == null || count < 2) return;
        // The count is clamped before conversion so that the double overload receives arrays
        // exactly n long.
        int n = Math.min(count, Math.min(xPoints.length, yPoints.length));
        double[] dx = new double[n];
        double[] dy = new double[n];
        for (int i = 0; i < n; i++) {
            dx[i] = xPoints[i];
            dy[i] = yPoints[i];
        }
        addPolygon(dx, dy, n);
    }

    /**
     * 判断区域是否为空。
     * @return true=区域为空
     */
    public synchronized boolean isEmpty() {
        // A polygon made only of horizontal segments makes this false even though getEdgeCount is
        // 0.
        return edges.isEmpty() && subpathsX.isEmpty();
    }

    /**
     * 获取边缘线段个数。
     * @return 边缘线段个数
     */
    public synchronized int getEdgeCount() {
        return edges.size();
    }

    /**
     * 获取子路径个数。
     * @return 子路径个数
     */
    public synchronized int getSubpathCount() {
        return subpathsX.size();
    }

    /**
     * 清除区域内的所有数据。
     */
    public synchronized void clear() {
        edges.clear();
        subpathsX.clear();
        subpathsY.clear();
    }

    /**
     * 以给定多边形替换区域内容并填充。
     * <p>
     * 如果外边框颜色为0，则不绘制外边框。
     * </p>
     *
     * @param plane 当前画布
     * @param xPoints 横坐标数组
     * @param yPoints 纵坐标数组
     * @param count 绘点数目
     * @param fillColor 填充颜色 (ARGB)
     * @param pattern 填充图案号
     * @param boundary 是否绘制外边框
     * @param boundaryColor 外边框颜色 (ARGB)
     * @param boundaryType 外边框线型
     * @param boundaryWidth 外边框线宽
     * @param mixMode 混合模式
     * @param bgColor 背景颜色 (ARGB)
     */
    public synchronized void fill(GraphicsPlane plane, int[] xPoints, int[] yPoints,
                                 int count, int fillColor, int pattern,
                                 boolean boundary, int boundaryColor, int boundaryType,
                                 int boundaryWidth, int mixMode, int bgColor) {
        // The area's previous contents are discarded. The call passes patSetId 0 and no symbol
        // manager, so only built-in patterns are possible.
        this.clear();
        this.addPolygon(xPoints, yPoints, count);
        fill(plane, fillColor, 0, pattern, boundary, boundaryColor, boundaryType, boundaryWidth, mixMode, bgColor, null);
    }

    /**
     * Area fill（使用当前填充规则）。
     * @param plane 画板对象
     * @param fillColor 填充颜色 (ARGB)
     * @param patSetId 图案集ID
     * @param pattern 填充图案号
     * @param boundary 是否绘制外边框
     * @param boundaryColor 外边框颜色 (ARGB)
     * @param boundaryType 外边框线型
     * @param boundaryWidth 外边框线宽
     * @param mixMode 混合模式
     * @param bgColor 背景颜色 (ARGB)
     * @param symbolManager 程序符号管理器（图案集ID≥64时用于加载图案符号）
     */
    public synchronized void fill(GraphicsPlane plane, int fillColor, int patSetId,
                                 int pattern, boolean boundary, int boundaryColor, int boundaryType,
                                 int boundaryWidth, int mixMode, int bgColor,
                                 ProgramSymbolManager symbolManager) {
        // The stored fillRule is used here; the twelve-argument overload accepts a rule per call
        // instead.
        fill(plane, fillColor, patSetId, pattern, boundary, boundaryColor, boundaryType, boundaryWidth, mixMode, bgColor, fillRule, symbolManager);
    }

    /** 边缘交点计算内部类 */
    private static class NodeIntersection implements Comparable<NodeIntersection> {
        /**
         * x is where an edge crosses the scanline and dir is that edge's direction. Ordering
         * compares x only, and Collections.sort is stable, so crossings with equal x keep their
         * edge order.
         */
        final double x;
        final int dir;
        NodeIntersection(double x, int dir) { this.x = x; this.dir = dir; }
        @Override
        public int compareTo(NodeIntersection o) { return Double.compare(this.x, o.x); }
    }

    /**
     * Area fill。
     * <p>
     * 如果外边框颜色为0，则不绘制外边框。
     * </p>
     * 使用多边形扫描线算法支持非零环绕规则和奇偶规则。
     * @param plane 画板对象
     * @param fillColor 填充颜色
     * @param fillRule 填充规则: 0=奇偶规则(WIND_EVEN_ODD), 1=非零环绕(WIND_NON_ZERO)
     * @param boundary 是否绘制外边框
     */
    public synchronized void fill(GraphicsPlane plane, int fillColor, int patSetId,
                                 int pattern, boolean boundary, int boundaryColor, int boundaryType,
                                 int boundaryWidth, int mixMode, int bgColor, int fillRule,
                                 ProgramSymbolManager symbolManager) {
        if (plane == null) return;
        if (edges.isEmpty() && subpathsX.isEmpty()) return;

        // 获取画布实际像素尺寸
        int canvasW = plane.getCanvasWidth();
        int canvasH = plane.getCanvasHeight();
        if (canvasW <= 0 || canvasH <= 0) return;

        // A fillColor of 0 is replaced by the first entry of GocaConstants.GOCA_COLORS.
        int color = fillColor != 0 ? fillColor : GocaConstants.GOCA_COLORS[0];
        // 前景色为黑色且混合模式为0、2或3时不填充
        boolean offMixFg = (color & 0x00FFFFFF) == 0;
        // Only the RGB bits are tested, so alpha is ignored: 0xFF000000 with mixMode 2 paints
        // nothing. The boundary can still be drawn.
        boolean skipFill = offMixFg && (mixMode == 0 || mixMode == 2
            || mixMode == 3);
        // 混合模式1时，图案的空白像素以背景色绘制
        boolean opaque = mixMode == 1;
        // 图案集ID≥64时使用程序符号集中的图案
        boolean useSymbolPattern = patSetId >= 64;

        // 跳过不可见的填充：图案15，或绘制外边框时的图案0
        if (!skipFill && pattern != 15 && (pattern != 0 || !boundary)) {
            // ---- 扫描线多边形填充 ----
            // 计算填充区域的Y范围
            double minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;
            for (Edge e : edges) {
                if (e.y1 < minY) minY = e.y1;
                if (e.y2 < minY) minY = e.y2;
                if (e.y1 > maxY) maxY = e.y1;
                if (e.y2 > maxY) maxY = e.y2;
            }
            // The scan rows are clamped to the canvas, with floor and ceil widening to whole rows.
            int startY = Math.max(0, (int) Math.floor(minY));
            int endY = Math.min(canvasH - 1, (int) Math.ceil(maxY));

            java.util.List<NodeIntersection> nodes = new java.util.ArrayList<>();

            // 图案数据: useSymbolPattern时从SymbolSet获取，否则从PATTERN_DATA取得
            byte[] patternData = null;
            ProgramSymbolSet.SymbolSlot symSlot = null;
            if (useSymbolPattern && symbolManager != null) {
                symSlot = symbolManager.getSymbol(patSetId, pattern);
            }
            // A failed or unrequested symbol lookup falls back to the built-in table, and
            // out-of-range numbers fall back to entry 0. Pattern 16 is painted solid by its own
            // branch whatever entry it gets here.
            if (symSlot == null) {
                if (pattern >= 0 && pattern < GraphicsPlane.PATTERN_DATA.length) {
                    patternData = GraphicsPlane.PATTERN_DATA[pattern];
                } else {
                    // 未知图案号，使用图案号0
                    patternData = GraphicsPlane.PATTERN_DATA[0];
                }
            }

            for (int y = startY; y <= endY; y++) {
                nodes.clear();
                // Sampling at the row centre, together with the half-open test below, counts a
                // vertex shared by two edges once. An edge ending exactly on the sample line
                // counts only on its lower-y side.
                double scanlineY = y + 0.5;

                for (Edge e : edges) {
                    if ((e.y1 < scanlineY && e.y2 >= scanlineY)
                        || (e.y2 < scanlineY && e.y1 >= scanlineY)) {
                        // This is linear interpolation along the edge. For the edge (0,0)-(10,10)
                        // at scanlineY 4.5, x = 0 + 4.5/10*10 = 4.5.
                        double x = e.x1 + (scanlineY - e.y1) / (e.y2 - e.y1) * (e.x2 - e.x1);
                        nodes.add(new NodeIntersection(x, e.direction));
                    }
                }

                Collections.sort(nodes);

                // 遍历边缘交点填充
                if (fillRule == PathIterator.WIND_NON_ZERO) {
                    // The direction sum runs left to right, and the span up to the next crossing
                    // is filled while the sum is non-zero. For two overlapping loops of the same
                    // orientation the sums go 1, 2, 1, 0, so the overlap stays filled, whereas
                    // even-odd would leave it empty.
                    int wind = 0;
                    for (int i = 0; i < nodes.size() - 1; i++) {
                        wind += nodes.get(i).dir;
                        if (wind != 0) {
                            // Both crossings are rounded and the right end is inclusive, so a span
                            // from 2.4 to 5.6 paints columns 2 through 6, clamped to the canvas.
                            int x1 = Math.max(0, (int) Math.round(nodes.get(i).x));
                            int x2 = Math.min(canvasW - 1, (int) Math.round(nodes.get(i + 1).x));
                            for (int px = x1; px <= x2; px++) {
                                if (symSlot != null) {
                                    // 图案符号：查询单个像素在符号位图中的开/关
                                    int symW = symSlot.getWidth();
                                    int symH = symSlot.getHeight();
                                    // The symbol tiles from the canvas origin, and each byte of
                                    // its pixel data is one pixel, where non-zero means on. An
                                    // index past the data reads as off.
                                    int tx = (symW > 0) ? px % symW : 0;
                                    int ty = (symH > 0) ? y % symH : 0;
                                    byte[] bitmap = symSlot.getPixelData();
                                    int idx = ty * symW + tx;
                                    boolean pixelOn = bitmap != null && idx < bitmap.length && bitmap[idx] != 0;
                                    if (pixelOn) {
                                        plane.setPixel(px, y, color);
                                    } else if (opaque) {
                                        plane.setPixel(px, y, bgColor);
                                    }
                                } else if (pattern == 16) {
                                    // 图案16: 实心填充
                                    plane.setPixel(px, y, color);
                                } else if (patternData != null) {
                                    // The row is y mod 8 and bit 7 is the leftmost pixel. At
                                    // px=10, y=3, row 3 is shifted right by 7-2=5.
                                    int byteVal = patternData[y & 7] & 0xFF;
                                    int bit = (byteVal >> (7 - (px & 7))) & 0x01;
                                    if (bit != 0) {
                                        plane.setPixel(px, y, color);
                                    } else if (opaque) {
                                        plane.setPixel(px, y, bgColor);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Crossings are paired in sorted order: 0-1 is filled, 2-3 is filled, and so
                    // on; an unpaired last crossing is ignored.
                    for (int i = 0; i < nodes.size(); i += 2) {
                        if (i + 1 >= nodes.size()) break;
                        int x1 = Math.max(0, (int) Math.round(nodes.get(i).x));
                        int x2 = Math.min(canvasW - 1, (int) Math.round(nodes.get(i + 1).x));
                        for (int px = x1; px <= x2; px++) {
                            if (symSlot != null) {
                                // 图案符号：查询单个像素在符号位图中的开/关
                                int symW = symSlot.getWidth();
                                int symH = symSlot.getHeight();
                                int tx = (symW > 0) ? px % symW : 0;
                                int ty = (symH > 0) ? y % symH : 0;
                                byte[] bitmap = symSlot.getPixelData();
                                int idx = ty * symW + tx;
                                boolean pixelOn = bitmap != null && idx < bitmap.length && bitmap[idx] != 0;
                                if (pixelOn) {
                                    plane.setPixel(px, y, color);
                                } else if (opaque) {
                                    plane.setPixel(px, y, bgColor);
                                }
                            } else if (pattern == 16) {
                                // 图案16: 实心填充
                                plane.setPixel(px, y, color);
                            } else if (patternData != null) {
                                int byteVal = patternData[y & 7] & 0xFF;
                                int bit = (byteVal >> (7 - (px & 7))) & 0x01;
                                if (bit != 0) {
                                    plane.setPixel(px, y, color);
                                } else if (opaque) {
                                    plane.setPixel(px, y, bgColor);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 绘制外边框（外边框颜色为0时不绘制）
        if (boundary && boundaryColor != 0) {
            // The outline is drawn from the stored vertices of each subpath, not from the edge
            // list, so horizontal sides appear too, and it is drawn even when the fill was
            // skipped.
            for (int si = 0; si < subpathsX.size(); si++) {
                double[] sx = subpathsX.get(si);
                double[] sy = subpathsY.get(si);
                int n = sx.length;
                if (n >= 2) {
                    for (int i = 0; i < n - 1; i++) {
                        plane.drawLine(sx[i], sy[i], sx[i + 1], sy[i + 1],
                            boundaryColor, boundaryType, boundaryWidth);
                    }
                    // 闭合多边形
                    if (n >= 3 && (Math.abs(sx[0] - sx[n - 1]) > 1e-6
                        || Math.abs(sy[0] - sy[n - 1]) > 1e-6)) {
                        plane.drawLine(sx[n - 1], sy[n - 1], sx[0], sy[0],
                            boundaryColor, boundaryType, boundaryWidth);
                    }
                }
            }
        }
    }
}
