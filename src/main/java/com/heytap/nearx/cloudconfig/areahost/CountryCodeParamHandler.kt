/*
 * Fills a request's country code from a parameter annotated with CountryCode. It uses the
 * argument's text when that is not empty, and otherwise a code resolved once per handler. The
 * value is upper-cased and written under the annotation's field name and under countryCode, and
 * the request's area host is added beside it. The resolved code is the CloudConfig region code or,
 * when that is empty, the result of resolveCountryCode, which tries system properties and then the
 * locale. The companion's parser builds these handlers, after checking the parameter type.
 */
package com.heytap.nearx.cloudconfig.areahost

import android.content.Context
import app.cache.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.RegionPropertyKeys
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.bean.RequestParams
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.converter.ParamConverter
import com.heytap.nearx.cloudconfig.device.SystemPropertyReader
import com.heytap.nearx.cloudconfig.util.ServiceUtils
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * methodName receives the annotation's fieldName from the factory and is used as the key of the
 * first field written.
 */
internal class CountryCodeParamHandler<T>(
    private val cloudConfigCtrl: CloudConfig,
    private val method: Method,
    private val paramIndex: Int,
    private val methodName: String
) : ParamConverter<T>() {

    /**
     * This is computed on first use and then kept for the handler's lifetime, so a region that
     * changes later is not picked up by this handler.
     */
    private val lazyCountryCode by lazy {
        val regionCode = cloudConfigCtrl.getRegionCode()
        if (regionCode.isEmpty()) {
            resolveCountryCode(cloudConfigCtrl.context, cloudConfigCtrl.logger)
        } else regionCode
    }

    override fun applyToParams(
        params: RequestParams,
        value: T?
    ) {
        // Examples: null or "" gives the resolved code, and "in" gives "IN". A resolved code that
        // is empty stays empty.
        var newValue = (value?.run { if (toString().isEmpty()) getCountryCode() else toString() }
            ?: getCountryCode()).toUpperCase()
        // The comparison runs after upper-casing, so a lower-case "oc" is also replaced by "CN".
        if ("OC" == newValue) {
            newValue = "CN"
        }
        // All three fields get the same final value: this one is written straight into the fields
        // map, while the other two go through addField.
        params.getFields()[methodName] = newValue
        params.addField("countryCode", newValue)
        params.addField("areaHost", params.getAreaHost())
    }

    private fun getCountryCode() = lazyCountryCode

    companion object {

        /**
         * The parser accepts only CountryCode annotations, through supports.
         */
        private val handlerFactory: AnnotationParser =
            object : AnnotationParser {
                override fun supports(annotation: Annotation) = annotation is CountryCode

                override fun <T> createConverter(
                    cloudConfigCtrl: CloudConfig,
                    method: Method,
                    paramIndex: Int,
                    type: Type,
                    annotations: Array<Annotation>,
                    annotation: Annotation
                ): ParamConverter<T> {
                    // A parameter type that contains a type variable or a wildcard is rejected
                    // before any handler is built.
                    if (ServiceUtils.hasUnresolvableType(type)) {
                        throw ServiceUtils.parameterError(
                            method, paramIndex,
                            "Parameter type must not include a type variable or wildcard: %s", type
                        )
                    }
                    // The handler is keyed by the annotation's fieldName; any other annotation
                    // raises a parameter error instead.
                    return if (annotation is CountryCode) {
                        CountryCodeParamHandler(
                            cloudConfigCtrl,
                            method, paramIndex,
                            annotation.fieldName
                        )
                    } else {
                        throw ServiceUtils.parameterError(
                            method, paramIndex,
                            "Parameter <areaHost> must not be null or empty", type
                        )
                    }
                }
            }

        /**
         * Tries each region source in turn: the oplus region property, the user region
         * property, the pipeline region, the track region property, the vendor region mark
         * and finally the country of the configured locale. A failing source is logged and skipped.
         */
        fun resolveCountryCode(context: Context, logger: Logger?): String {
            // Each block returns the first non-empty value. An exception is only logged as a
            // warning, and the search falls through to the next source.
            try {
                val regionCode = SystemPropertyReader.get("persist.sys.oplus.region", "")
                if (regionCode.isNotEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getOplusCountryCode【$regionCode】 from UserRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                // The property keys come from RegionPropertyKeys. The isNullOrEmpty check also
                // covers a null result from the reader.
                val regionCode = SystemPropertyReader.get(RegionPropertyKeys.getUserRegionKey(), "")
                if (!regionCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$regionCode】 from UserRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                val regionCode = SystemPropertyReader.get("ro.oplus.pipeline.region", "")
                if (regionCode.isNotEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getPICountryCode【$regionCode】 from UserRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                val regionCode = SystemPropertyReader.get(RegionPropertyKeys.getTrackRegionKey(), "")
                if (!regionCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$regionCode】 from TrackRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getUserRegionError", e)
            }
            try {
                val regionCode = SystemPropertyReader.get("ro.vendor.oplus.regionmark", "")
                if (!regionCode.isNullOrEmpty()) {
                    logger?.info("DynamicAreaHost", "==== getCountryCode【$regionCode】 from TrackRegionCode")
                    return regionCode
                }
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getTrackRegionError", e)
            }
            // This point is reached only when every property was empty or failed. The locale
            // country is then the last source, and any exception here gives "".
            return try {
                val country = context.resources.configuration.locale.country
                if (country.isNullOrEmpty()) {
                    // This return leaves resolveCountryCode directly with an empty string, and
                    // nothing is logged.
                    return ""
                }
                logger?.info("DynamicAreaHost", "==== getCountryCode【$country】 from SettingRegionCode")
                country
            } catch (e: Exception) {
                logger?.warn("DynamicAreaHost", e.message ?: "getSettingRegionError", e)
                ""
            }
        }

        /**
         * Exposes the single parser instance held by the companion.
         */
        fun getHandlerFactory() = handlerFactory
    }
}
