package app.net.callback;

/** 位置工具 */
public interface Positionable {
    /**
     * 使目标位移指定距离
     *
     * @param x x坐标
     * @param y y坐标
     */
    void moveBy(double x, double y);

    /**
     * 移动目标到坐标
     *
     * @param x x坐标
     * @param y y坐标
     */
    void moveTo(double x, double y);

}
