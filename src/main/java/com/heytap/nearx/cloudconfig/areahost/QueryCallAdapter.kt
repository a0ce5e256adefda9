/*
 * Runs a query for an interface method call: the factory picks an adapter from the method's return
 * type, invoke copies the call's arguments into a QueryParams through the method's parameter
 * handlers, and QueryObservable performs the query with this adapter passed along to shape
 * results. The observable flag, set only for Observable return types, makes resolveEntityType
 * unwrap one more generic level and is also handed to QueryObservable.create. Result shaping is
 * delegated unchanged to ResultAdapter.DEFAULT.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.RequestInvoker
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.TypeUtils
import java.lang.annotation.Annotation
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal open class QueryCallAdapter<T : Any, R>(
    private val cloudConfig: CloudConfig,
    private val returnType: Type,
    private val entityType: Type,
    private val observable: Boolean
) : RequestInvoker<T, R>, ResultAdapter {

    override fun <ResultT : Any, ReturnT> adapt(
        queryParams: QueryParams,
        entity: List<ResultT>?
    ): ReturnT? = ResultAdapter.DEFAULT.adapt(queryParams, entity)

    override fun invoke(name: String?, methodParams: MethodParams, args: Array<out Any?>): R? {
        val methodName = name ?: methodParams.getMethodName()
        // Order is fixed: declared return type, raw entity type, then the resolved element type.
        val typeArguments = listOf(returnType, entityType, resolveEntityType())
        val queryParams = QueryParams(methodName, types = typeArguments)
        // handlers stand at their parameters' positions; a null handler skips its argument
        var argIndex = 0
        // With no handlers, no arguments are read and the query carries only its name and types.
        methodParams.getParameterHandlers()?.forEach { parameterHandler ->
            if (parameterHandler != null) {
                // args is read by parameter position, so a null handler also advances argIndex
                // and later arguments keep their places.
                parameterHandler.handle(queryParams, args[argIndex])
            }
            argIndex++
        }
        // The code is read only after every handler has handled its argument.
        queryParams.put("config_code", queryParams.getCode())
        return QueryObservable.create(
            cloudConfig,
            name ?: methodParams.getMethodName(),
            observable
        )
            .query(queryParams, this@QueryCallAdapter) as R?
    }

    /**
     * For Observable<List<Foo>>, entityType is List, the first unwrap gives List<Foo> and the
     * second Foo; for a plain List<Foo> one unwrap gives Foo. Any non-List entity type, such as
     * Foo from Observable<Foo>, is returned as is. A raw List return type fails the
     * ParameterizedType cast.
     */
    open fun resolveEntityType(): Type {
        return if (entityType == List::class.java) {
            var type = TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType)
            if (observable) {
                // an Observable wraps the list one level deeper
                type = TypeUtils.getParameterUpperBound(0, type as ParameterizedType)
            }
            TypeUtils.getRawType(type)
        } else {
            entityType
        }
    }

    companion object {
        fun getFactory() = FACTORY

        private val FACTORY = object : RequestInvoker.Factory {
            override fun create(
                returnType: Type,
                annotations: Array<out Annotation>,
                cloudConfig: CloudConfig
            ): RequestInvoker<*, *>? {

                // Observable returns take their entity type from the first type argument; all
                // other returns use their own raw type, so List<Foo> gives List.
                return when (TypeUtils.getRawType(returnType)) {
                    Observable::class.java -> {
                        // A raw Observable has no type argument to read the entity type from.
                        if (returnType !is ParameterizedType) {
                            val name = "Observable"
                            throw IllegalStateException(
                                "$name return type must be parameterized"
                                        + " as $name<Foo> or $name<? extends Foo>"
                            )
                        }
                        val entityType =
                            TypeUtils.getParameterUpperBound(0, returnType)
                        val rawType = TypeUtils.getRawType(entityType)
                        QueryCallAdapter<Any, Any>(
                            cloudConfig,
                            returnType,
                            rawType,
                            true
                        )
                    }
                    else -> QueryCallAdapter<Any, Any>(
                        cloudConfig,
                        returnType,
                        TypeUtils.getRawType(returnType),
                        false
                    )
                }
            }

        }
    }
}
