/*
 * Describes one DNS request by id, DNS index, URL and an HTTP-retry flag, with an
 * insertion-ordered attribute map for extra values. The constructor applies a bitmask of defaults
 * before null-checking, and getBoolean reads typed flags back from the attributes.
 */
package net.rentarex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.text.TextHelper;
import dns.cache.DnsIndex;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DNS请求
 */
public final class DnsRequest {

    public final @NotNull String requestId; // 请求ID
    public final @NotNull DnsIndex dnsIndex; // DNS索引

    public final @NotNull String url; // 请求Url

    // 是否是HTTP重试请求
    public boolean isHttpRetry;

    // 属性

    public final Map<String, Object> attributes;

    // 构造函数(入参为id, dnsIndex, url, isHttpRetry, 以及标记取默认值参数的位掩码)

    public DnsRequest(String id, DnsIndex dnsIndex, String url, boolean isHttpRetry, int defaults) {
        // Bit 1 defaults id, bit 4 defaults url and bit 8 defaults isHttpRetry; dnsIndex has no
        // bit, so it must always be passed non-null. Example: defaults 5 gives an empty id and url
        // but keeps the passed isHttpRetry.
        if ((defaults & 1) != 0) {
            id = "";
        }
        if ((defaults & 4) != 0) {
            url = "";
        }
        this.requestId = Objects.requireNonNull(id, "id");
        this.dnsIndex = Objects.requireNonNull(dnsIndex, "dnsIndex");
        this.url = Objects.requireNonNull(url, "url");
        this.isHttpRetry = (defaults & 8) != 0 ? false : isHttpRetry;

        this.attributes = new LinkedHashMap<>();
    }

    /**
     * Returns the stored value only if it is a Boolean; an absent key, a null value or another
     * type such as the string "true" yields defValue, while a null key throws.
     */
    public boolean getBoolean(@NotNull String key, boolean defValue) {
        Object v = this.attributes.get(Objects.requireNonNull(key, "key"));
        return v != null && v instanceof Boolean ? (Boolean) v : defValue;
    }

    // Equals/HashCode/toString

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;

        if (!(other instanceof DnsRequest)) return false;

        DnsRequest otherReq = (DnsRequest) other;

        // Attributes are left out, so requests differing only in attributes are equal; isHttpRetry
        // is mutable, so flipping it changes both equality and the hash code.
        if (!Objects.equals(this.requestId, otherReq.requestId)) return false;
        if (!Objects.equals(this.dnsIndex, otherReq.dnsIndex)) return false;
        if (!Objects.equals(this.url, otherReq.url)) return false;
        if (this.isHttpRetry != otherReq.isHttpRetry) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int r = Integer.hashCode(requestId != null ? requestId.hashCode() : 0);
        r = 31 * r + Integer.hashCode(dnsIndex != null ? dnsIndex.hashCode() : 0);
        r = 31 * r + Integer.hashCode(url != null ? url.hashCode() : 0);
        return 31 * r + (isHttpRetry ? 1 : 0);
    }

    @Override
    public @NotNull String toString() {
        return TextHelper.newBuilder("DnsRequest(id=").append(requestId)
                .append(", dnsIndex=").append(dnsIndex)
                .append(", url=").append(url)
                .append(", isHttpRetry=").append(isHttpRetry)
                .append(")").toString();
    }
}
