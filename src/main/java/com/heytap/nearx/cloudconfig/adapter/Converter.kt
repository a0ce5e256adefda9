/*
 * Declares a one-way converter from F to nullable T that may throw IOException; the open factory's
 * default returns null for every type pair.
 */
package com.heytap.nearx.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.CloudConfig
import java.io.IOException
import java.lang.reflect.Type

interface Converter<F,T : Any?> {

	open class ConverterFactory{
		open fun <In,Out> createConverter(
			retrofit: CloudConfig,
			inType : Type,
			outType : Type
		) : Converter<In,Out>? = null

	}

	open class ConverterDefaults{


	}

	@Throws(IOException::class)
	fun convert(value : F) : T?
}
