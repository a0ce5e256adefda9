/*
 * Defines the callable form of a service interface method and builds it after checking the return
 * type. A return type that is void or contains a type variable or wildcard is rejected with
 * IllegalArgumentException before any parameter parsing happens.
 */
package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParameters
import com.heytap.nearx.cloudconfig.util.ServiceUtils
import java.lang.reflect.Method

abstract class ServiceMethod<T> {
    abstract fun invoke(productId: String?, args: Array<Any>): T

    companion object Factory {
        fun <T> create(cloudConfigCtrl: CloudConfig, method: Method): ServiceMethod<T> {
            val type = method.genericReturnType
            require(!ServiceUtils.hasUnresolvableType(type)) {
                ("Method " + method
                    + " return type must not include a type variable or wildcard: "
                    + type)
            }
            require(type != Void.TYPE) { method.toString() + " : Service methods cannot return void." }
            val parameters = MethodParameters.parse(cloudConfigCtrl, method)
            // ResultT is fixed to Any? here, so the invoker found from the return type decides the
            // real intermediate type.
            return AdaptedServiceMethod.create<Any?, T>(cloudConfigCtrl, method, parameters)
        }
    }
}
