/*
 * Builds a URL by appending key-value parameters as a query string to a base URL. Pairs are placed
 * in the public params list. build then sorts them in place by key, joins them with ampersands,
 * and URL-encodes only the values. It attaches the result to the base with a question mark or an
 * ampersand, depending on the base.
 */
package net.fenredex;

import android.util.Pair;

import app.text.TextHelper;

import c.p.b.e_2;
import kotlin.jvm.internal.Intrinsics;
import c.t.k;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class UrlBuilder {
    public static final Companion COMPANION = new Companion(null);

    public UrlBuilder(@NotNull final String url) {
        Intrinsics.checkNotNullParameter(url, "mUrl");
        this.params = new ArrayList<Pair<String, String>>();
        this.url = url;
    }

    // Appends the parameters, sorted by key and URL-encoded, as a query string to the base URL
    @NotNull
    public final String build() throws IllegalArgumentException {
        String s;
        // With no parameters the base URL is returned unchanged, with no question mark added.
        if (params.isEmpty()) {
            s = this.url;
        }
        else {
            // Sorting mutates params itself, so the list keeps the sorted order after a build.
            Collections.sort(params, KeyComparator.INSTANCE);
            final StringBuilder sb = new StringBuilder();
            try {
                for (final Pair pair : params) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    // Keys are appended unencoded; a null or empty value still yields key= with
                    // nothing after it, so a=1 and an empty b give a=1&b=.
                    if (pair.second != null && ((String)pair.second).length() > 0) {
                        sb.append((String)pair.first);
                        sb.append("=");
                        sb.append(URLEncoder.encode((String)pair.second, "UTF-8"));
                    }
                    else {
                        sb.append((String)pair.first);
                        sb.append("=");
                    }
                }
            }
            catch (final UnsupportedEncodingException ex) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new IllegalArgumentException(ex.getMessage());
            }
            final String url = this.url;
            final String string = sb.toString();
            Intrinsics.checkNotNullExpressionValue(string, "builder.toString()");
            StringBuilder stringBuilder;
            // The separator depends on the k.a test of the base against "?". When it holds, & is
            // added unless the base already ends with &; otherwise ? is added. For example, base x
            // with query a=1 gives x?a=1.
            if (k.a(url, "?", false, 2)) {
                if (url.endsWith("&")) {
                    stringBuilder = TextHelper.newBuilder(url);
                }
                else {
                    stringBuilder = TextHelper.newBuilder(url);
                    stringBuilder.append('&');
                }
            }
            else {
                stringBuilder = TextHelper.newBuilder(url);
                stringBuilder.append('?');
            }
            stringBuilder.append(string);
            s = stringBuilder.toString();
        }
        return s;
    }

    public final ArrayList<Pair<String, String>> params;
    public final String url;

    /**
     * Orders pairs by the natural String order of their keys, so uppercase sorts before lowercase;
     * a null key fails in the Intrinsics calls.
     */
    public static final class KeyComparator<T> implements Comparator {
        /**
         * The comparator holds no state, so one shared instance serves every sort.
         */
        public static final KeyComparator INSTANCE = new KeyComparator<>();

        @Override
        public int compare(final Object o, final Object o2) {
            final Pair leftPair = (Pair) o;
            final Pair rightPair = (Pair) o2;
            Intrinsics.checkNotNull(leftPair);
            final String left = (String) leftPair.first;
            Intrinsics.checkNotNull(rightPair);
            final String right = (String) rightPair.first;
            Intrinsics.checkNotNullExpressionValue(right, "right");
            return left.compareTo(right);
        }
    }

    public static final class Companion {
        /**
         * The marker argument is ignored.
         */
        public Companion(final e_2 marker) {
        }
    }
}
