/*
 * Listens for connection events and records the IP each connection uses, once attach has wired it
 * to cloud-config strategies. attach registers the plugin as an event listener, loads the strategy
 * cache and creates a stat reporter. Until that finishes, the fields are null and events are
 * ignored.
 */
package obsalor

import app.cache.EventType
import app.cache.event.EventListener2
import app.cache.event.RequestCall
import com.heytap.nearx.cloudconfig.b_2
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import obsalor.impl.ObsaLorHelper
import java.net.InetSocketAddress

internal class ObsaLorPlugin : EventListener2, IpEventListener {
    /**
     * The fields are volatile because attach writes them while onEvent may read them on request
     * threads.
     */
    @Volatile
    @JvmField
    var statReporter: StatReporter? = null

    @Volatile
    @JvmField
    var hostRecorder: IpEventListener.HostRecorder? = null

    override fun onEvent(type: EventType, call: RequestCall, vararg args: Any) {
        when (type) {
            EventType.CONNECTION_ACQUIRED -> {
                // Only CONNECTION_ACQUIRED events whose first argument is a socket address are
                // handled, and everything else is dropped.
                if (args.isNotEmpty() && args[0] is InetSocketAddress) {
                    val address = args[0] as InetSocketAddress
                    // An unresolved address has no InetAddress, so both the recorded IP and the
                    // host become empty strings.
                    val ipAddress = address.address?.hostAddress.orEmpty()
                    hostRecorder?.recordIp(ipAddress)
                    statReporter?.report("10002", "host" to (address.address?.hostName.orEmpty()), "address" to ipAddress)
                }
            }
            else -> {
            }
        }
    }

    override fun attach(cloudConfigCtrl: b_2, center: HeyCenter, productId: String) {
        // Registering comes before the recorder is set, so events that arrive in between are
        // skipped by the null-safe calls.
        center.registerEvent(this)
        val cache = ObsaLorHelper.getDefault(
            productId,
            center,
            cloudConfigCtrl
        )
        cache.loadStrategies()
        hostRecorder = cache
        val callback: StatisticCallback? = center.getComponent(StatisticCallback::class.java)
        statReporter = StatReporter(
            center.context,
            HttpStatHelper.APP_CODE,
            callback,
            center.logger,
            // No executor is given: mask bit 0x10 makes StatReporter create its own.
            null,
            0x10
        )
    }
}
