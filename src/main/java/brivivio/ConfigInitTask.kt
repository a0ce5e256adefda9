/*
 * Sets up cloud-config-driven networking for a HeyCenter from a HeyConfig when run as a task. It
 * first builds one cloud-config controller, but only when the cloud product id is non-blank. It
 * then hands that controller to the header interceptors, the IPv6 switcher, app trace, the network
 * detector and other components, so the controller has to exist before any of them. Exception
 * collection is set up last and does not depend on the controller.
 */
package brivivio

import app.cache.Logger
import app.cache.event.IRequestHandler
import app.env.isDebug
import com.heytap.nearx.cloudconfig.b_2
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.tap.ad
import com.heytap.nearx.tap.af
import com.heytap.nearx.tap.ah
import com.heytap.nearx.tap.bk
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.TrackException
import com.heytap.okhttp.extension.l
import com.heytap.okhttp.extension.m
import com.heytap.okhttp.extension.n
import com.heytap.okhttp.extension.o
import obsalor.IpEventListener
import obsalor.impl.ObsaLorService

internal class ConfigInitTask(
    private val config: HeyConfig,
    private val center: HeyCenter,
    private val obsaLorHelper: IpEventListener,
    private val logger: Logger
) : Runnable {

    override fun run() {
        val iPv6Config = config.iPv6Config
        val appTraceConfig = config.appTraceConfig
        val statConfig = config.statConfig
        val apiEnv = config.apiEnv
        val productId = config.cloudProductId
        val region = config.cloudRegion
        val logLevel = config.logLevel
        val channelId = config.channelId
        val buildNumber = config.builderNum
        val ctx = center.context

        // ctrlConfig is non-null exactly when productId is non-blank, and the later blocks rely on
        // this to decide what to set up.
        val ctrlConfig: b_2? = if (productId.isNotBlank()) {
            val resolver = o(HeyCenter.getService(IRequestHandler::class.java) as IRequestHandler)
            val builder = b_2.a()
                .a(productId)
                .a(com.heytap.nearx.cloudconfig.d_2())
            val isDebug = apiEnv.isDebug()
            // An apiEnv whose isDebug() returns true selects the TEST environment, and any other
            // selects RELEASE.
            val configured = builder.a(if (isDebug) com.heytap.nearx.cloudconfig.e_2.TEST else com.heytap.nearx.cloudconfig.e_2.RELEASE)
                .a(logLevel)
                .a(com.heytap.nearx.cloudconfig.c.a(channelId, buildNumber, region))
                .a(m(statConfig), statConfig.sampleRatio)
                .a(n(center))
                .a(resolver)
            // Passes the IPv6 and app-trace config pair together with four class tokens to the
            // same builder before it is built.
            configured.a(
                l(iPv6Config, appTraceConfig),
                ObsaLorService::class.java,
                com.heytap.nearx.okhttp.trace.b_2::class.java,
                ah::class.java,
                com.heytap.nearx.tap.p::class.java
            )
            // Building with the center's context gives the controller that every later step
            // shares.
            configured.a(ctx)
        } else {
            null
        }

        if (ctrlConfig != null) {
            // Response headers get an interceptor bound to the controller and product id, and
            // request headers get a handler bound to the controller.
            center.addResponseHeaderInterceptors(
                ResponseHeaderInterceptor(
                    ctrlConfig,
                    center,
                    productId
                )
            )
            center.addRequestHeaderHandle(
                RequestHeaderHandler(
                    ctrlConfig
                )
            )
        }
        // The following blocks need cloud config too, so they are skipped without a product id.
        if (ctrlConfig != null && config.iPv6Config.useIpv6Switcher) {
            obsaLorHelper.attach(
                ctrlConfig!!,
                center,
                config.cloudProductId
            )
        }
        if (ctrlConfig != null && config.appTraceConfig.enabled) {
            com.heytap.nearx.tap.a
                .a(config.cloudProductId, logger)
                .a(ctrlConfig!!)
        }

        if (config.enableNetDetect) {
            // With a blank product id, ctrlConfig!! throws here, and runCatching swallows that or
            // any failure in bk.a, so no detector is registered and setup goes on.
            runCatching {
                bk
                    .a(
                        config.context,
                        config.cloudProductId,
                        ctrlConfig!!
                    )
                    .apply {
                        center.regComponent(NetworkDetectorManager::class.java, this)
                        // The optional detect listener is registered only after a detector was
                        // created, and only when one is configured.
                        config.detectListener?.let { listener ->
                            center.regComponent(DetectListener::class.java, listener)
                        }
                    }
            }
        }

        // This is the same non-blank check that made ctrlConfig non-null, so the !! here and below
        // does not throw.
        if (config.cloudProductId.isNotBlank()) {
            af.a(config.cloudProductId)
                .apply {
                    center.regComponent(ad::class.java, this)
                    this.a(ctrlConfig!!)
                }
        }
        if (config.cloudProductId.isNotBlank()) {
            com.heytap.nearx.tap.n
                .a(config.cloudProductId)
                .a(ctrlConfig!!, center)
        }
        // 异常收集
        if (config.enableCollector) {
            // Runs regardless of product id, only when collection is enabled.
            TrackException.initExceptionProcess(config.context, HttpStatHelper.APP_CODE)
        }
    }
}
