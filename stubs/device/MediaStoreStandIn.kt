package com.quarivio.downloader

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stand-in for the device's MediaStore (its media provider), for runs under Robolectric: keeps the
 * rows that the app inserts in memory and their bytes in files under [root], at each row's
 * relative path and display name.
 */
class MediaStoreStandIn : ContentProvider() {
    lateinit var root: File
    private val rows = HashMap<Long, ContentValues>()

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values ?: return 0) ?: return 0
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val file = file(uri) ?: return 0
        rows.remove(ContentUris.parseId(uri))
        file.delete()
        return 1
    }

    override fun getType(uri: Uri): String? = row(uri)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    /** The file that holds the bytes of the row at [uri]. */
    fun file(uri: Uri): File? {
        val row = row(uri) ?: return null
        val path = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()
        return File(File(root, path), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Synchronized
    private fun row(uri: Uri): ContentValues? = rows[ContentUris.parseId(uri)]
}
