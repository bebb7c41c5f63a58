package com.pelnevio.hinario.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Database Helper Class to load database from de asset folder
 * Description:-
 * - Check if the DB exists. If which, open else copy from assets.
 */
class DatabaseHelper
/**
 * Constructor
 * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
 *
 * @param myContext
 */
(myContext: Context) : SQLiteOpenHelper(myContext, DATABASE_NAME, null, DATABASE_VERSION) {
    // Handle from openDatabase(), separate from the helper's own readableDatabase handle.
    private var mDatabase: SQLiteDatabase? = null

    private val context: Context = myContext

    // The databases folder sits next to the files folder
    private val databasePath: String = myContext.filesDir.path.substring(0, myContext.filesDir.path.lastIndexOf("/")) + "/databases/"



    /**
     * Check if the DB exists
     */
    val isDatabaseIsExits: Boolean
            get() {
                // Existence check only: opening read-only throws SQLiteException when the file is
                // missing or unreadable, and the handle is closed at once.
                var lDatabase: SQLiteDatabase? = null
                try {
                    lDatabase = SQLiteDatabase.openDatabase(
                        databasePath + DATABASE_NAME,
                        null,
                        SQLiteDatabase.OPEN_READONLY
                    )
                } catch (e: SQLiteException) {
                }

                lDatabase?.close()

                return lDatabase != null
            }

    @Synchronized
    override fun close() {
        // super.close() only closes the helper's own handle, so the directly opened one is closed
        // here first.
        if (mDatabase != null)
            mDatabase!!.close()
        super.close()
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Keeps rollback-journal mode so no -wal or -shm files sit beside the single file copied
        // from assets.
        db.disableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {

    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }

    /**
     * Copy the database from asset
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun copyDatabase() {


        // The asset is gzip-compressed whatever its file name says; it is inflated while copying.
        val myInput = GZIPInputStream(context.getAssets().open(DATABASE_NAME))

        // Path to the just created empty DB
        val outFileName = databasePath + DATABASE_NAME

        // Open the empty DB as the output stream
        val myOutput = FileOutputStream(outFileName)

        // transfer bytes from the inputfile to the outputfile
        val buffer = ByteArray(1024)
        var length: Int
        do {
            // read returns -1 at end of stream, which ends the loop.
            length = myInput.read(buffer)
            if (length > 0) {
                myOutput.write(buffer, 0, length)
            }
        } while (length > 0)

        // Close the streams
        myOutput.flush()
        myOutput.close()
        myInput.close()

    }

    /**
     * Copy the bundled database into place if it is not there yet
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun createDatabase() {

        val dbExist = isDatabaseIsExits

        if (!dbExist) {
            // Opening through the helper creates the databases folder and an empty file, which the
            // copy then overwrites.
            this.readableDatabase
            try {
                copyDatabase()
            } catch (e: IOException) {
                close()
                File(databasePath + DATABASE_NAME).delete()
                throw e
            }

        }
    }

    /**
     * Open the database from the system
     *
     * @throws SQLException
     */
    @Throws(SQLException::class)
    fun openDatabase() {
        val myPath = databasePath + DATABASE_NAME
        try {
            mDatabase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (e: Exception) {

        }

    }

    companion object {

        private val DATABASE_VERSION = 1

        private val DATABASE_NAME = "imagemhiservices.jpg"
    }

}
