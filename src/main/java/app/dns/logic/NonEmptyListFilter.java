/*
 * Predicate on IP lists; AllnetDnsSub sets it as the condition of its server request.
 */
package app.dns.logic;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import okhttp3.httpdns.IpInfo;

// Accepts only non-empty IP lists.
public final class NonEmptyListFilter extends Lambda<Boolean> implements Function1<List<? extends IpInfo>, Boolean> {
	public static final NonEmptyListFilter INSTANCE = new NonEmptyListFilter();

	public NonEmptyListFilter() {
		super(1);
	}
	@Override
	public Boolean invoke(List<? extends IpInfo> ipInfoList) {
		List<? extends IpInfo> it = ipInfoList;
    // A null list is treated like an empty one and rejected.
    return !(it == null || it.isEmpty());
  }
}
