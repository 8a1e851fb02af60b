// Stand-in for the RxPaparazzo library (com.miguelbcr.ui.rx_paparazzo2): the small ContentProvider
// through which a camera app writes the photo into cacheDir/rx_paparazzo (a file:// URI may not
// leave the app since Android 7). Authority: "<application id>.rx_paparazzo.fileprovider"; the app's
// manifest must declare it (exported false, grantUriPermissions true). Without the declaration the
// camera intent carries no output URI and only the camera's thumbnail is kept.
package com.miguelbcr.ui.rx_paparazzo2

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

class PaparazzoFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    private fun fileOf(uri: Uri): File {
        val context = context ?: throw FileNotFoundException("No context")
        val name = uri.lastPathSegment ?: throw FileNotFoundException("No file in $uri")
        val dir = PaparazzoFragment.imagesDir(context).canonicalFile
        val file = File(dir, name).canonicalFile
        if (file.parentFile != dir) throw SecurityException("$uri is outside ${dir.name}")
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension.lowercase()) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val known = columns.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        val cursor = MatrixCursor(known, 1)
        cursor.addRow(known.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() }.toTypedArray())
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = if (fileOf(uri).delete()) 1 else 0

    companion object {
        @JvmStatic
        fun authority(context: Context): String = context.packageName + ".rx_paparazzo.fileprovider"

        /** A content:// URI for [file] (in cacheDir/rx_paparazzo), null when this provider is not declared. */
        @JvmStatic
        fun contentUriFor(context: Context, file: File): Uri? {
            val authority = authority(context)
            return if (context.packageManager.resolveContentProvider(authority, 0) != null)
                Uri.Builder().scheme("content").authority(authority).appendPath(file.name).build()
            else null
        }
    }
}
