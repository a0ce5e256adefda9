/*
 * Defines how a list of query results becomes the caller's return value. The default adapter
 * substitutes the query's default value when the list is null or empty, then returns the whole
 * list when the requested return type is List, or only the first element otherwise.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.obrenix.adengine.lk_sdk.b0

interface ResultAdapter {

    /**
     * 将 [list] 列表根据类型 [QueryParams.returnType] 转换成*单个结果*或者*列表*
     * 数据转换格式由类型[Companion.DEFAULT_ADAPTER]实现
     * 列表为空时通过[QueryParams.defaultValue]提供默认值
     *
     *
     * @param queryParams 查询参数
     * @param list 查询结果
     */
    fun <ResultT, ReturnT> adapt(
            queryParams: QueryParams,
            list: List<ResultT>?
    ): ReturnT?

    companion object {
        val DEFAULT_ADAPTER: ResultAdapter = object : ResultAdapter {
            override fun <ResultT, ReturnT> adapt(
                    queryParams: QueryParams,
                    list: List<ResultT>?
            ): ReturnT? {
                // Example: list [a, b] with returnType List gives [a, b], and any other returnType
                // gives a. An empty list with a null default gives null.
                @Suppress("UNCHECKED_CAST")
                var result = list?.takeIf { it.isNotEmpty() }
                        ?: toList(queryParams.defaultValue()) as List<ResultT>?

                return if (List::class.java == queryParams.returnType()) {
                    result
                } else {
                    result?.takeIf { it.isNotEmpty() }?.get(0)
                } as? ReturnT
            }

            // A List default is used as it is; any other non-null default is handed to b0.A.
            private fun toList(o: Any?) = when (o) {
                null -> null
                is List<*> -> o
                else -> b0.A(o)
            }
        }
    }
}
