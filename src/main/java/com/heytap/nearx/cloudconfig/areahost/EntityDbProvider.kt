/*
 * Reads config entities from a database file whose name is the last segment of the traced config
 * path. The database is opened when a query needs it and closed when the last query running at the
 * same time finishes. track keeps the traced version and path current as new files are reported,
 * so the next open picks up the new file. Each query turns either the exact-match map or the LIKE
 * map of RequestParams into a selection, and maps each row's data1 to data20 columns into a
 * CoreEntity. The activeQueries counter, changed only under the instance lock, ties opening and
 * closing together.
 */
package com.heytap.nearx.cloudconfig.areahost

import android.content.Context
import app.db.DatabaseConfig
import app.db.DatabaseHelper
import app.base.data.db.query.Query
import com.heytap.nearx.cloudconfig.adapter.ConfigTracer
import com.heytap.nearx.cloudconfig.bean.ConfigStates
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.RequestParams
import com.heytap.nearx.cloudconfig.subscribe.Scheduler
import com.heytap.nearx.cloudconfig.util.LogUtils
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class EntityDbProvider(
    private val context: Context,
    private val configTrace: ConfigTrace
) :
    ConfigTracer<CoreEntity> {
    private val logTag = "EntityDBProvider"
    /**
     * Empty when the traced path is empty; ensureDatabase recomputes it from configPath before
     * each open.
     */
    private var dbFileName: String = getFileName(configTrace.configPath)
    @Volatile
    private var database: DatabaseHelper? = null
    /**
     * Number of queries in flight; the database is closed when this drops to zero.
     */
    private val activeQueries = AtomicInteger(0)

    /**
     * Gives an empty list when the trace isn't ready, when the query throws (the error is logged)
     * or when no rows match.
     */
    fun queryEntities(queryParams: RequestParams): List<CoreEntity> {
        var entityList: List<CoreEntity> = emptyList()
        if (ConfigStates.isReady(configTrace.state)) {
            try {
                synchronized(this) {
                // The counter is raised before opening, so a query finishing on another thread
                // sees a nonzero count and leaves the database open for this one.
                activeQueries.incrementAndGet()
                ensureDatabase()
                }
                // database stays null when the file doesn't exist on disk; res is then null and
                // the empty list is returned.
                val res = database?.queryContentValues(buildQueryFor(queryParams), CoreEntity::class.java)
                if (!res.isNullOrEmpty()) {
                    entityList = res.map {
                        // The id is always 0, and columns data1 to data20 fill the remaining
                        // constructor arguments in order.
                        CoreEntity(
                            0, it.getAsString("data1") , it.getAsString("data2"),it.getAsString("data3"),it.getAsString("data4"),it.getAsString("data5"),it.getAsString(
                                "data6"),it.getAsString("data7"),it.getAsString("data8"),it.getAsString("data9"),it.getAsString("data10"),it.getAsString(
                                "data11"),it.getAsString("data12"),it.getAsString("data13"),it.getAsString("data14"),it.getAsString("data15"),it.getAsString(
                                "data16"),it.getAsString("data17"),it.getAsString("data18"),it.getAsString("data19"),it.getAsString("data20")
                        )
                    }
                }

            } catch (e: Exception) {
                LogUtils.error(
                    logTag,
                    "queryEntities error ,message : ${e.message}"
                )
            } finally {
                // Counting down and closing share the lock with counting up and opening, so a
                // query starting meanwhile never finds its database closed under it.
                synchronized(this) {
                if (activeQueries.decrementAndGet() <= 0) {
                    closeDatabase()
                }
                }
            }
        }
        return entityList
    }

    override fun track(configId: String, status: Int, path: String) {

        val fileName = getFileName(path)
        // Only a non-empty name that differs from the current one is looked up on disk. The same
        // name or an empty one gives null, so with status -1 the missing-file report below runs
        // for it.
        val dbFile = if (fileName.isNotEmpty() && fileName != dbFileName) {
            context.getDatabasePath(fileName)
        } else {
            null
        }
        if (dbFile?.exists() == true) {
            dbFileName = fileName
        } else if (status == -1) {
            // the database file is missing, report it through the trace
            Scheduler.execute {
                // Reports state 1 with the reported path, posted through Scheduler rather than run
                // on the caller's thread.
                configTrace.stateListener.onStateChanged(configId, 1, File(path))
            }
        }
        // Writing back the path is what lets the next ensureDatabase open the new file.
        if (configTrace.configVersion != status || configTrace.configPath != path) {
            configTrace.configVersion = status
            configTrace.configPath = path
        }
    }

    /**
     * The exact-match map takes precedence over the LIKE map, and when both are empty an
     * unrestricted Query is returned.
     */
    private fun buildQueryFor(queryParams: RequestParams): Query {
        val buildSelectionType: String
        val selectionMap: Map<String, String>

        var queryMap = queryParams.queryMap
        var likeQueryMap = queryParams.likeQueryMap
        if (queryMap == null || queryMap.isNullOrEmpty()) {
            if (likeQueryMap.isNullOrEmpty()) {
                return Query()
            }
            buildSelectionType = "LIKE"
            selectionMap = likeQueryMap
        } else {
            buildSelectionType = "="
            selectionMap = queryMap
        }

        return buildSelection(buildSelectionType, selectionMap)
    }

    private fun buildSelection(opt: String, params: Map<String, String>): Query {
        // For {a=1, b=2} with "=", this gives "a = ? and b = ?" with args ["1", "2"]; with LIKE
        // the args become ["%1%", "%2%"].
        val selection = params.keys.joinToString(" $opt ? and ", transform = { it }) + " $opt ?"
        val selectionArgs = if (opt == "LIKE") {
            params.values.map { "%$it%" }.toTypedArray()
        } else {
            params.values.toTypedArray()
        }

        return Query(selection = selection, selectionArgs = selectionArgs)
    }

    private fun ensureDatabase() {
        // The database is opened only when the file exists or no path can be resolved; otherwise
        // database stays null for this query.
        if (database == null && ConfigStates.isReady(configTrace.state)) {
            dbFileName = getFileName(configTrace.configPath)
            if (dbFileName.isNotEmpty()) {
                val dbPath = context.getDatabasePath(dbFileName)
                if (dbPath == null || dbPath.exists() == true) {
                    openDatabase()
                }
            }
        }
    }

    private fun openDatabase() {
        // Checked twice around the lock on the volatile field, so concurrent callers create only
        // one helper.
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = DatabaseHelper(context, DatabaseConfig(dbFileName, 1, arrayOf(CoreEntity::class.java)))
                }
            }
        }
    }

    /**
     * Called from queryEntities' finally block while the instance lock is held.
     */
    private fun closeDatabase() {
        database?.helper?.close()
        database = null
    }

    /**
     * For example, "/data/x/conf.db" gives "conf.db".
     */
    private fun getFileName(path: String) = if (path.isNullOrEmpty()) "" else File(path).name
}
