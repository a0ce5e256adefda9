/*
 * Turns a CoreEntity row, whose values are strings in data1 to data20, into the requested type T:
 * a String or primitive target is parsed from data1 alone, and any other class is built by
 * reflection, with each FieldIndex field filled from the column named by its index. toEntityData
 * works the other way, renaming a map keyed by field names to one keyed by "data" plus index. The
 * companion factory creates this converter only when the input type is CoreEntity. Unparsable text
 * gives null rather than an error, and reflection errors are logged and swallowed.
 */
package com.heytap.nearx.cloudconfig.areahost

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Converter
import com.heytap.nearx.cloudconfig.adapter.MapConverter
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.util.Logger
import java.lang.annotation.Annotation
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class EntityConverter<T>(
    private val type: Type,
    private val annotations: Array<Annotation>,
    private val retrofit: CloudConfig
) : Converter<CoreEntity, T>, MapConverter {


    /**
     * Scalar targets read only data1; "12a" for Int gives null, and toBoolean is true only for
     * "true" in any case, so "yes" gives false. Types are compared with primitive classes, so a
     * boxed java.lang.Integer target does not match here and goes to buildEntity.
     */
    override fun convert(value: CoreEntity): T? {
        return when (type) {
            String::class.java -> value.data1 as T
            Short::class.javaPrimitiveType -> value.data1.toShortOrNull() as T
            Int::class.javaPrimitiveType -> value.data1.toIntOrNull() as T
            Long::class.javaPrimitiveType -> value.data1.toLongOrNull() as T
            Float::class.javaPrimitiveType -> value.data1.toFloatOrNull() as T
            Double::class.javaPrimitiveType -> value.data1.toDoubleOrNull() as T
            Boolean::class.javaPrimitiveType -> value.data1.toBoolean() as T
            else -> buildEntity(value)
        }
    }

    /**
     * The cast checks only that the argument is a Map and throws ClassCastException otherwise; it
     * sits outside toEntityData's try, so that failure reaches the caller.
     */
    override fun convert(entity: Any?): Any? {
        return toEntityData(entity as MutableMap<String, String>)
    }

    /**
     * For a class with field name marked FieldIndex(3), {"name":"a","x":"b"} becomes
     * {"data3":"a"}: keys naming no declared field, and fields without FieldIndex, are dropped.
     * Object is assignable from every class but not from primitives, so String and primitive
     * targets, and any type that is not a Class (caught cast failure), get the input map back
     * unchanged.
     */
    fun toEntityData(value: MutableMap<String, String>): MutableMap<String, String> {
        return try {
            val clazz = type as Class<T>
            if (Any::class.java.isAssignableFrom(clazz) && clazz != String::class.java) {
                val newDataMap = ConcurrentHashMap<String, String>()
                val fields = clazz.declaredFields.toList()
                val annotationFields = fields.filter {
                    value.containsKey(it.name)
                }
                // Two fields with the same index write the same key, and the later one processed
                // wins.
                annotationFields.forEach { field ->
                    val annotation = field.getAnnotation(FieldIndex::class.java)
                    annotation?.let {
                        val fieldKey = "data" + it.index
                        newDataMap[fieldKey] = value[field.name].toString()
                    }
                }
                newDataMap
            } else {
                value
            }
        } catch (e: Exception) {
            Logger.d(
                "EntityConverterImpl", e.message ?: "convertQueryError", e
            )
            value
        }
    }

    /**
     * Needs a no-argument constructor reachable by newInstance; otherwise the exception is logged
     * and null returned.
     */
    private fun buildEntity(entity: CoreEntity): T? {
        try {
            val clazz = type as Class<T>
            val baseInstance = clazz.newInstance()
            baseInstance?.let {
                clazz.declaredFields.forEach { field ->
                    field.getAnnotation(FieldIndex::class.java)?.let { annotation ->
                        var value: Any? = null
                        // Indexes outside 1 to 20 match no column and leave the field at its
                        // default.
                        when (annotation.index) {
                            1 -> value = parseValue(entity.data1, field.type)
                            2 -> value = parseValue(entity.data2, field.type)
                            3 -> value = parseValue(entity.data3, field.type)
                            4 -> value = parseValue(entity.data4, field.type)
                            5 -> value = parseValue(entity.data5, field.type)
                            6 -> value = parseValue(entity.data6, field.type)
                            7 -> value = parseValue(entity.data7, field.type)
                            8 -> value = parseValue(entity.data8, field.type)
                            9 -> value = parseValue(entity.data9, field.type)
                            10 -> value = parseValue(entity.data10, field.type)
                            11 -> value = parseValue(entity.data11, field.type)
                            12 -> value = parseValue(entity.data12, field.type)
                            13 -> value = parseValue(entity.data13, field.type)
                            14 -> value = parseValue(entity.data14, field.type)
                            15 -> value = parseValue(entity.data15, field.type)
                            16 -> value = parseValue(entity.data16, field.type)
                            17 -> value = parseValue(entity.data17, field.type)
                            18 -> value = parseValue(entity.data18, field.type)
                            19 -> value = parseValue(entity.data19, field.type)
                            20 -> value = parseValue(entity.data20, field.type)
                        }

                        // Null means the text did not parse or the field type is unsupported, so
                        // the field keeps its constructor value; isAccessible lets private fields
                        // be written.
                        if (value != null) {
                            field.isAccessible = true
                            field[baseInstance] = value
                        }
                    }
                }
            }
            return baseInstance as? T
        } catch (e: Exception) {
            Logger.d(
                "EntityConverterImpl", e.message ?: "convertToObjError", e
            )
        }

        return null
    }

    /**
     * Handles only String and the seven primitive types; boxed or other field types give null and
     * are never set.
     */
    private fun parseValue(data: String, type: Type): Any? {
        when (type) {
            String::class.java -> return data
            Short::class.javaPrimitiveType -> return data.toShortOrNull()
            Int::class.javaPrimitiveType -> return data.toIntOrNull()
            Long::class.javaPrimitiveType -> return data.toLongOrNull()
            Float::class.javaPrimitiveType -> return data.toFloatOrNull()
            Double::class.javaPrimitiveType -> return data.toDoubleOrNull()
            Boolean::class.javaPrimitiveType -> return data.toBoolean()
        }

        return null
    }

    companion object {
        fun getDefaultAdapter() = DEFAULT_ADAPTER
        fun getFactory() = FACTORY

        private val DEFAULT_ADAPTER = object : Converter.ConverterDefaults() {}
        private val FACTORY = object : Converter.ConverterFactory() {
            override fun <In : Any, Out : Any> createConverter(
                retrofit: CloudConfig,
                inType: Type,
                outType: Type
            ): Converter<In, Out>? {
                // Any other input type is left to the base factory; the annotations array passed
                // in is always empty.
                if (inType == CoreEntity::class.java) {
                    return EntityConverter<Out>(outType, arrayOf<Annotation>(), retrofit) as Converter<In, Out>
                }
                return super.createConverter(retrofit, inType, outType)
            }
        }
    }
}
