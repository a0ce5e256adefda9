/*
 * Holds a probe count and enabled flag; bit 2 of defaults forces enabled to false.
 */
package net.rentarex;

/**
 * 探测状态
 */
public final class ProbeState {
    public int count; // 探测次数
    public boolean enabled; // 是否已开启

    // defaults: 位掩码, 置位时对应参数取默认值
    public ProbeState(int count, boolean enabled, int defaults) {
        this.count = count;
        this.enabled = (defaults & 2) != 0 ? false : enabled;
    }
}
