/*
 * Accepts a domain unit reply only when it has a unit entity and a non-empty IP list;
 * fetchDomainUnit sets it as the request condition.
 */
package app.dns

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

internal object ValidDomainUnitFilter :
    (Pair<DomainUnitEntity?, List<IpInfo>?>?) -> Boolean {
    override fun invoke(dnResult: Pair<DomainUnitEntity?, List<IpInfo>?>?): Boolean {
        return dnResult?.first != null && !dnResult.second.isNullOrEmpty()
    }
}
