/*
 * Mutable count holder, so a retry count can change through shared references.
 */
package net.rentarex;

/**
 * 重试计数器
 */
public final class RetryCounter {
    public int count;

    public RetryCounter(int count) {
        this.count = count;
    }
}
