/*
 * Runs queries for one config code against an entity provider created once per instance, and
 * passes the entities to a ResultAdapter that shapes the return value. For iterable providers,
 * each entity goes through a converter whose query and extra maps are transformed in place once
 * per instance. The companion factory returns the state-aware ConfigObservable subclass when
 * addFirst is true, and this plain synchronous variant otherwise.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Converter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.MapTransformer
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.util.concurrent.atomic.AtomicBoolean

open class QueryObservable<T>(
        private val cloudConfig: CloudConfig,
        val configCode: String
) {
    private val tag = "Observable[$configCode]"

    /**
     * Guards prepareAdapter so the map transformation runs only once, even when later queries
     * carry new maps.
     */
    private val mapsApplied = AtomicBoolean(false)

    @Suppress("UNCHECKED_CAST")
    private val entityProvider = cloudConfig.newEntityProvider<T>(configCode, 0) as EntityProvider<Any>

    @Suppress("UNCHECKED_CAST")
    open fun <R> query(queryParams: QueryParams, adapter: ResultAdapter): R? =
            queryEntities(queryParams, adapter)

    /**
     * Picks the provider kind at run time. Iterable results are converted entity by entity, and an
     * entity is kept unchanged when there is no converter or the conversion returns null. List and
     * collection results pass through as they are. Any other provider gives an empty list.
     */
    fun <R> queryEntities(queryParams: QueryParams, adapter: ResultAdapter): R? {
        try {
            val result = when (val provider = entityProvider) {
                is IterableProvider<*> -> {
                    val converter = prepareAdapter(queryParams, CoreEntity::class.java)
                    c.m.e_2.g(provider.query(queryParams)).map { any ->
                        val entity = any as CoreEntity
                        converter?.convert(entity) ?: entity
                    }
                }
                is ListProvider<*> -> provider.query(queryParams)
                is CollectionProvider<*> -> provider.query(queryParams)
                else -> listOf()
            }

            cloudConfig.logger().info(
                    "Query[$configCode]",
                    """
$queryParams, 
EntityProvider：${entityProvider.javaClass.simpleName}, 
QueryResult：$result"""
            )
            return adapter.adapt(queryParams, result)
        } catch (e: Exception) {
            cloudConfig.logger().error("Query[$configCode]", "query entities failed , reason is $e")
            return adapter.adapt(queryParams, listOf())
        }
    }

    private fun <T> prepareAdapter(queryParams: QueryParams, c: Class<T>): Converter<T, Any>? {
        val converter = cloudConfig.newEntityConverter<T, Any>(c, queryParams.entityType())
        // With no query map and no extra map there is nothing to transform, and the converter is
        // returned as created.
        if (queryParams.queryMap().isNullOrEmpty() && queryParams.extraMap().isNullOrEmpty()) {
            return converter
        }
        // the query maps are transformed only once per observable
        if (!mapsApplied.get()) {
            applyMapping(converter, queryParams.queryMap())
            applyMapping(converter, queryParams.extraMap())
            mapsApplied.set(true)
        }
        return converter
    }

    @Suppress("UNCHECKED_CAST")
    private fun applyMapping(converter: Any?, mapping: MutableMap<String, String>?) {
        // Does nothing unless the converter implements MapTransformer. Otherwise the caller's map
        // is cleared and refilled with the transformed entries, so the QueryParams maps change in
        // place.
        if (mapping.isNullOrEmpty() || converter !is MapTransformer) return
        converter.transform(mapping).apply {
            mapping!!.clear()
            mapping.putAll(this)
        }
    }

    fun getTag(): String {
        return tag
    }

    companion object {
        /**
         * addFirst true gives a ConfigObservable that also reacts to config state; false gives
         * this class.
         */
        fun <T> create(cloudConfig: CloudConfig, configCode: String, addFirst: Boolean): QueryObservable<T> {
            return when {
                addFirst -> ConfigObservable(cloudConfig, configCode)
                else -> QueryObservable(cloudConfig, configCode)
            }
        }
    }
}
