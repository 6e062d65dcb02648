package com.ralnotor.troposphere.offlinesearchprovider

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.IOUtil
import com.ralnotor.troposphere.utils.onIO
import java.io.Closeable
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * an async task that copies the bundled database file to local storage that can be used for the Full Text Search
 * implementation
 */
class AssetDatabaseCopyTask
/**
 * Constructor for the task
 *
 * @param mOfflineSearchProviderController the associated controller
 */
(private val mOfflineSearchProviderController: OfflineSearchProviderController) {

    /**
     * copy the database file from assets to app data
     *
     * @return whether or not the file was successfully copied
     */
    private fun copyDatabase(): Boolean {
        var bundledDatabaseStream: InputStream? = null
        var full_text_search: OutputStream? = null

        try {
            // Any existing fts.sqlite is removed first, so a failed copy never leaves an old
            // database next to a partial new one.
            deleteOldDatabase()

            bundledDatabaseStream = getBundledDatabaseStream()
            full_text_search = getFullTextSearchDatabaseStream()

            // A FileNotFoundException from either open lands here before any bytes are written and
            // falls back to an empty database; other IO errors return false.
            IOUtil.copy(bundledDatabaseStream, full_text_search)
        } catch (e: FileNotFoundException) {
            // the database could not be found or opened, so create an empty one instead
            return createDatabase()
        } catch (e: IOException) {
            return false
        } finally {
            // Both streams are closed on every path, including the early returns from the catch
            // blocks.
            closeStream(bundledDatabaseStream)
            closeStream(full_text_search)
        }

        return true
    }

    /**
     * Create an empty fts.sqlite database
     */
    private fun createDatabase(): Boolean {
        // Only tables are created, so searches against this database find nothing until it is
        // filled elsewhere.
        val database = FullTextSearchDatabase(BaseApp.getInstance())
        database.createTables()
        database.close()
        return true
    }

    /**
     * open the bundled sqlite file located in the project assets folder
     *
     * @return an [InputStream] for the sqlite db file
     * @throws java.io.IOException
     */
    @Throws(IOException::class)
    private fun getBundledDatabaseStream(): InputStream {
        return mOfflineSearchProviderController.assets.open("database/fts.sqlite")
    }

    /**
     * delete the old database if it exists
     */
    private fun deleteOldDatabase() {
        val dbFile = mOfflineSearchProviderController.getDatabasePath("fts.sqlite")
        if (dbFile.exists()) {
            dbFile.delete()
        }
    }

    // FileOutputStream truncates or creates fts.sqlite in the app's database directory.
    @Throws(FileNotFoundException::class)
    private fun getFullTextSearchDatabaseStream(): FileOutputStream {
        val full_text_search_location = mOfflineSearchProviderController.getDatabasePath("fts.sqlite")
        return FileOutputStream(full_text_search_location)
    }

    /**
     * close an [InputStream], [OutputStream] or [java.io.Writer]
     *
     * @param stream the stream to close
     */
    private fun closeStream(stream: Closeable?) {
        // Null is expected when an open threw before the variable was assigned.
        if (stream == null) return

        try {
            stream.close()
        } catch (e: IOException) {
            // Do nothing
        }

    }

    private fun notifyCopyTaskCompleted(isCompleted: Boolean) {
        mOfflineSearchProviderController.onDatabaseCopyTaskCompleted(isCompleted)
    }

    fun execute() {
        // The copy runs off the main thread; the controller's callback is invoked from that same
        // background context.
        onIO {
            val isCompleted = copyDatabase()
            notifyCopyTaskCompleted(isCompleted)
        }
    }

}
