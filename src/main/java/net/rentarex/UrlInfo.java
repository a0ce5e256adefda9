/*
 * Holds the parts of a URL (scheme, credentials, host, port, path segments, query, fragment) next
 * to the full URL string as one immutable value. Nothing here parses or validates: callers fill
 * every part, and the no-arg form leaves them all null with port 0. Equality and hashing cover all
 * nine fields, and toString prints each of them.
 */
package net.rentarex;

import java.util.List;
import java.util.Objects;

import app.text.TextHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Url结构体
 */
public final class UrlInfo {

    // URL的协议名的Scheme(https,http...)
    public final @Nullable String scheme;
    // 身份认证信息(用户名)
    public final @Nullable String username;
    // 身份认证信息(密码)
    public final @Nullable String password;
    // 域名(示例: a.b.c)
    public final @Nullable String host;
    // 端口号
    public final int port;
    /**
     * URL路径的的每个部分, 被/号分隔, 示例: https://example.com/foo/bar -> /foo, /bar
     */
    public final @Nullable List<String> pathSegments;
    // 查询字符串
    public final @Nullable String query;
    // 页面片段或页面锚点
    public final @Nullable String fragment;
    // Url字符串
    public final @Nullable String url;

    /**
     * Every hashed field here is null or 0, so the hash code of this empty value comes out to 0.
     */
    public UrlInfo() {
        this(null,
                null,
                null,
                null,
                0,
                null,
                null,
                null,
                null);
    }

    /**
     * Arguments are stored as given, with no check that the parts agree with url.
     */
    public UrlInfo(@Nullable String scheme,
                   @Nullable String username,
                   @Nullable String password,
                   @Nullable String host,
                   int port,
                   @Nullable List<String> pathSegments,
                   @Nullable String query,
                   @Nullable String fragment,
                   @Nullable String url) {
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // here and change equals and hashCode.
        this.pathSegments = pathSegments;
        this.query = query;
        this.fragment = fragment;
        this.url = url;
    }

    // Equals/HashCode/toString

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;

        if (!(other instanceof UrlInfo)) return false;

        UrlInfo otherInfo = (UrlInfo) other;

        // Fields are compared in declaration order, stopping at the first mismatch; null equals
        // null through Objects.equals.
        if (!Objects.equals(this.scheme, otherInfo.scheme)) return false;
        if (!Objects.equals(this.username, otherInfo.username)) return false;
        if (!Objects.equals(this.password, otherInfo.password)) return false;
        if (!Objects.equals(this.host, otherInfo.host)) return false;
        if (this.port != otherInfo.port) return false;
        // List equality goes element by element in order, so the same segments in another order
        // differ.
        if (!Objects.equals(this.pathSegments, otherInfo.pathSegments)) return false;
        if (!Objects.equals(this.query, otherInfo.query)) return false;
        if (!Objects.equals(this.fragment, otherInfo.fragment)) return false;
        if (!Objects.equals(this.url, otherInfo.url)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int r = Integer.hashCode(scheme != null ? scheme.hashCode() : 0);
        r = 31 * r + Integer.hashCode(username != null ? username.hashCode() : 0);
        r = 31 * r + Integer.hashCode(password != null ? password.hashCode() : 0);
        r = 31 * r + Integer.hashCode(host != null ? host.hashCode() : 0);
        // Port is mixed in directly as an int, while each other field contributes its own hash, or
        // 0 when null, combined with the usual multiplier 31.
        r = 31 * r + port;
        r = 31 * r + Integer.hashCode(pathSegments != null ? pathSegments.hashCode() : 0);
        r = 31 * r + Integer.hashCode(query != null ? query.hashCode() : 0);
        r = 31 * r + Integer.hashCode(fragment != null ? fragment.hashCode() : 0);
        return 31 * r + Integer.hashCode(url != null ? url.hashCode() : 0);
    }

    @Override
    public @NotNull String toString() {
        // Username and password are printed as stored, like every other field.
        return TextHelper.appendTwoStrings(TextHelper.newBuilder("UrlInfo(scheme=").append(scheme)
                        .append(", username=").append(username)
                        .append(", password=").append(password)
                        .append(", host=").append(host)
                        .append(", port=").append(port)
                        .append(", pathSegments=").append(pathSegments)
                        .append(", query=").append(query)
                        .append(", fragment=").append(fragment)
                        .append(", url="),
                url,
                ")");
    }
}
