package haus.nightmare.lib3270j.graphics;

import java.awt.Point;

/**
 * GDDM 库中坐标转换的功能类。
 * <p>
 * 在 GOCA 坐标、基准坐标、屏幕像素坐标和画布像素坐标之间转换。
 * </p>
 * <p>
 * GOCA 坐标原点位于逻辑屏幕中央，Y 轴正方向向上；
 * 基准坐标原点位于逻辑屏幕左上角，Y 轴正方向向下。
 * </p>
 */
public class GddmCoordinateTransform {

    /** 默认字符宽度（像素） */
    public static final int DEFAULT_CHAR_WIDTH = 9;
    /** 默认字符高度（16像素） */
    public static final int DEFAULT_CHAR_HEIGHT_16 = 16;
    /** 默认字符高度（12像素） */
    public static final int DEFAULT_CHAR_HEIGHT_12 = 12;

    /** 默认字符宽度 */
    private int defaultCharWidth = DEFAULT_CHAR_WIDTH;
    /** 默认字符高度 */
    private int defaultCharHeight = DEFAULT_CHAR_HEIGHT_16;

    /** 屏幕列数 */
    private int screenCols = 80;
    /** 屏幕行数 */
    private int screenRows = 24;

    /** 显示变换系数X（显示字符宽度/默认字符宽度） */
    private double transformX = 1.0;
    /** 显示变换系数Y（显示字符高度/默认字符高度） */
    private double transformY = 1.0;

    /**
     * 创建坐标转换对象。
     */
    public GddmCoordinateTransform() {
        this(80, 24, DEFAULT_CHAR_WIDTH, DEFAULT_CHAR_HEIGHT_16);
    }

    /**
     * 创建坐标转换对象。
     * @param screenCols 屏幕列数
     * @param screenRows 屏幕行数
     */
    public GddmCoordinateTransform(int screenCols, int screenRows) {
        this(screenCols, screenRows, DEFAULT_CHAR_WIDTH, DEFAULT_CHAR_HEIGHT_16);
    }

    /**
     * 创建坐标转换对象。
     * @param screenCols 屏幕列数
     * @param screenRows 屏幕行数
     * @param charWidth 字符宽度
     * @param charHeight 字符高度
     */
    public GddmCoordinateTransform(int screenCols, int screenRows,
                                   int charWidth, int charHeight) {
        // Non-positive arguments fall back to 80x24 and the default character size, so the size
        // getters never see zero or a negative value.
        this.screenCols = screenCols > 0 ? screenCols : 80;
        this.screenRows = screenRows > 0 ? screenRows : 24;
        this.defaultCharWidth = charWidth > 0 ? charWidth : DEFAULT_CHAR_WIDTH;
        this.defaultCharHeight = charHeight > 0 ? charHeight : DEFAULT_CHAR_HEIGHT_16;
    }

    /**
     * 更新显示区域度量值，并计算显示变换系数。
     * @param displayWidth 字符显示宽度（像素）
     * @param displayHeight 字符显示高度（像素）
     */
    public void updateDisplayMetrics(int displayWidth, int displayHeight) {
        if (displayWidth > 0 && defaultCharWidth > 0) {
            // Keeps the previous factor when a size or default metric is not positive. For
            // example, a display width of 18 with a default width of 9 gives 2.0.
            transformX = (double) displayWidth / defaultCharWidth;
        }
        if (displayHeight > 0 && defaultCharHeight > 0) {
            transformY = (double) displayHeight / defaultCharHeight;
        }
    }

    /**
     * 设置屏幕尺寸。
     * @param cols 屏幕列数
     * @param rows 屏幕行数
     */
    public void setScreenDimensions(int cols, int rows) {
        if (cols > 0) this.screenCols = cols;
        if (rows > 0) this.screenRows = rows;
    }

    /**
     * 设置默认字符度量值。
     * @param charWidth 字符宽度
     * @param charHeight 字符高度
     */
    public void setDefaultCharMetrics(int charWidth, int charHeight) {
        if (charWidth > 0) this.defaultCharWidth = charWidth;
        if (charHeight > 0) this.defaultCharHeight = charHeight;
    }

    /**
     * 获取逻辑屏幕总宽度。
     * @return 逻辑屏幕总宽度（列数 × 字符宽度）
     */
    public int getTotalWidth() {
        return screenCols * defaultCharWidth;
    }

    /**
     * 获取逻辑屏幕总高度。
     * @return 逻辑屏幕总高度（行数 × 字符高度）
     */
    public int getTotalHeight() {
        return screenRows * defaultCharHeight;
    }

    /**
     * 获取图形布局参数中的 X 轴最大的坐标。
     * @return X 轴最大的坐标
     */
    public int getXMax() {
        int totalWidth = getTotalWidth();
        // The X half-range rounds up for an odd span. For 80 columns x 9 pixels: 719 / 2 + 719 % 2
        // = 359 + 1 = 360.
        return (totalWidth - 1) / 2 + ((totalWidth - 1) % 2);
    }

    /**
     * 获取图形布局参数中的 Y 轴最大的坐标。
     * @return Y 轴最大的坐标
     */
    public int getYMax() {
        // The Y half-range rounds down. For 24 rows x 16 pixels: 383 / 2 = 191, so GOCA y = 0 maps
        // to base y = 191.
        return (getTotalHeight() - 1) / 2;
    }

    /**
     * 获取X方向的变换系数。
     * @return X方向变换系数 (显示字符宽度/默认字符宽度)
     */
    public double getTransformX() {
        return transformX;
    }

    /**
     * 获取Y方向的变换系数。
     * @return Y方向变换系数 (显示字符高度/默认字符高度)
     */
    public double getTransformY() {
        return transformY;
    }

    /**
     * 获取默认字符宽度。
     * @return 默认字符宽度（像素）
     */
    public int getDefaultCharWidth() {
        return defaultCharWidth;
    }

    /**
     * 获取默认字符高度。
     * @return 默认字符高度（像素）
     */
    public int getDefaultCharHeight() {
        return defaultCharHeight;
    }

    /**
     * 将 GOCA 空间坐标转换为基准坐标，与 {@link #gocaToBase(int, int)} 相同。
     * @param gocaX GOCA X坐标
     * @param gocaY GOCA Y坐标
     * @return 基准坐标
     */
    public Point calculate(int gocaX, int gocaY) {
        return gocaToBase(gocaX, gocaY);
    }

    /**
     * 根据图形布局参数将 GOCA 空间坐标转换为绘图窗口的基准坐标。
     * @param gocaX GOCA X坐标
     * @param gocaY GOCA Y坐标
     * @return 基准坐标 (原点=左上角, X向右为正, Y向下为正)
     */
    public Point gocaToBase(int gocaX, int gocaY) {
        // X: 加上 XMAX 偏移
        int baseX = gocaX + getXMax();
        // Y: 翻转方向，向下为正
        int baseY = getYMax() - gocaY;
        // For example, on the default 80x24 grid GOCA (0, 0) becomes base (360, 191) and GOCA (0,
        // 191) becomes base (360, 0).
        return new Point(baseX, baseY);
    }

    /**
     * 根据图形布局参数将绘图窗口的基准坐标转换为 GOCA 空间坐标。
     * @param baseX 基准X坐标
     * @param baseY 基准Y坐标
     * @return GOCA坐标
     */
    public Point baseToGoca(int baseX, int baseY) {
        // 反向: 基准坐标系 → GOCA 坐标系
        // gocaX = baseX - getXMax()
        // gocaY = getYMax() - baseY
        int gocaX = baseX - getXMax();
        int gocaY = getYMax() - baseY;
        return new Point(gocaX, gocaY);
    }

    /**
     * 将 GOCA 空间坐标转换为屏幕像素坐标。
     * <p>
     * 先转换为基准坐标，再按显示变换系数缩放并加上原点偏移。
     * </p>
     *
     * @param gocaX GOCA X坐标
     * @param gocaY GOCA Y坐标
     * @param xOffset X轴原点偏移(像素)
     * @param yOffset Y轴原点偏移(像素)
     * @param displayAreaWidth 字符显示宽度(像素)
     * @param displayAreaHeight 字符显示高度(像素)
     * @return 像素坐标点
     */
    public Point gocaToScreenPixel(int gocaX, int gocaY,
                                          int xOffset, int yOffset,
                                          int displayAreaWidth,
                                          int displayAreaHeight) {
        // 第一步: 更新显示变换系数
        updateDisplayMetrics(displayAreaWidth, displayAreaHeight);

        // 第二步: gocaToBase — GOCA → 基准坐标(Y已翻转)
        int baseX = gocaX + getXMax();
        int baseY = getYMax() - gocaY;

        // 第三步: 基准 → 像素坐标
        // 等比缩放(transformX/Y) + 原点偏移(xOffset, yOffset)
        int px = xOffset + (int) Math.round(baseX * transformX);
        int py = yOffset + (int) Math.round(baseY * transformY);

        return new Point(px, py);
    }

    /**
     * 将屏幕像素坐标转换为 GOCA 空间坐标。
     * <p>
     * 步骤: 减原点偏移(xOffset/yOffset) → 反缩放(/transformX/Y) → 基准 → GOCA
     * </p>
     *
     * @param pixelX 像素X坐标
     * @param pixelY 像素Y坐标
     * @param xOffset X轴原点偏移(像素)
     * @param yOffset Y轴原点偏移(像素)
     * @param displayAreaWidth 字符显示宽度(像素)
     * @param displayAreaHeight 字符显示高度(像素)
     * @return GOCA坐标点
     */
    public Point screenPixelToGoca(int pixelX, int pixelY,
                                   int xOffset, int yOffset,
                                   int displayAreaWidth,
                                   int displayAreaHeight) {
        // 第一步: 更新显示变换系数
        updateDisplayMetrics(displayAreaWidth, displayAreaHeight);

        // 第二步: 像素 → 基准坐标
        // 减去原点偏移 + 反缩放(除以变换系数)
        double relX = pixelX - xOffset;
        double relY = pixelY - yOffset;
        // The inverse rounds to the nearest base unit, so a round trip can be off by one where the
        // scale is not a whole number.
        int baseX = (transformX > 0) ? (int) Math.round(relX / transformX) : (int) relX;
        int baseY = (transformY > 0) ? (int) Math.round(relY / transformY) : (int) relY;

        // 第三步: baseToGoca — 基准 → GOCA
        // gocaX = baseX - getXMax()
        // gocaY = getYMax() - baseY
        int gocaX = baseX - getXMax();
        int gocaY = getYMax() - baseY;

        return new Point(gocaX, gocaY);
    }

    /**
     * 根据图形布局参数将 GOCA 空间坐标转换为给定尺寸画布上的像素坐标。
     * @param gocaX GOCA X坐标
     * @param gocaY GOCA Y坐标
     * @param imgWidth 帧缓冲宽度（像素）
     * @param imgHeight 帧缓冲高度（像素）
     * @return 画布像素坐标
     */
    public Point gocaToCanvasPixel(int gocaX, int gocaY, int imgWidth,
                                     int imgHeight) {
        int totalWidth = getTotalWidth();
        int totalHeight = getTotalHeight();
        int xMax = getXMax();
        int yMax = getYMax();

        // Scales by canvas size over the logical size rather than by the stored factors. For
        // example, on a 1440-wide canvas with a logical width of 720, base x 360 maps to pixel
        // 720.
        int px = (int) Math.round((double) (gocaX + xMax) * imgWidth
                                   / (totalWidth > 0 ? totalWidth : 1));
        int py = (int) Math.round((double) (yMax - gocaY) * imgHeight
                                   / (totalHeight > 0 ? totalHeight : 1));
        return new Point(px, py);
    }

    /**
     * 将给定尺寸画布上的像素坐标转换为 GOCA 空间坐标。
     * @param px 画布像素X
     * @param py 画布像素Y
     * @param imgWidth 帧缓冲宽度（像素）
     * @param imgHeight 帧缓冲高度（像素）
     * @return GOCA坐标
     */
    public Point canvasPixelToGoca(int px, int py, int imgWidth,
                                   int imgHeight) {
        int totalWidth = getTotalWidth();
        int totalHeight = getTotalHeight();
        int xMax = getXMax();
        int yMax = getYMax();

        // The divisor falls back to 1 when the canvas size is not positive, avoiding division by
        // zero.
        int gocaX = (int) Math.round((double) px * totalWidth
                                     / (imgWidth > 0 ? imgWidth : 1)) - xMax;
        int gocaY = yMax - (int) Math.round((double) py * totalHeight
                                             / (imgHeight > 0 ? imgHeight : 1));
        return new Point(gocaX, gocaY);
    }

    /**
     * 将行列地址计算出相关的行坐标。
     * @param addr 行列地址
     * @return 字符（行）坐标
     */
    public int convertAddressToRow(int addr) {
        // Addresses count from 0 in row-major order; the result is 1-based. For example, with 80
        // columns address 81 is row 2, column 2.
        return screenCols > 0 ? (addr / screenCols) + 1 : 1;
    }

    /**
     * 将行列地址计算出相关的列坐标。
     * @param addr 行列地址
     * @return 字符（列）坐标
     */
    public int convertAddressToColumn(int addr) {
        return screenCols > 0 ? (addr % screenCols) + 1 : 1;
    }

    /**
     * 将字符（列）坐标换算到 x 坐标。
     * @param column 列位置（从0开始）
     * @return x 坐标
     */
    public int convertColumnToX(int column) {
        return column * defaultCharWidth;
    }

    /**
     * 将字符（行）坐标换算到 y 坐标。
     * @param row 行位置（从0开始）
     * @return y 坐标
     */
    public int convertRowToY(int row) {
        return row * defaultCharHeight;
    }

    /**
     * 将 x, y 坐标换算到字符（行）坐标。
     * @param x x 坐标
     * @param y y 坐标
     * @return 行位置（从1开始）
     */
    public int convertXYToRow(int x, int y) {
        return convertYtoRow(y);
    }

    /**
     * 将 x 坐标换算到字符（列）坐标。
     * @param x x 坐标
     * @return 列位置（从1开始）
     */
    public int convertXtoColumn(int x) {
        // Division truncates toward zero, so negative x values between -8 and 0 still give column
        // 1.
        return defaultCharWidth > 0 ? (x / defaultCharWidth) + 1 : 1;
    }

    /**
     * 将 y 坐标换算到字符（行）坐标。
     * @param y y 坐标
     * @return 行位置（从1开始）
     */
    public int convertYtoRow(int y) {
        return defaultCharHeight > 0 ? (y / defaultCharHeight) + 1 : 1;
    }
}
