/*
 * Binds a reflected service method to a request invoker, which is chosen once at creation from the
 * method's generic return type and annotations. Each call is then forwarded to that invoker
 * together with the method's parsed parameters. If the lookup fails, the error is rethrown as a
 * method error that names the return type.
 */
package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.RequestInvoker
import com.heytap.nearx.cloudconfig.bean.MethodParameters
import com.heytap.nearx.cloudconfig.util.ServiceUtils
import java.lang.reflect.Method

internal class AdaptedServiceMethod<ResultT, ReturnT> private constructor(
    private val adapter: RequestInvoker<ResultT, ReturnT>,
    private val params: MethodParameters
) : ServiceMethod<ReturnT>() {

    /**
     * The product id, the stored parameters and the raw argument array go straight to the invoker;
     * nothing is converted here.
     */
    override fun invoke(productId: String?, args: Array<Any>): ReturnT = adapter.invoke(productId, params, args)

    companion object Factory {

        fun <ResultT, ReturnT> create(
            cloudConfig: CloudConfig,
            method: Method,
            params: MethodParameters
        ): AdaptedServiceMethod<ResultT, ReturnT> {
            return try {
                val callAdapter = createAdapter<ResultT, ReturnT>(cloudConfig, method)
                AdaptedServiceMethod(callAdapter, params)
            } catch (e: RuntimeException) {
                throw ServiceUtils.methodError(
                    method,
                    e,
                    "Unable to just call adapter for %s",
                    method.genericReturnType)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun <ResultT, ReturnT> createAdapter(cloudConfigCtrl: CloudConfig, method: Method):
                RequestInvoker<ResultT, ReturnT> {
            // The cast is unchecked, so a mismatch between the invoker's real type arguments and
            // ResultT or ReturnT only appears later, where the result is used.
            return cloudConfigCtrl.findRequestInvoker(method.genericReturnType, method.annotations)
                as RequestInvoker<ResultT, ReturnT>
        }
    }
}
