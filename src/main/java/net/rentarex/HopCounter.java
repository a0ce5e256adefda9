/*
 * Mutable count holder, updated in place through a shared reference.
 */
package net.rentarex;

/**
 * 跳转计数器
 */
public final class HopCounter {
    public int count;

    public HopCounter(int count) {
        this.count = count;
    }
}
