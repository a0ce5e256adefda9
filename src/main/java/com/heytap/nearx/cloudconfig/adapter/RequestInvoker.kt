package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.RequestTag
import java.lang.annotation.Annotation
import java.lang.reflect.Type

interface RequestInvoker<ResultT, ReturnT : Any?> {

	/**
	 * May return null; url may be null as well.
	 */
	fun invoke(url:String?,tag : RequestTag, args: Array<out Any?>): ReturnT?
	/**
	 * Creates [RequestInvoker] instances based on the return type of the service methods.
	 */
	abstract class Factory {
		/**
		 * Returns an invoker for methods that return [type], or null if it
		 * cannot be handled by this factory.
		 */
		abstract fun create(
			type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig
		): RequestInvoker<*, *>?
	}
}
