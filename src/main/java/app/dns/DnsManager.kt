package app.dns

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.cache.CacheCore
import app.cache.api.DeviceInfo
import app.cache.api.DnsCore
import app.cache.api.IpVerifyService
import app.cache.api.RequestHeaderHandle
import app.cache.api.ResponseHeaderInterceptor
import app.cache.util.TimeUtil
import app.common.ext.nullToEmpty
import app.common.ext.toIntOrZero
import app.dns.allnet.AllnetDnsConfig
import app.dns.logic.HttpDnsManager
import app.dns.command.GslbCommandHandler
import app.dns.refresh.DnsRefreshTrigger
import app.dns.serverhost.DefaultHostReader
import app.dns.serverhost.LastHostReader
import dns.serverhost.ServerHostConfig
import app.dns.serverhost.ServerHostListCall
import app.dns.serverhost.ServerHostManager
import app.dns.serverhost.ServerHostResolver
import app.dns.stat.DnsStatTrigger
import dns.whitelist.DomainWhiteInterceptor
import dns.whitelist.WhiteDnsLogic
import app.stat.StatRecorder
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

/**
 * Implements DnsCore by wiring whitelist and IP-resolution logic into heyCenter as lookup
 * interceptors and by adding request and response header hooks. All of this wiring happens in
 * init, so constructing one instance registers everything.
 */
class DnsManager constructor(
    private val heyCenter: HeyCenter,
    private val envVar: EnvVar,
    private val httpDnsConfig: HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: DnsDao,
    private val spConfig: SharedPreferences,
    private val logger: StatRecorder?,
    private val executor:ExecutorService?
) : DnsCore {

    /**
     * Shared bundle of context, loggers, preferences, device info and IO executor, handed to each
     * logic object built in init.
     */
    private val deviceResource: DeviceResource
    private var hostResolver: ServerHostResolver? = null
    private val whiteLogic: WhiteDnsLogic
    /**
     * Stays null unless HTTP DNS or allnet DNS is enabled, so every use of it goes through a safe
     * call.
     */
    private var dnsLogic: DnsIpLogic? = null
    
    init {
        // DeviceInfo must already be registered as a component before construction, because the !!
        // throws otherwise.
        val deviceInfo=heyCenter.getComponent(DeviceInfo::class.java)!!
        val statHelper=heyCenter.getComponent(HttpStatHelper::class.java)
        val context=heyCenter.context
        val heyLogger=heyCenter.logger
        // Falls back to the shared IO pool when no executor was passed in.
        val ioExecutor=executor?:HeyCenter.IOExcPool
        deviceResource = DeviceResource(context,heyLogger,spConfig,deviceInfo,ioExecutor)

        hostResolver = ServerHostResolver(envVar,httpDnsConfig,deviceResource,dnsDao,statHelper)

        // Lazy, so the host manager is built at most once and shared by the whitelist logic and
        // the IP logic. The WhiteDnsLogic constructor below reads the value, so it is always built
        // during init.
        val serverHostLazy=lazy{
            val hostConfigBuilder=ServerHostConfig.Builder()
            // ServerHostListCall captures hostResolver, which is assigned just above.
            hostConfigBuilder.setHostListCall(ServerHostListCall(hostResolver))
            hostConfigBuilder.setLastHost(LastHostReader(envVar))
            hostConfigBuilder.setDefaultHost(DefaultHostReader(envVar))
            val hostConfig=hostConfigBuilder.build(envVar)
            ServerHostManager(envVar,deviceResource.logger,logger,hostConfig,deviceResource)
        }

        whiteLogic = WhiteDnsLogic(
            envVar,
            httpDnsConfig,
            deviceResource,
            dnsDao,
            serverHostLazy.value,
            statHelper
        )
        // The inner whitelist is loaded on the IO executor, so lookups made right after
        // construction may run before it is set.
        deviceResource.ioExecutor.execute {
            whiteLogic.setInnerWhiteList(httpDnsConfig.innerWhiteList)
        }

        heyCenter.addLookupInterceptors(
            DomainWhiteInterceptor(
                whiteLogic,
                heyCenter.logger
            )
        )
        
        // IP lookup and the stat and refresh triggers are set up only when at least one DNS mode
        // is on. Otherwise dnsLogic stays null and both the header path and markIpResult skip it.
        if (httpDnsConfig.enable || allnetDnsConfig.enable) {
            val ipLogic=DnsIpLogic(envVar,httpDnsConfig,deviceResource,dnsDao,serverHostLazy.value,statHelper)
            heyCenter.addLookupInterceptors(DnsIpInterceptor(ipLogic,heyCenter.logger,httpDnsConfig.enable,allnetDnsConfig.enable,allnetDnsConfig.callback))
            dnsLogic=ipLogic
            DnsStatTrigger(httpDnsConfig, deviceResource, dnsDao, statHelper)
            DnsRefreshTrigger(httpDnsConfig, deviceResource, dnsDao)
        }

        // reportConnResult and getDnsType touch HttpDnsManager only when allnet is enabled, which
        // matches the condition under which it is initialized here.
        if (allnetDnsConfig.enable){
            val allnetContext=deviceResource.context
            val region=allnetDnsConfig.region
            val appId=allnetDnsConfig.appId
            val appSecret=allnetDnsConfig.appSecret
            val allnetExecutor=executor?:HeyCenter.IOExcPool
            HttpDnsManager.initInstance(allnetContext,region,appId,appSecret,allnetExecutor,deviceResource)
        }

        // set tap-set header when http request is outgoing.

        heyCenter.addRequestHeaderHandle(object : RequestHeaderHandle {
            // Builds the extra headers for each outgoing URL. A URL without a host gets an empty
            // map.
            override fun handleRequestHeader(url: String): Map<String,String>{
                val httpUrl=Uri.parse(url)
                val header=if (httpUrl.host.isNullOrEmpty()){
                    emptyMap<String,String>()
                }else{
                    val header= mutableMapOf<String,String>()

                    // add tap-set
                    val forceLocalDns=deviceResource.spConfig.getBoolean("gslb_force_local_dns_"+httpUrl.host, false)
                    if (!forceLocalDns) {
                        // TAP-SET stays empty when dnsLogic is null, when it returns null, or when
                        // it returns the sentinel "special-null-set".
                        header["TAP-SET"] = ""
                        val value = dnsLogic?.getDnSet(httpUrl.host!!)
                        if (value != "special-null-set" && value != null) {
                            header["TAP-SET"] = value
                        }
                    }

                    // add tap-gslb  header for gslb
                    val gslbHelper=this@DnsManager.gslbHelper
                    // With duplicate keys, mapOf keeps the last pair, so TAP-GSLB carries
                    // "hostVersion,globalVersion". For example, it is "3,7" for host version 3 and
                    // global version 7.
                    val gslbHeader=mutableMapOf("TAP-GSLB"  to "",
                        "TAP-GSLB" to "${gslbHelper.hostVersion(httpUrl.host!!)},${gslbHelper.globalVersion()}"
                        )
                    if(gslbHelper.spConfig.getBoolean("gslb_force_local_dns_"+httpUrl.host, false)){
                        gslbHeader["LOCAL-DNS"]="1"
                    }
                    header.putAll(gslbHeader)

                    // add route-data
                    val routeData = "1" + '\u0001' + deviceResource.deviceInfo.deviceId() + '\u0001' + httpDnsConfig.appId +
                            '\u0001' + deviceResource.deviceInfo.osVersion() + '\u0001' + deviceResource.deviceInfo.romVersion() +
                            '\u0001' + httpDnsConfig.appVersion + '\u0001' + httpDnsConfig.channelId()
                    val routeDataB: ByteArray = Base64.encode(routeData.toByteArray(),
                        Base64.NO_WRAP)
                    val headerData = String(routeDataB)
                    header["Route-Data"] = headerData
                    header

                }
                return header
            }
        })
        // cache response set head.
        heyCenter.addResponseHeaderInterceptors(object : ResponseHeaderInterceptor {
            // The two response headers are optional and handled independently; either one may be
            // absent.
            override fun onResponseHeader(url: String, headerGet: (String) -> String?) {
                // cache set head
                val cacheSetHead = headerGet("TAP-GSLB")
                if (null != cacheSetHead) {
                    val gslbHelper=this@DnsManager.gslbHelper
                    // The first response that carries TAP-GSLB creates the lazy
                    // GslbCommandHandler, if no request has created it yet.
                    gslbHelper.updateFromResponse( Uri.parse(url),cacheSetHead)
                }

                // read gslb key from the response header.
                val tapGslbKey = headerGet("TAP-GSLB-KEY")
                if(null != tapGslbKey){
                    deviceResource.saveGslbKey(tapGslbKey)
                }
            }
        })
    }
    override fun addWhiteList(host: String) {
        whiteLogic.addWhiteList(host)
    }

    override fun reportConnResult(url: String, ip: String, retryCount: Int, useInHttpDns: Boolean, isSettingChange: Boolean, error: String) {
        // only type 2 results are handed to the allnet service
        if (retryCount == 2){
            val state= ConnectionState()
            state.isSettingChange=isSettingChange
            state.useInHttpDns=useInHttpDns
            state.error=error
            if (allnetDnsConfig.enable){
                // The callback from the allnet config travels with each report. Nothing is sent
                // when allnet is disabled.
                HttpDnsManager.reportResult(
                    allnetDnsConfig.callback,
                    url,
                    ip,
                    state
                )
            }
        }
    }

    override fun markIpResult(host: String,port:Int?,connIp:String, connected: Boolean, errorMsg: String) {

        // IP success and failure state is tracked only for whitelisted hosts; all other hosts
        // return here.
        if (!isInWhiteList(host)){
            return
        }


        // Falls back to a new AddressInfo for the host when dnsLogic is null or holds no info for
        // it.
        val info= dnsLogic?.getAddressInfo(host)?: AddressInfo(host,1,deviceResource.deviceInfo.carrierName().nullToEmpty())
        val carrier=deviceResource.deviceInfo.carrierName()
        val dnSet=dnsLogic?.getDnSet(host).nullToEmpty()
        // Keeps entries whose carrier contains the current carrier name and whose resolved
        // addresses include connIp. A null port matches any port.
        val matchInfo=info.ipList.filter { info->
            info.carrier.contains(carrier) && (info.inetAddressList?.map { it.hostAddress }?.contains(connIp)?:false)
        }.filter {
            if (port!=null) it.port==port else true
        }
        val updateList= mutableListOf<IpInfo>()
        matchInfo.forEach {
            if (connected){
//                connect success
                info.setLatelyIp(it)
                // A success is persisted only when markSuccess reports a state change, while every
                // failure below is persisted.
                if (it.markSuccess()){
//              if the ip state is changed to valid, record the data.
                    updateList.add(it)
                    deviceResource.logger.info("HttpDnsCore","mark ip success:$it")
                }
            }else{
//                connect error
                it.markFailed(1,TimeUtil.currentTime(),errorMsg)
                deviceResource.logger.warn("HttpDnsCore","mark IP failed:$it")
                updateList.add(it)
            }
        }
        // This is called even when updateList is empty, for example when no entry matched connIp.
        dnsDao.updateIpInfo(updateList)
        // The refresh check runs off the calling thread and reads the availability of info after
        // the marks above.
        deviceResource.ioExecutor.execute {
            // a failed connection that leaves no usable ip triggers a dns refresh
            if (!info.isAddressAvailable()&&!connected){
                deviceResource.logger.warn("HttpDnsCore","refresh dns dnSet ${dnSet} for has not available ip info")
                // When requireDnSet is on, a refresh happens only if a dnSet is known for the
                // host.
                if (!httpDnsConfig.requireDnSet|| dnSet.isNotEmpty()){
                    dnsLogic?.refresh(info,false,false,false, DefaultRefreshAction)
                }
            }
        }
    }

    fun isInWhiteList(host: String):Boolean {
        return whiteLogic.isInWhiteList(host)
    }
    /**
     * Returns 1 for a whitelisted host and 0 for an IP literal or when both modes are off.
     * Otherwise it returns the allnet instance's enabled flag as an int, or 0 when the instance is
     * null. The whitelist is checked first, so a whitelisted IP literal still gets 1.
     */
    override fun getDnsType(host: String):Int {
        return if (httpDnsConfig.enable || allnetDnsConfig.enable){
            val ipVerifyService=HeyCenter.getService(IpVerifyService::class.java)

            if (isInWhiteList(host)){
                1
            }else if (ipVerifyService?.verifyAsIpAddress(host)==true){
                0
            }else if (allnetDnsConfig.enable){
                HttpDnsManager.instance?.enabled.toIntOrZero()
            }else { 0 }
        }else{
            0
        }
    }

    /**
     * The lazy holder is created after the init block in declaration order. gslbHelper is read
     * only inside the header callbacks registered there.
     */
    private val gslbHolder= lazy {
        GslbCommandHandler(this)
    }
    val gslbHelper:GslbCommandHandler by gslbHolder

    companion object {
        @JvmField
        @Volatile
        var stringCache: CacheCore<String>? = null
    }
}
