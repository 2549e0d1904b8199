package com.pridalio.android.gamebase.base.webview

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Turns a file chooser's result into a file path.
 */
object FileUriResolver {
    /**
     * A file uri gives its path, a content uri the file path its provider reports; anything else,
     * or a provider that reports none, gives null.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            val column = MediaStore.MediaColumns.DATA
            // query may return null. use closes the cursor on every path, including the early
            // return.
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                // A missing DATA column gives -1 and an empty cursor fails moveToFirst, so both
                // end in null.
                if (index >= 0 && cursor.moveToFirst()) {
                    return cursor.getString(index)
                }
            }
        }
        return null
    }
}
