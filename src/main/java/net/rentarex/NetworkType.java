package net.rentarex;

/**
 * 网络类型
 */
public enum NetworkType {
    DEFAULT(0), // 默认
    WIFI(1), // Wi-Fi网络
    CELLULAR(2), // 移动数据网络
    SUB_WIFI(3); // 副Wi-Fi网络

    /**
     * The int value is accepted but not stored.
     */
    NetworkType(int value) {}
}
