/*
 * Keeps per-host domain unit sets and IP lists, and builds the ordered list of addresses a
 * connection should try. buildIpListResult reads the cached AddressInfo and returns a flag telling
 * the caller whether to refresh. refreshHost and fetchDomainUnit ask the server for the host's
 * unit set and IPs, then write the reply into dnsCache, dnsStore and the database. pendingHosts is
 * shared by every fetch, so only one request per host-and-carrier key runs at a time.
 * isIpInfoUsable is the filter that every selection step applies.
 */
package app.dns

import app.cache.Logger
import app.device.ids.DeviceIdHelper
import dns.cache.AddressInfoCache
import dns.cache.AddressInfoQuery
import dns.cache.DnsIndex
import dns.domain.DomainUnitCache
import dns.serverhost.HttpDnsResolver
import dns.serverhost.ServerHostRequestBuilder
import app.util.TimeSource
import app.util.WeightedPicker
import app.util.ZeroCountFunction
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
import okhttp3.httpdns.IpInfo

class DnsUnionLogic(
    val dnsEnv: HttpDnsManager.AppEnvironment,
    val dnsConfig: HttpDnsManager.DnsConfig,
    val deviceResource: HttpDnsManager.DeviceResource,
    val databaseHelper: HttpDnsManager,
    val requestExecutor: HttpDnsResolver?,
    val statHelper: HttpStatHelper?,
) {

    /**
     * Holds unit sets per host. getDnUnitSet reads it, and fetchDomainUnit replaces or removes its
     * entries.
     */
    val dnsCache = DomainUnitCache(dnsConfig, deviceResource, databaseHelper, statHelper)

    //域名解析结果缓存
    val dnsStore = AddressInfoCache(dnsConfig, deviceResource, databaseHelper)


    //日志管理
    val logger: Logger by lazy { deviceResource.logger }

    // 正在进行请求的缓存 key
    val pendingHosts = ConcurrentSkipListSet<String>()


    /**
     * 获取DNS解析结果的主要逻辑。
     *
     * @param index 封装了host和port的DNS索引。
     * @param dnsSet 用于筛选IP列表的数据集名称。
     * @return 返回一个三元组，包含以下元素：
     *   - 刷新标识：0 无需刷新，1 缓存未命中需同步刷新，2 匹配的IP均已过期需异步刷新
     *   - IP列表：解析后保留的IP信息列表
     *   - 异步刷新前执行的操作
     */
    fun buildIpListResult(
        index: DnsIndex,
        dnsSet: String,
    ): Triple<Int, List<IpInfo>, () -> Unit> {
        val noAction: () -> Unit = {}
        var tempIpList: MutableList<IpInfo>
        var refreshTimes = 0

        tempIpList = mutableListOf()

        //1. 获取AddressInfo实例
        val deviceRegion = this.deviceResource.config.regionCode
        // With no cached entry, a new AddressInfo is built from the host and the device region, so
        // the steps below still run on it.
        val hostCache = queryAddressInfo(index.host)
            ?: AddressInfo(index.host, 1, DeviceIdHelper.nullToEmpty(deviceRegion))

        //2. 获取最近一次成功的IpInfo：如果可用则添加到缓存列表中, 如果未过期则直接返回
        hostCache.latelyIp?.let {
            // A missing port defaults to 80; step 4 uses the same default.
            val portInt = index.port ?: 80
            if (isIpInfoUsable(it, portInt, dnsSet, deviceRegion)) {
                tempIpList.add(it)
                // An unexpired latelyIp is returned on its own with flag 0. An expired one is
                // dropped by the clear below and can only come back through the pool.
                if (!it.isExpire() && tempIpList.size > 0) {
                    logger.debug("DnsUnionLogic", "late Ip cache hit :${tempIpList}")
                    return Triple(refreshTimes, tempIpList, noAction)
                }
            }
        }
        tempIpList.clear()

        //3. 为IP池中端口为 0 的可用IP补充请求端口的副本（已存在相同条目的不再添加）
        val lateCacheIpList = mutableListOf<IpInfo>()
        hostCache.ipList.forEach {
            // Port 0 marks pool entries usable for any port, and each one gets a copy carrying the
            // request port. Example: entry A with port 0 and request port 443 gives a copy A:443.
            // The inner loop drops that copy if the pool already has A:443 with the device carrier
            // and a matching set.
            if (isIpInfoUsable(it, 0, dnsSet, deviceRegion)) {
                val copy = IpInfo(
                    it.host,
                    it.dnsType,
                    it.ttl,
                    it.carrier,
                    it.ip,
                    index.port ?: 80,
                    it.weight,
                    it.dnUnitSet,
                    it.failCount,
                    it.failTime,
                    it.failMsg,
                    it.expire,
                    it.inetAddress,
                    it.inetAddressList
                )
                lateCacheIpList.add(copy)
                hostCache.ipList.forEach {
                    if (copy.ip == it.ip
                        && copy.port == it.port
                        && it.carrier.equals(DeviceIdHelper.nullToEmpty(deviceRegion), ignoreCase = true)
                        && (if (dnsSet.isNotEmpty()) {
                            if (it.dnUnitSet.isNullOrBlank()) true else DeviceIdHelper.nullToEmpty(it.dnUnitSet)
                                .equals(dnsSet, ignoreCase = true)
                        } else true)
                    ) {
                        lateCacheIpList.remove(copy)
                    }
                }
            }
        }
        // 处理备用列表的缓存
        if (lateCacheIpList.size != 0) {
            // New copies are written to the database and the memory cache, so the next call finds
            // them directly and adds no duplicates.
            hostCache.ipList.addAll(lateCacheIpList)
            this.databaseHelper.updateAddressInfo(hostCache)
            this.dnsStore.cache.cache().put(this.dnsStore.buildCacheKey(hostCache.host, hostCache.carrier), listOf(hostCache))
        }

        //若hostCache中的ipList存在没有过期的ipInfo，则通过权重随机选择其中一个ip，然后添加到缓存列表中;若没有则从过期的ipInfo中选择
        val availableIpInfoList = hostCache.ipList.filter {
            isIpInfoUsable(
                it,
                index.port ?: 80,
                dnsSet,
                deviceRegion
            )
        }
        val availableNotExpireIpInfoList = availableIpInfoList.filter { !it.isExpire() }
        // The pick is weighted among usable unexpired entries; if there are none, it is weighted
        // among usable expired ones. The first entry is taken when pickWeighted returns null. The
        // result is null only when nothing is usable.
        val targetIpInfo =
            if (availableNotExpireIpInfoList.isNotEmpty()) WeightedPicker.instance.pickWeighted(
                availableNotExpireIpInfoList
            ) ?: availableNotExpireIpInfoList.first()
            else if (availableIpInfoList.isEmpty()) null
            else WeightedPicker.instance.pickWeighted(availableIpInfoList) ?: availableIpInfoList.first()

        if (targetIpInfo != null) {
            // The picked entry leads the list. Every other usable entry follows it in pool order,
            // expired or not.
            tempIpList.add(targetIpInfo)
            // 添加其他可用的IP到备用IP列表中
            val otherIpInfoList = availableIpInfoList.filter { it != targetIpInfo }
            tempIpList.addAll(otherIpInfoList)
        }

        val asyncAction: () -> Unit
        // Flag 2 is set only when usable entries exist but all are expired. All pool entries whose
        // expire is before TimeSource.now() are then removed, whatever their port or carrier, and
        // the memory cache is updated at once. The returned list still holds those entries, and
        // the database write is deferred to asyncAction, which the caller hands to refreshHost.
        if (tempIpList.isEmpty() || availableNotExpireIpInfoList.isNotEmpty()) {
            asyncAction = noAction
        } else {
            // 有可用ip但都已过期，删除所有过期的ip
            logger.debug("DnsUnionLogic", "all match ip expire:${availableIpInfoList}")
            refreshTimes = 2
            val expiredNeedRemove =
                hostCache.ipList.filter { it.expire < TimeSource.now() }

            hostCache.ipList.removeAll(expiredNeedRemove)
            this.dnsStore.cache.cache().put(this.dnsStore.buildCacheKey(hostCache.host, hostCache.carrier), listOf(hostCache))
            asyncAction = { this.databaseHelper.updateAddressInfo(hostCache) }
        }
        if (tempIpList.isNotEmpty()) {
            logger.debug("DnsUnionLogic", "ip list cache hit :ip info $tempIpList")
            // 准备 inetAddressList
            fun prepareInetAddressList(cachedList: MutableList<IpInfo>): MutableList<IpInfo> {
                // ip 地址排在前面，其余（如 cname）重新排序后追加在后面
                val orderedList = cachedList.filter { DeviceIdHelper.isValidIp(it.ip) }.toMutableList()
                orderedList.addAll(
                    DeviceIdHelper.reorder(
                        cachedList.filter { !DeviceIdHelper.isValidIp(it.ip) }.toMutableList(),
                        ZeroCountFunction.instance
                    )
                )
                // Literal IPv4 and IPv6 entries come first and only get an InetAddress where none
                // is set. A non-literal entry is resolved with getAllByName, and the first one
                // that resolves ends the loop. Later non-literal entries therefore keep whatever
                // addresses they already had.
                for (ipInfo in orderedList) {
                    // 此处可能会抛UnknownHostException
                    val converted = try {
                        when {
                            DeviceIdHelper.isIpv4Address(ipInfo.ip) -> {
                                // getByAddress attaches the entry's host as the host name without
                                // any lookup.
                                val inetAddress = InetAddress.getByAddress(ipInfo.host, DeviceIdHelper.ipToBytes(ipInfo.ip))
                                if (null == ipInfo.inetAddress) {
                                    ipInfo.inetAddress = inetAddress
                                }
                                if (null == ipInfo.inetAddressList) {
                                    ipInfo.inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
                                }
                                false
                            }
                            DeviceIdHelper.isIpv6Address(ipInfo.ip) -> {
                                // getByName on an IPv6 literal only parses it; no lookup is made.
                                val inetAddress = InetAddress.getByName(ipInfo.ip)
                                if (null == ipInfo.inetAddress) {
                                    ipInfo.inetAddress = inetAddress
                                }
                                if (null == ipInfo.inetAddressList) {
                                    ipInfo.inetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
                                }
                                false
                            }
                            else -> {
                                // 不是ip地址时进行预解析，解析成功一个即停止
                                val inetAddresses = InetAddress.getAllByName(ipInfo.ip)?.toList() ?: listOf()
                                if (inetAddresses.isNotEmpty()) {
                                    ipInfo.inetAddress = inetAddresses.first()
                                    ipInfo.inetAddressList = CopyOnWriteArrayList(inetAddresses)
                                    true
                                } else {
                                    false
                                }
                            }
                        }
                    } catch (e: UnknownHostException) {
                        logger.warn("DnsUnionLogic", "create inetAddress fail ${ipInfo.ip}")
                        false
                    }
                    if (converted) {
                        break
                    }
                }
                // Only entries with a non-empty inetAddressList are kept. For example, a name that
                // failed to resolve and had no cached addresses is dropped.
                return orderedList.filterTo(mutableListOf()) { !it.inetAddressList.isNullOrEmpty() }
            }
            tempIpList = prepareInetAddressList(tempIpList)
            // An empty list is still returned with the current flag rather than flag 1, so with
            // flag 0 the caller starts no refresh.
            if (tempIpList.isEmpty()) {
                logger.debug("DnsUnionLogic", "cname list can not be explained")
            }
            return Triple(refreshTimes, tempIpList, asyncAction)
        }
        logger.debug("DnsUnionLogic", "ip list cache not hit")
        // Nothing was usable, so flag 1 asks the caller for a blocking refresh; asyncAction is
        // noAction on this path.
        return Triple(1, emptyList(), asyncAction)
    }

    /**
     * 该方法用于请求服务器获取服务器指定DN下的dnUnitSet的数据集和IP列表。
     *
     * @param addressInfo  域名的AddressInfo实例。
     * @param delay        是否延迟 1 秒后再发起请求。
     * @param runSync      是否同步执行任务。
     * @param refreshSet   请求数据中的refreshSet参数。
     * @param runnable     执行请求前的操作。
     * @return 是否成功拿到有效的数据集和IP列表。（runSync为true时才有实际的返回值，为false时返回false）
     */
    fun fetchDomainUnit(
        addressInfo: AddressInfo,
        delay: Boolean = false,
        runSync: Boolean = false,
        refreshSet: Boolean,
        runnable: () -> Unit,
    ): Boolean {
        // The request, parse and cache update are wrapped in this lambda so they can run inline or
        // on the executor. It yields true only when the reply had a non-blank unit set and a
        // non-empty IP list.
        val syncAction = {
            val dnsKey = dnsStore.buildCacheKey(addressInfo.host, addressInfo.carrier)
            var dnUnitResult: Pair<String?, List<IpInfo>?>? = null
            // 查看是否正在进行中，进行中则不再请求
            if (pendingHosts.add(dnsKey)) {
                try {
                // The carrier sits in a Ref shared with RequestDomainUnitThread, which may replace
                // it from a response header before the IP lines are parsed.
                val carrierRef = Ref.ObjectRef<String?>()
                carrierRef.element = this.deviceResource.config.regionCode // 可能运营商后续会改变

                // The sleep happens on whichever thread runs the lambda, so a synchronous delayed
                // call blocks its caller for a second.
                if (delay) Thread.sleep(1000L)

                val host = addressInfo.host
                val serverHostRequest = ServerHostRequestBuilder<Pair<DomainUnitEntity?, List<IpInfo>?>>("/v2/d", true)
                serverHostRequest.setCondition(ValidDomainUnitFilter)
                serverHostRequest.setAction(
                    RequestDomainUnitThread(this, carrierRef, addressInfo, "/v2/d", host))
                serverHostRequest.putParam("dn", DeviceIdHelper.nullToEmpty(host))
                serverHostRequest.putParam("region", this.dnsEnv.region)
                serverHostRequest.putParam("adg", this.deviceResource.config.appKey)

                val dnUnitSet =
                    dnsCache.queryDnUnitSet(DeviceIdHelper.nullToEmpty(host))
                // Sends the cached unit set, or the literal special-null-set when none is cached.
                serverHostRequest.putParam("set", if (!dnUnitSet.isNullOrEmpty()) "${dnsCache.queryDnUnitSet(DeviceIdHelper.nullToEmpty(host))}" else "special-null-set")
                serverHostRequest.putParam("refreshSet", refreshSet.toString())

                val aug = this.dnsConfig.augment()
                if (aug.isNotEmpty()) {
                    serverHostRequest.putParam("aug", aug)
                }

                // A null requestExecutor or a null reply skips every update, leaving dnUnitResult
                // null and the result false.
                val dnUnitResultTemp = this.requestExecutor?.blockRequest(serverHostRequest)

                if (dnUnitResultTemp != null) {
                    val domainUnitEntity = dnUnitResultTemp.first
                    if (domainUnitEntity != null) {
                        // 1. 更新缓存
                        val key = dnsCache.buildCacheKey(addressInfo.host)
                        // The old entry is removed in every case. A blank set then leaves no cache
                        // entry and clears the stored set in the database; a non-blank set is
                        // cached and saved.
                        dnsCache.cache.cache().apply {
                            remove(key)
                            if (!domainUnitEntity.dnUnitSet.isBlank()) {
                                put(key, listOf(domainUnitEntity))
                            }
                        }

                        if (domainUnitEntity.dnUnitSet.isBlank()) { // 2. 更新数据库
                            databaseHelper.clearDnUnitSet(addressInfo.host, this.dnsConfig.augment())
                        } else {
                            databaseHelper.updateDomainUnit(domainUnitEntity)
                        }

                    }
                    val dnUnitSetTmp =
                        domainUnitEntity?.dnUnitSet?.takeIf { set -> !set.isBlank() }
                    var ipListTmp = dnUnitResultTemp.second
                    // With a null or empty IP list, the cached AddressInfo is left unchanged.
                    if (!ipListTmp.isNullOrEmpty()) { // 3. 更新缓存中的 AddressInfo (ipList & latelyIp)
                        val newIpList = ipListTmp
                        val tmpCacheIpInfo = mutableListOf<IpInfo>()
                        val addressCache = dnsStore.cache.cache()
                        val dnsCacheInfo = addressCache.get(dnsKey).firstOrNull() as AddressInfo?
                        // 3.1 最近失败过的ip若出现在新列表中，更新过期时间与权重后保留
                        dnsCacheInfo?.ipList?.forEach { ipInfo ->
                            if (ipInfo.isFailedRecently()) {
                                for (it in newIpList) {
                                    if (ipInfo.ip == it.ip) {
                                        ipInfo.expire = it.expire
                                        ipInfo.weight = it.weight
                                        tmpCacheIpInfo.add(ipInfo)
                                    }
                                }
                            }
                        }
                        // 3.2 更新缓存
                        val mergedIpList = newIpList.toMutableList().apply { this.addAll(tmpCacheIpInfo) }
                        addressInfo.ipList.clear()
                        addressInfo.ipList.addAll(mergedIpList)
                        // latelyIp is cleared so that buildIpListResult picks from the new pool
                        // instead of the last used address.
                        addressInfo.latelyIp = null
                        addressCache.put(dnsKey, listOf(addressInfo))
                        // 3.3 更新数据库 + 通知
                        this.databaseHelper.updateAddressInfo(addressInfo)
                        logger.debug("DnsUnionLogic", "notify ${addressInfo.host} ip list change to client for evict the connection ")
                        // Observers get the ips from the server reply only, not from the merged
                        // list.
                        DnsObserverHub.onHostsResolved(
                            addressInfo.host,
                            newIpList.map { it.ip })
                        ipListTmp = addressInfo.ipList
                    }
                    dnUnitResult = Pair(dnUnitSetTmp, ipListTmp)
                }
                } finally {
                    pendingHosts.remove(dnsKey)
                }
            }

            dnUnitResult != null && dnUnitResult?.first != null && !dnUnitResult?.second.isNullOrEmpty()
        }

        var runResult = false
        // runnable runs before the request in both modes. In async mode the fetch result is
        // discarded and false is returned at once.
        if (runSync) {
            runnable()
            runResult = syncAction.invoke()
        } else {
            this.deviceResource.executor.execute {
                runnable()
                syncAction.invoke()
            }
        }
        return runResult
    }

    /**
     * Uses the host's cached AddressInfo, or a new one for the device region, and fetches its unit
     * set and IPs. The Boolean is fetchDomainUnit's, so it is false whenever runSync is false.
     */
    fun refreshHost(
        host: String,
        delay: Boolean = false,
        runSync: Boolean = false,
        refreshSet: Boolean,
        asyncAction: () -> Unit = NoOpAction,
    ): Boolean {
        val deviceRegion = this.deviceResource.config.regionCode
        val addressInfo = queryAddressInfo(host)
            ?: AddressInfo(host, 1, DeviceIdHelper.nullToEmpty(deviceRegion))

        return fetchDomainUnit(addressInfo, delay, runSync, refreshSet, runnable = asyncAction)
    }

    fun getDnUnitSet(host: String): String? = dnsCache.queryDnUnitSet(host)

    /**
     * Looks up the host under the region from dnsStore.deviceConfig and returns the first fetched
     * entry, or null when there is none.
     */
    fun queryAddressInfo(
        host: String
    ): AddressInfo? {
        val deviceRegion = dnsStore.deviceConfig.regionCode
        val cacheKey = dnsStore.buildCacheKey(host, deviceRegion)
        val query = dnsStore.cache.query(AddressInfoQuery(dnsStore, host, deviceRegion))
        return query.key(cacheKey).fetch().firstOrNull()
    }

    // 不是最近 Fail 的，与请求是同一端口号, carrier 一样，且 dnUnitSet 匹配（ip 未带 dnUnitSet 时视为匹配）
    fun isIpInfoUsable(
        ipInfo: IpInfo,
        port: Int,
        dn: String?,
        deviceRegion: String?,
    ) = !ipInfo.isFailedRecently(1800000L) && port == ipInfo.port
            && ipInfo.carrier.equals(DeviceIdHelper.nullToEmpty(deviceRegion), ignoreCase = true)
            && (if (!dn.isNullOrEmpty()) {
        // An entry without a set matches any requested set, and a null or empty dn turns set
        // matching off. Example: dn "a" accepts sets "A" and blank but rejects "b". The port must
        // match exactly, so port-0 pool entries pass only when 0 is passed, as step 3 does.
        if (ipInfo.dnUnitSet.isNullOrBlank()) true else DeviceIdHelper.nullToEmpty(ipInfo.dnUnitSet)
            .equals(dn, ignoreCase = true)
    } else true)
}
