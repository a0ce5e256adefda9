/*
 * Defines the reporting interface for cloud config traces and a companion factory whose single
 * shared creator picks a tracer by the trace's type code.
 */
package com.heytap.nearx.cloudconfig.adapter

import android.content.Context
import com.heytap.nearx.cloudconfig.areahost.DefaultConfigTracer
import com.heytap.nearx.cloudconfig.areahost.ReleaseConfigTracer
import com.heytap.nearx.cloudconfig.areahost.TestConfigTracer
import com.heytap.nearx.cloudconfig.bean.ConfigTrace

/**
 * @Description 上报接口。使用者可以自己实现
 */
interface ConfigTracer<T : Any?> {
	fun track (category: String, itemTag: Int, itemData: String)

	interface TracerCreator<T : Any?> {
		fun createTracer(context: Context, configTrace: ConfigTrace): ConfigTracer<T>
	}

	/**
	 * tracer 创建工厂类
	 * 根据 configTrace 的类型， 选择不同tracer
	 */
	companion object TracerFactory {

		private val defaultCreator = object :
			TracerCreator<Any?> {
			override fun createTracer(context: Context, configTrace: ConfigTrace): ConfigTracer<Any?> {
				// Type 1 and any unlisted code, e.g. 0 or 7, both yield DefaultConfigTracer, the
				// only one given the Context; 2 and 3 map to the release and test tracers.
				return when (configTrace.traceType()) {
					1 -> DefaultConfigTracer(context, configTrace)
					2 -> ReleaseConfigTracer(configTrace)
					3 -> TestConfigTracer(configTrace)
					else -> DefaultConfigTracer(context, configTrace)
				}
			}
		}

		fun getCreator(): TracerCreator<Any?> {
			return defaultCreator
		}
	}
}
