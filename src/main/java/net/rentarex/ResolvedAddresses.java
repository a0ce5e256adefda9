/*
 * Mutable resolution result: a nullable address list, a nullable single address, and a config
 * created per instance so it starts out non-null.
 */
package net.rentarex;

import java.net.InetSocketAddress;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 解析结果
 */
public final class ResolvedAddresses {

    @Nullable
    public List<? extends InetSocketAddress> addresses;

    @Nullable
    public InetSocketAddress address;

    @NotNull
    public ResolveConfig config = new ResolveConfig();
}
