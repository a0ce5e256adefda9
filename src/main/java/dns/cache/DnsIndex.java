/*
 * A value key for a DNS lookup made of host, port, tags, dnUnit and carrier, with equals and
 * hashCode over all five fields. The constructor takes a bitmask that replaces chosen arguments
 * with null, following the Kotlin default-argument convention. dnUnit and carrier can still be
 * changed after construction. Changing them on an instance used as a hash key changes its hash,
 * and the entry can then no longer be found.
 */
package dns.cache;

import app.text.TextHelper;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DnsIndex {

    @NotNull
    public final String host;

    @Nullable
    public final Integer port;

    @Nullable
    public final HashMap<String, String> tags;

    @Nullable
    public String dnUnit;

    @Nullable
    public String carrier;

    public DnsIndex(
            @NotNull String host,
            @Nullable Integer port,
            @Nullable HashMap tags,
            @Nullable String dnUnit,
            @Nullable String carrier,
            int mask) {
        Intrinsics.checkNotNullParameter(host, "host");
        // Each mask bit leaves its argument at the default null: 2 the port, 4 the tags, 8 the
        // dnUnit and 0x10 the carrier.
        Integer portValue = (mask & 2) != 0 ? null : port;
        // Worked case: mask 0x16 (2|4|0x10) sets port, tags and carrier to null but keeps dnUnit.
        // No bit exempts host, which must always be non-null.
        int tagsMask = mask & 4;
        int dnUnitMask = mask & 8;
        int carrierMask = mask & 0x10;
        this.host = host;
        this.port = portValue;
        this.tags = tagsMask != 0 ? null : tags;
        this.dnUnit = dnUnitMask != 0 ? null : dnUnit;
        this.carrier = carrierMask != 0 ? null : carrier;
    }

    @Override
    public boolean equals(@Nullable Object other) {

        boolean result;
        // The same reference is equal right away, without comparing fields.
        if (this != other) {
            matched:
            {
                if (other instanceof DnsIndex) {
                    DnsIndex index = (DnsIndex) other;
                    // Intrinsics.areEqual treats two nulls as equal, and tags are compared by map
                    // content, not by identity.
                    if (Intrinsics.areEqual(this.host, index.host) && Intrinsics.areEqual(this.port, index.port) && Intrinsics.areEqual(this.tags, index.tags) && Intrinsics.areEqual(this.dnUnit, index.dnUnit) && Intrinsics.areEqual(this.carrier, index.carrier)) {
                        break matched;
                    }
                }

                // Reached when other is not a DnsIndex, including null, or when any field differs.
                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        String host = this.host;
        int hostHash = host != null ? host.hashCode() : 0;
        Integer port = this.port;
        int portHash = port != null ? port.hashCode() : 0;
        HashMap<String, String> tags = this.tags;
        int tagsHash = tags != null ? tags.hashCode() : 0;
        String dnUnit = this.dnUnit;
        int dnUnitHash = dnUnit != null ? dnUnit.hashCode() : 0;
        String carrier = this.carrier;
        // Each null field adds 0. The fields are folded with multiplier 31 in the same order
        // equals compares them, so equal keys get equal hashes.
        return (((hostHash * 31 + portHash) * 31 + tagsHash) * 31 + dnUnitHash) * 31 + (carrier != null ? carrier.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Gives a form like "DnsIndex(host=h, port=null, tags=null, dnUnit=u, carrier=c)".
        StringBuilder builder = TextHelper.newBuilder("DnsIndex(host=").append(this.host).append(", port=").append(this.port).append(", tags=").append(this.tags).append(", dnUnit=").append(this.dnUnit).append(", carrier=");
        return TextHelper.appendTwoStrings(builder, this.carrier, ")");
    }

}
