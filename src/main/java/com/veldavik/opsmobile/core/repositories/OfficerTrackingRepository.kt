package com.veldavik.opsmobile.core.repositories

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.veldavik.opsmobile.core.common.GPSCoord
import com.veldavik.opsmobile.core.common.GPSEvent
import com.veldavik.opsmobile.core.db.PPDatabaseManager
import com.veldavik.opsmobile.core.utils.ApplicationSettings
import com.veldavik.opsmobile.core.utils.PLog
import com.veldavik.opsmobile.core.work.GPSCoordinateUploadWorker
import com.veldavik.opsmobile.core.work.LPNSearchUploadWorker
import java.util.concurrent.TimeUnit

/**
 * Records where the officer is and which plates they searched for. GPS fixes and plate searches
 * are stored in the local gpscoordinates and lpnsearches tables first, then handed to WorkManager
 * in batches (a Gson JSON array of GPSCoord or LPNSearch) that upload once the device is online.
 * Rows are deleted once handed over, except the newest GPS row (marked uploading = 1), so the
 * latest fix stays readable.
 */
class OfficerTrackingRepository(private val context: Context) {

    fun saveGpsCoordinate(coord: GPSCoord) {
        // The last fix is also kept in settings, where permit marking and sightings read it.
        ApplicationSettings.setLastCoordinates(context, coord.toString())

        val dbManager = PPDatabaseManager(context)
        try {
            val values = ContentValues()
            values.put(GPSCoord.LATITUDE, coord.latitude)
            values.put(GPSCoord.LONGITUDE, coord.longitude)
            values.put(GPSCoord.GPS_ACCURACY, coord.accuracy)
            values.put(GPSCoord.GPS_STATUS, coord.gpsStatus)
            values.put(GPSCoord.USER_ID, coord.operatoruserId)
            values.put(GPSCoord.DEVICE_ID, coord.deviceId)
            values.put(GPSCoord.DATE_CREATED, coord.time)
            values.put(GPSCoord.UPLOADING, 0)
            dbManager.db.insert(GPSCoord.TABLE_NAME, null, values)

            uploadPendingGpsCoordinates(dbManager.db)
        } catch (e: Exception) {
            PLog.logException(TAG, e)
        } finally {
            dbManager.close()
        }
    }

    /**
     * The most recently saved fix, or null when none was saved yet.
     */
    fun getLatestGpsCoordinate(): GPSCoord? {
        val dbManager = PPDatabaseManager(context)
        try {
            return readGpsCoordinates(dbManager.db, null, "${GPSCoord.ID} DESC", 1).firstOrNull()
        } catch (e: Exception) {
            PLog.logException(TAG, e)
        } finally {
            dbManager.close()
        }
        return null
    }

    /**
     * Uploads the latest fix again with an event naming the ticket, so the server can place the
     * ticket where it was issued. Nothing is sent when no fix was saved yet.
     */
    fun associateTicketWithLatestGpsCoordinate(ticketId: Int) {
        val coord = getLatestGpsCoordinate()
        if (coord == null) {
            PLog.i(TAG, "No GPS coordinate to associate with ticket $ticketId")
            return
        }
        try {
            coord.events = listOf(GPSEvent(ticketId.toLong(), TICKET_EVENT_TYPE_ID))
            enqueueGpsUpload(Gson().toJson(listOf(coord)))
        } catch (e: Exception) {
            PLog.logException(TAG, e)
        }
    }

    fun saveLpnSearch(lpn: String, operatorUserId: String, zoneId: Int, fuzzy: Boolean) {
        val dbManager = PPDatabaseManager(context)
        try {
            val values = ContentValues()
            values.put(LPN, lpn)
            values.put(OPERATOR_USER_ID, operatorUserId)
            values.put(DATE, System.currentTimeMillis().toString())
            values.put(ZONE_ID, zoneId)
            values.put(FUZZY_MATCHING_ENABLED, if (fuzzy) 1 else 0)
            dbManager.db.insert(TABLE_LPN_SEARCHES, null, values)

            uploadPendingLpnSearches(dbManager.db)
        } catch (e: Exception) {
            PLog.logException(TAG, e)
        } finally {
            dbManager.close()
        }
    }

    private fun uploadPendingGpsCoordinates(db: SQLiteDatabase) {
        while (true) {
            val coords = readGpsCoordinates(db, "${GPSCoord.UPLOADING} = 0", "${GPSCoord.ID} ASC", BATCH_SIZE)
            if (coords.isEmpty()) break

            enqueueGpsUpload(Gson().toJson(coords))

            val values = ContentValues()
            values.put(GPSCoord.UPLOADING, 1)
            db.update(GPSCoord.TABLE_NAME, values, "${GPSCoord.ID} <= ? AND ${GPSCoord.UPLOADING} = 0",
                arrayOf(coords.last().localTableId.toString()))
        }
        // Rows handed over are no longer needed, except the newest, which getLatestGpsCoordinate
        // reads.
        db.delete(GPSCoord.TABLE_NAME, "${GPSCoord.UPLOADING} = 1 AND ${GPSCoord.ID} < " +
            "(SELECT MAX(${GPSCoord.ID}) FROM ${GPSCoord.TABLE_NAME})", null)
    }

    private fun readGpsCoordinates(db: SQLiteDatabase, selection: String?, orderBy: String, limit: Int): List<GPSCoord> {
        val coords = ArrayList<GPSCoord>()
        db.query(GPSCoord.TABLE_NAME, GPSCoord.COLUMNS, selection, null, null, null, orderBy, limit.toString()).use { cursor ->
            while (cursor.moveToNext()) {
                // Positions follow GPSCoord.COLUMNS.
                val coord = GPSCoord(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(6),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getInt(3)
                )
                coord.localTableId = cursor.getInt(7)
                coords.add(coord)
            }
        }
        return coords
    }

    private fun uploadPendingLpnSearches(db: SQLiteDatabase) {
        while (true) {
            val searches = ArrayList<LPNSearch>()
            var lastId = 0L
            db.query(TABLE_LPN_SEARCHES, arrayOf(ID, LPN, OPERATOR_USER_ID, DATE, ZONE_ID, FUZZY_MATCHING_ENABLED),
                null, null, null, null, "$ID ASC", BATCH_SIZE.toString()).use { cursor ->
                while (cursor.moveToNext()) {
                    lastId = cursor.getLong(0)
                    searches.add(LPNSearch(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getInt(5)))
                }
            }
            if (searches.isEmpty()) return

            enqueue(OneTimeWorkRequest.Builder(LPNSearchUploadWorker::class.java)
                .setInputData(Data.Builder()
                    .putString(LPNSearchUploadWorker.SESSION_KEY, ApplicationSettings.getSessionKey(context))
                    .putString(LPNSearchUploadWorker.LPN_SEARCHES, Gson().toJson(searches))
                    .build()),
                LPNSearchUploadWorker.RETRY_INTERVAL)

            db.delete(TABLE_LPN_SEARCHES, "$ID <= ?", arrayOf(lastId.toString()))
        }
    }

    private fun enqueueGpsUpload(gpsCoordinates: String) {
        enqueue(OneTimeWorkRequest.Builder(GPSCoordinateUploadWorker::class.java)
            .setInputData(Data.Builder()
                .putString(GPSCoordinateUploadWorker.SESSION_KEY, ApplicationSettings.getSessionKey(context))
                .putString(GPSCoordinateUploadWorker.GPS_COORDINATES, gpsCoordinates)
                .build()),
            GPSCoordinateUploadWorker.RETRY_INTERVAL)
    }

    private fun enqueue(builder: OneTimeWorkRequest.Builder, retryInterval: Long) {
        // Runs only while the device has a network connection; a failed upload is retried after
        // 30 s, 60 s, 90 s and so on.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = builder
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, retryInterval, TimeUnit.MILLISECONDS)
            .build()

        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        private const val TAG = "OfficerTrackingRepository"

        // Rows per upload request. WorkManager refuses input Data over 10 KB, and a row takes
        // about 200 bytes of JSON.
        private const val BATCH_SIZE = 40

        // The GPSEvent type of an issued ticket; its object id is the ticket id.
        private const val TICKET_EVENT_TYPE_ID = 1L

        // The lpnsearches table (created by PPDatabaseManager)
        private const val TABLE_LPN_SEARCHES = "lpnsearches"
        private const val ID = "_id"
        private const val LPN = "lpn"
        private const val OPERATOR_USER_ID = "operatoruser_id"
        private const val DATE = "date"
        private const val ZONE_ID = "zone_id"
        private const val FUZZY_MATCHING_ENABLED = "fuzzy_matching_enabled"
    }
}
