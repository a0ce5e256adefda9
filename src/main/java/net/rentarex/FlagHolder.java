package net.rentarex;

/**
 * 标识
 */
public final class FlagHolder {
    public boolean enabled; // 是否已开启

    // defaults: 位掩码, 置位时对应参数取默认值
    public FlagHolder(boolean enabled, int defaults) {
        // Only bit 1 is read, and it forces enabled to false.
        this.enabled = (defaults & 1) != 0 ? false : enabled;
    }
}
