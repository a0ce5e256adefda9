/*
 * Immutable value holder for the external DNS settings: an enable flag, a region, an app id, an
 * app secret and an optional callback. Equality and hashing cover all five fields, so two configs
 * built from the same inputs compare equal and hash alike.
 */
package app.dns.logic;

import app.text.TextHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class AllnetDnsConfig {
  public final boolean enable;
  @NotNull
  public final String region;
  @NotNull
  public final String appId;
  @NotNull
  public final String appSecret;
  @Nullable
  public final ExtDnsCallback extDnsCallback;

  public AllnetDnsConfig(boolean enable, @NotNull String region, @NotNull String appId,
                         @NotNull String appSecret, @Nullable ExtDnsCallback extDnsCallback) {
    // region, appId and appSecret must be non-null; the check throws with the parameter's name,
    // while extDnsCallback may be null.
    Intrinsics.checkNotNullParameter(region, "region");
    Intrinsics.checkNotNullParameter(appId, "appId");
    Intrinsics.checkNotNullParameter(appSecret, "appSecret");
    this.enable = enable;
    this.region = region;
    this.appId = appId;
    this.appSecret = appSecret;
    this.extDnsCallback = extDnsCallback;
  }
  /**
   * The same instance is equal at once. Otherwise all five fields must match, the callback through
   * its own equals, and two null callbacks count as equal.
   */
  @Override public boolean equals(@Nullable Object other) {
    if (this != other) {
      if (other instanceof AllnetDnsConfig) {
        AllnetDnsConfig otherObj = (AllnetDnsConfig) other;
        if (this.enable == otherObj.enable && Intrinsics.areEqual(this.region, otherObj.region)
            && Intrinsics.areEqual(this.appId, otherObj.appId) && Intrinsics.areEqual(this.appSecret, otherObj.appSecret)
            && Intrinsics.areEqual(this.extDnsCallback, otherObj.extDnsCallback)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
  @Override public int hashCode() {
    int enableHash = this.enable ? 1 : 0;
    int regionHash = this.region != null ? this.region.hashCode() : 0;
    int appIdHash = this.appId != null ? this.appId.hashCode() : 0;
    int appSecretHash = this.appSecret != null ? this.appSecret.hashCode() : 0;
    int callbackHash = this.extDnsCallback != null ? this.extDnsCallback.hashCode() : 0;
    // Folds the field hashes in declaration order with multiplier 31. For example, enable true
    // with every other hash 0 gives 1*31^4 = 923521.
    return ((((((enableHash * 31) + regionHash) * 31) + appIdHash) * 31) + appSecretHash) * 31
        + callbackHash;
  }
  @NotNull
  @Override
  public String toString() {
    // Prints every field in declaration order between AllnetDnsConfig( and a closing parenthesis.
    return TextHelper.newBuilder("AllnetDnsConfig(enable=")
        .append(this.enable)
        .append(", region=")
        .append(this.region)
        .append(", appId=")
        .append(this.appId)
        .append(", appSecret=")
        .append(this.appSecret)
        .append(", extDnsCallback=")
        .append(this.extDnsCallback)
        .append(')')
        .toString();
  }
}
