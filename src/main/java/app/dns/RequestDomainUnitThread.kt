/*
 * Turns the server's reply to a domain unit request into a DomainUnitEntity and a list of IpInfo.
 * invoke may first switch the shared carrier to the TAP-GSLB-KEY header value, then reports
 * success or failure through statHelper. It then parses the body: the first non-blank line is the
 * unit set, and each later line goes to parseIpInfo. fetchDomainUnit installs it as the request
 * action and passes in carrierRef and addressInfo, so the carrier change is visible to both.
 */
package app.dns

import app.device.ids.DeviceIdHelper
import app.dns.serverhost.DnResult
import app.net.process.CarrierConstants
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import kotlin.jvm.internal.Ref
import okhttp3.httpdns.IpInfo

/**
 * 处理域名单元集合请求的响应，解析出域名单元和 IP 列表
 */
internal class RequestDomainUnitThread(
    private val dnsCombineLogic: DnsUnionLogic,
    private val carrierRef: Ref.ObjectRef<String?>,
    private val addressInfo: AddressInfo,
    path: String,
    private val requestHost: String
) : (DnResult?) -> Pair<DomainUnitEntity, List<IpInfo>>? {
    override fun invoke(dnsResult: DnResult?): Pair<DomainUnitEntity, List<IpInfo>>? {
        val tapGslbKey = dnsResult?.headers?.get("TAP-GSLB-KEY")
        // Only a carrier equal to CarrierConstants.CARRIER_HAN is replaced, and only by a
        // non-empty header value. The AddressInfo carrier changes too, and the IpInfo entries
        // parsed below use the new value.
        if (carrierRef.element == CarrierConstants.CARRIER_HAN && !tapGslbKey.isNullOrEmpty()) {
            carrierRef.element = tapGslbKey
            addressInfo.carrier = tapGslbKey
        }

        // A null result counts as a failure and is reported with a null message.
        if (dnsResult?.success == true) {
            dnsCombineLogic.statHelper?.reportHttpDns(
                true, "/v2/d",
                addressInfo.host,
                dnsCombineLogic.dnsEnv.region,
                dnsCombineLogic.deviceResource.config.appKey,
                dnsCombineLogic.dnsConfig.augment(),
                dnsResult.message
            )
        } else {
            dnsCombineLogic.statHelper?.reportHttpDns(
                false, "/v2/d",
                addressInfo.host,
                dnsCombineLogic.dnsEnv.region,
                dnsCombineLogic.deviceResource.config.appKey,
                dnsCombineLogic.dnsConfig.augment(),
                dnsResult?.message
            )
        }

        val originBody = dnsResult?.body
        if (originBody != null) {
            // Splitting on all three line endings and then dropping blank lines makes CRLF, LF and
            // CR bodies parse the same way.
            val lineList = originBody.split("\r\n", "\n", "\r")
            val filterBody = lineList.filter { it.isNotBlank() }
            if (filterBody.isEmpty()) {
                dnsCombineLogic.logger.debug("DnsUnionLogic", "body is empty")
            } else {
                val host = addressInfo.host
                val dnUnitSet = filterBody.first()
                dnsCombineLogic.logger.info(
                    "DnsUnionLogic",
                    "requestDnUnitSetThread success. host:" + host.toString() + ", dnUnitSet:" + dnUnitSet
                )

                val domainUnitEntity = DomainUnitEntity(
                    dnUnitSet,
                    0L,
                    host,
                    dnsCombineLogic.dnsConfig.augment(),
                    dnsCombineLogic.deviceResource.config.appKey
                )
                // 第一行为域名单元，其余每行为一条 IP 信息
                val result = filterBody.drop(1)
                    .mapNotNull {
                        // Lines that parseIpInfo rejects become null and are dropped. The list can
                        // thus be shorter than the body, or even empty while the entity is still
                        // returned.
                        parseIpInfo(
                            requestHost,
                            DeviceIdHelper.nullToEmpty(carrierRef.element),
                            domainUnitEntity.dnUnitSet,
                            it
                        )
                    }
                    .map {
                        // When allowNullSet is false, each parsed entry's dnUnitSet is overwritten
                        // with the literal special-null-set.
                        if (!dnsCombineLogic.dnsConfig.allowNullSet) {
                            it.dnUnitSet = "special-null-set"
                        }
                        it
                    }
                return Pair(domainUnitEntity, result)
            }
        }

        // Reached when the body is null or holds only blank lines.
        dnsCombineLogic.logger.warn("DnsUnionLogic", "response is empty")
        return null
    }

    private fun parseIpInfo(
        host: String,
        carrier: String,
        dnUnitSet: String,
        line: String
    ): IpInfo? {
        if (line.isEmpty()) {
            dnsCombineLogic.logger.debug("DnsUnionLogic", "parseIpInfo empty line.")
            return null
        }

        val trimmedLine = line.trim { it <= ' ' }
        val fields = trimmedLine.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        if (fields.isEmpty()) return null

        if (fields.size < 5) {
            return if (fields[0].isEmpty()) null else IpInfo(
                host,
                1,
                3600L,
                carrier,
                fields[0]
            )
        }

        val ip = fields[0]
        return try {
            val cacheExpireTime = fields[1].toLong()
            val weight = fields[2].toInt()
            // IpInfo 中携带 dnUnitSet
            val ipInfo = IpInfo(
                host,
                1,
                cacheExpireTime,
                carrier,
                ip,
                weight = weight,
                dnUnitSet = dnUnitSet
            )
            dnsCombineLogic.logger.debug("DnsUnionLogic", "parseIpInfo--line:$line, info:$ipInfo")
            ipInfo
        } catch (e: Throwable) {
            dnsCombineLogic.logger.error("DnsUnionLogic", "parseIpInfo--Exception:", e)
            null
        }
    }
}
