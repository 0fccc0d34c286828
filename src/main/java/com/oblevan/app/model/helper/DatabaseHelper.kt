/*
 * Keeps one process-wide SQLite database. The tracks table holds Location points per clientId and
 * Type, and return_keys holds one Long per name. Until initDB runs, the other methods except
 * clearDatabase find or change nothing: getTracks gives an empty list and getReturnKey gives -1.
 * addLocationDataToDb writes a batch and its key in one transaction, and getTracks reads them back
 * in time order.
 */
package com.oblevan.app.model.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.oblevan.app.model.Location
import com.oblevan.app.model.Type

// Tracked points per clientId and Type, and the return-back keys the tracking requests send back.
object DatabaseHelper {
    private var db: SQLiteDatabase? = null
    private var dbContext: Context? = null

    fun initDB(context: Context) {
        val app = context.applicationContext
        // Later calls with any Context of the same app return here, so the database opens once.
        // Only the writable database is kept, not the helper.
        if (dbContext === app) return
        dbContext = app
        // Version 1 with an empty onUpgrade, so raising the version would change no schema.
        db = object : SQLiteOpenHelper(app, "oblevan.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // The UNIQUE key leaves out sp, di and co. A second point with the same ti, lat
                // and lon for a client and type is therefore dropped even if those differ.
                db.execSQL("CREATE TABLE tracks (clientId TEXT, type TEXT, ti INTEGER, lat REAL, lon REAL, sp INTEGER, di REAL, co INTEGER, UNIQUE (clientId, type, ti, lat, lon))")
                db.execSQL("CREATE TABLE return_keys (name TEXT PRIMARY KEY, returnBackKey INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
    }

    fun addLocationDataToDb(locations: Array<Location>, clientId: String, type: Type, returnBackKey: Long, keyName: String) {
        val db = db ?: return
        // If anything throws, endTransaction runs without setTransactionSuccessful, so neither the
        // points nor the key are kept.
        db.beginTransaction()
        try {
            for (l in locations) {
                val values = ContentValues()
                values.put("clientId", clientId)
                values.put("type", type.name)
                values.put("ti", l.ti)
                values.put("lat", l.lat)
                values.put("lon", l.lon)
                values.put("sp", l.sp)
                values.put("di", l.di)
                values.put("co", l.co)
                db.insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
            // An empty keyName stores the points only.
            if (keyName.isNotEmpty()) addReturnBackKeyToDb(returnBackKey, keyName)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun addReturnBackKeyToDb(key: Long, name: String) {
        val values = ContentValues()
        values.put("name", name)
        values.put("returnBackKey", key)
        // REPLACE keeps the latest key per name. Called from addLocationDataToDb, it joins that
        // transaction on the same db.
        db?.insertWithOnConflict("return_keys", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getReturnKey(name: String): Long {
        db?.rawQuery("SELECT returnBackKey FROM return_keys WHERE name = ?", arrayOf(name))?.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        // -1 both when the name has no row and when the database is not open.
        return -1L
    }

    /** The client's points of this type from startingTime on, in time order. */
    fun getTracks(clientId: String, type: Type, startingTime: Long): ArrayList<Location> {
        val list = ArrayList<Location>()
        // startingTime is bound as text, but ti's INTEGER affinity makes SQLite compare
        // numerically, so 999 falls below 1000. rowid orders points that share a ti by insertion.
        db?.rawQuery(
            "SELECT ti, lat, lon, sp, di, co FROM tracks WHERE clientId = ? AND type = ? AND ti >= ? ORDER BY ti, rowid",
            arrayOf(clientId, type.name, startingTime.toString())
        )?.use {
            while (it.moveToNext())
                // The query selects no type column, so each Location takes the requested type.
                list.add(Location(it.getLong(0), it.getDouble(1), it.getDouble(2), it.getInt(3), it.getFloat(4), it.getInt(5), type))
        }
        return list
    }

    /** Drops the client's points older than startingTime. */
    fun deleteTracks(clientId: String, startingTime: Long) {
        db?.delete("tracks", "clientId = ? AND ti < ?", arrayOf(clientId, startingTime.toString()))
    }

    /** Drops the client's points of this type older than startingTime. */
    fun clearTracks(clientId: String, type: Type, startingTime: Long) {
        db?.delete("tracks", "clientId = ? AND type = ? AND ti < ?", arrayOf(clientId, type.name, startingTime.toString()))
    }

    fun deleteData(clientId: String) {
        // Removes the client's points of every type and leaves return_keys untouched.
        db?.delete("tracks", "clientId = ?", arrayOf(clientId))
    }

    fun clearDatabase(context: Context) {
        // Opens the database first, so this works even before any other initDB call.
        initDB(context)
        db?.delete("tracks", null, null)
        db?.delete("return_keys", null, null)
    }
}
