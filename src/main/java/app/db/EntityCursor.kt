/*
 * Reads rows of a SQLite table either as ContentValues maps or as entity objects filled by
 * reflection, and writes lists of entities back as rows. Both query methods build the same query
 * from QueryOptions against the table BeanParser names for the class. Each walks the cursor from
 * the first row and closes it in finally, and any exception makes the result null. Entity reading
 * goes through readColumn, keyed by the field map BeanParser returns, while insertAll reads field
 * values by reflection and passes them to putValue. putValue stores a List as one semicolon-joined
 * string and readColumn splits it back, so both must use the same separator.
 */
package app.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import app.db.query.QueryOptions
import app.db.schema.parser.BeanParser
import app.file.ReflectionUtil

object EntityCursor {

    /**
     * Returns one ContentValues per row, holding every column the query selected, with each value
     * typed by how SQLite stored it.
     */
    @JvmStatic
    fun queryValues(
        parser: BeanParser,
        clazz: Class<*>,
        database: SupportSQLiteDatabase,
        queryOptions: QueryOptions
    ): List<ContentValues>? {

        var cursor: Cursor? = null
        return try {
            val builder = SupportSQLiteQueryBuilder.builder(parser.tableName(clazz))
            if (queryOptions.distinct) {
                builder.distinct()
            }

            builder.columns(queryOptions.columns)
            builder.selection(queryOptions.selection, queryOptions.selectionArgs)
            builder.groupBy(queryOptions.groupBy)
            builder.having(queryOptions.having)
            builder.orderBy(queryOptions.orderBy)
            builder.limit(queryOptions.limit)

            val query = builder.create()
            cursor = database.query(query)

            // When moveToFirst fails there are no rows, and the result is null rather than an
            // empty list, so callers get the same value for "no match" and for a failed query.
            if (cursor != null && cursor.moveToFirst()) {

                val valuesList = ArrayList<ContentValues>()

                do {
                    val values = ContentValues()
                    for (p in 0 until cursor.columnCount) {
                        copyColumn(values, cursor, p)
                    }
                    valuesList.add(values)
                } while (cursor.moveToNext())

                valuesList

            } else null

        } catch (e: Exception) {
            // Any failure while building, running or reading the query is swallowed here and looks
            // the same as an empty result.
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns null when the parser or its field map is missing. Each row becomes a new instance
     * made through clazz.newInstance(), so the class needs a no-argument constructor; if that
     * fails, the whole query returns null.
     */
    @JvmStatic
    fun <T> queryEntities(
        parser: BeanParser?,
        clazz: Class<T>,
        database: SupportSQLiteDatabase,
        queryOptions: QueryOptions
    ): List<T>? {

        val fields = parser?.fields(clazz)

        return (if (parser != null && fields != null) {

            var cursor: Cursor? = null
            try {
                val builder = SupportSQLiteQueryBuilder.builder(parser.tableName(clazz))
                if (queryOptions.distinct) {
                    builder.distinct()
                }

                builder.columns(queryOptions.columns)
                builder.selection(queryOptions.selection, queryOptions.selectionArgs)
                builder.groupBy(queryOptions.groupBy)
                builder.having(queryOptions.having)
                builder.orderBy(queryOptions.orderBy)
                builder.limit(queryOptions.limit)

                val query = builder.create()
                cursor = database.query(query)

                if (cursor != null && cursor.moveToFirst()) {

                    val fieldsSet = fields.entries

                        val entities = ArrayList<T>()

                        do {
                            // new instance for entity
                            val entity = clazz.newInstance()

                            if (entity != null) {
                                // copy id from query
                                val id = readColumn(
                                    cursor,
                                    "_id",
                                    Long::class.javaPrimitiveType!!
                                )
                                // readColumn gives null here only when reading _id throws, for
                                // example when _id is not among the selected columns. Such a row
                                // is dropped, so a query that leaves out _id can return an empty
                                // list instead of null.
                                if (id != null) {
                                    ReflectionUtil.setFieldValue(clazz, "_id", entity, id)

                                    // now iterate over fields
                                    for (entry in fieldsSet) {
                                        val property = entry.key
                                        val field = entry.value
                                        val value = readColumn(cursor, field.columnName, field.type)
                                        // A null value leaves the field at whatever the
                                        // constructor set, so a missing column or an unsupported
                                        // field type does not overwrite it.
                                        if (value != null) {
                                            ReflectionUtil.setFieldValue(
                                                clazz,
                                                property,
                                                entity,
                                                value
                                            )
                                        }
                                    }

                                    entities.add(entity)
                                }
                            }
                        } while (cursor.moveToNext())

                        entities

                } else null

            } catch (e: Exception) {
                null
            } finally {
                cursor?.close()
            }

        } else null)
    }

    /**
     * Picks the Cursor getter from the field's declared type. Types not listed, and any read that
     * throws, give null. Booleans are stored as integers, and only exactly 1 counts as true, so a
     * stored 2 reads as false.
     */
    @JvmStatic
    fun readColumn(cursor: Cursor, name: String, clazz: Class<*>): Any? {
        try {
            val index = cursor.getColumnIndex(name)
            return when (clazz) {
                Int::class.javaPrimitiveType -> {
                    cursor.getInt(index)
                }
                Long::class.javaPrimitiveType -> {
                    cursor.getLong(index)
                }
                Double::class.javaPrimitiveType -> {
                    cursor.getDouble(index)
                }
                Float::class.javaPrimitiveType -> {
                    cursor.getFloat(index)
                }
                String::class.java -> {
                    cursor.getString(index)
                }
                Boolean::class.javaPrimitiveType -> {
                    cursor.getInt(index) == 1
                }
                ByteArray::class.java -> {
                    cursor.getBlob(index)
                }
                List::class.java -> {
                    val text = cursor.getString(index)
                    if (!TextUtils.isEmpty(text)) {
                        // Example: "a;b;" splits into ["a", "b", ""], and dropping trailing
                        // empties leaves ["a", "b"]. An empty or null column gives null rather
                        // than an empty list.
                        text.split(";").dropLastWhile { it.isEmpty() }
                    } else null
                }
                else -> null
            }

        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The first element's class decides the table and the field map for every element, and a null
     * first element makes the whole call return null. The result holds one row id per list
     * position.
     */
    @JvmStatic
    fun insertAll(
        parser: BeanParser,
        database: SupportSQLiteDatabase,
        list: List<*>, conflict: EntityStore.Conflict
    ): Array<Long>? {
        return if (!list.isNullOrEmpty()) {
            list[0]?.let {
                val entityClass = it::class.java
                val fields = parser.fields(entityClass)
                val table = parser.tableName(entityClass)
                val setQuery =
                    if (fields != null && !TextUtils.isEmpty(table)) fields.entries else null

                if (setQuery != null) {

                    // Pre-filled with -1 so that positions the loop never reaches after an
                    // exception can be told apart from inserted rows.
                    val response = Array(list.size) { -1L }
                    try {
                        for (position in list.indices) {
                            val entity = list[position]
                            val values = ContentValues()
                            for (entry in setQuery) {
                                // A null element adds no columns, so its row is inserted with
                                // empty values.
                                if (entity != null) {
                                    val field = entry.value
                                    // A null field value is not put into values, so that column is
                                    // left out of the insert and takes the table's default.
                                    val value = ReflectionUtil
                                        .valueForField(entityClass.name, entry.key)?.get(entity)
                                    putValue(values, field.columnName, value)
                                }
                            }

                            // first conflict strategy ignores the row, second replaces it
                            response[position] = when (conflict.ordinal) {
                                // The choice rests on the declaration order of Conflict, so
                                // reordering its entries changes which strategy applies.
                                0 -> database.insert(table, SQLiteDatabase.CONFLICT_IGNORE, values)
                                1 -> database.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values)
                                else -> throw NoWhenBranchMatchedException()
                            }
                        }
                    } catch (e: Exception) {
                        // rows inserted before the failure keep their ids, the rest stay -1
                    }

                    response

                } else null
            }
        } else null
    }

    /**
     * Null values and types not listed are skipped, so the column is left out of values rather
     * than set to null.
     */
    @JvmStatic
    fun putValue(values: ContentValues, column: String, value: Any?) {
        if (value != null) {
            try {
                when (value) {
                    is Long -> {
                        values.put(column, value)
                    }
                    is Int -> {
                        values.put(column, value)
                    }
                    is Double -> {
                        values.put(column, value)
                    }
                    is Float -> {
                        values.put(column, value)
                    }
                    is String -> {
                        values.put(column, value)
                    }
                    is Boolean -> {
                        values.put(column, value)
                    }
                    is ByteArray -> {
                        values.put(column, value)
                    }
                    is List<*> -> {
                        // Joins the elements with ";" and no trailing separator, so [1, 2, 3]
                        // becomes "1;2;3". An empty list stores "", which readColumn reads back as
                        // null.
                        val builder = StringBuilder()
                        var i = 0
                        val size = value.size
                        for (o in value) {
                            // The counter is taken before the check, so the separator goes only
                            // between elements and never after the last one.
                            i++
                            builder.append(o)
                            if (i < size) {
                                builder.append(";")
                            }
                        }

                        values.put(column, builder.toString())
                    }
                }
            } catch (e: Exception) {
                // a value that cannot be stored is skipped
            }
        }
    }

    /**
     * Maps each column's SQLite storage type to a ContentValues entry: integers become Long and
     * floats become Double. A NULL column matches no branch, so its key is absent rather than
     * present with a null value. Columns with an empty name are skipped.
     */
    @JvmStatic
    fun copyColumn(values: ContentValues, cursor: Cursor, position: Int) {
        val type = cursor.getType(position)
        val name = cursor.getColumnName(position)
        if (!TextUtils.isEmpty(name)) {
            when (type) {
                Cursor.FIELD_TYPE_INTEGER -> values.put(name, cursor.getLong(position))
                Cursor.FIELD_TYPE_FLOAT -> values.put(name, cursor.getDouble(position))
                Cursor.FIELD_TYPE_STRING -> values.put(name, cursor.getString(position))
                Cursor.FIELD_TYPE_BLOB -> values.put(name, cursor.getBlob(position))
            }
        }
    }
}
