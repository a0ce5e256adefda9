package net.rentarex;

/**
 * 三态枚举
 */
public enum TriState {
    NONE(-1), // 未设置
    TRUE(1), // 开启
    FALSE(0); // 关闭

    /**
     * The int value is accepted but not stored, so it cannot be read back from a constant.
     */
    TriState(int value) {}
}
