/*
 * Copies each URI in a ClipData into the app's cache directory and returns the paths of the
 * copies. Names come from the provider's display name, or from the URI's last segment, plus an
 * extension derived from the MIME type. A virtual document stops the whole import with a snackbar
 * and an empty result. The context must be an AppCompatActivity on that path. Any other failing
 * item raises a toast and is left out.
 */
package ch.penta.securebox.util

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ch.penta.securebox.R
import ch.penta.securebox.components.SnackbarHelper

import java.io.File
import java.io.FileOutputStream

class FileImporter {
    companion object {

        // Virtual documents have no byte stream of their own and cannot be copied
        private fun isVirtualFile(uri: Uri, context: Context): Boolean {
            // The virtual-document flag only exists from API 24, so older devices treat every URI
            // as copyable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false
            }
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                return false
            }
            val cursor = context.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
            // No cursor or no row gives flags of 0, which counts as not virtual.
            val flags = cursor?.use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            } ?: 0
            // Kotlin's infix and binds tighter than !=, so this tests the masked bit.
            return flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
        }

        fun importFiles(context: Context, data: ClipData) : List<String> {
            val resultList = ArrayList<String>()
            for (index in 0 until data.itemCount) {
                val item: ClipData.Item = data.getItemAt(index)
                val uri = item.uri
                if (uri != null) {
                    if (isVirtualFile(uri, context)) {
                        SnackbarHelper.show(
                            (context as AppCompatActivity).findViewById<View>(
                                android.R.id.content
                            ) as ViewGroup, 1, context.getString(R.string.virtual_file_error)
                        )
                        // Returns at once, so items copied earlier stay in the cache but are not
                        // returned.
                        return ArrayList<String>()
                    }

                    val cursor = context.contentResolver.query(uri, null, null, null, null)
                    cursor?.moveToFirst()
                    // No cursor, no row or no name column (a plain file URI) names the item after
                    // the URI's last segment.
                    val fileName: String? = if (cursor != null && cursor.count > 0 && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) else uri.lastPathSegment
                    cursor?.close()

                    // An unknown or null MIME type yields an empty extension, and the name stays
                    // as it is.
                    val fileExtension =
                        MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(context.contentResolver.getType(uri))
                            ?: ""

                    fileName?.let { name ->
                        // Adds the MIME extension, if known, unless the name already has it: "report" with
                        // application/pdf becomes "report.pdf", and "report.pdf" is unchanged.
                        val newFileName = if(fileExtension.isEmpty() || name.endsWith(".$fileExtension")) name else "$name.$fileExtension"
                        // Taking only the last name component drops any directory part, so
                        // "a/b.txt" becomes "b.txt" in the cache directory.
                        val resultFile = File(context.cacheDir, File(newFileName).name)
                        // The canonical check rejects names that still leave the cache directory,
                        // such as "..". That resolves to the cache's parent, whose own parent is
                        // not the cache directory. return@let skips only this item.
                        if (resultFile.canonicalFile.parentFile != context.cacheDir.canonicalFile) {
                            Toast.makeText(context, R.string.import_error, Toast.LENGTH_LONG).show()
                            return@let
                        }

                        // Opening the stream truncates any existing file of that name, so two
                        // items with the same name leave only the last copy.
                        val outputStream = FileOutputStream(resultFile)
                        try {
                            context.contentResolver.openInputStream(uri)?.use { input -> input.copyTo(outputStream) }
                            resultList.add(resultFile.path)
                        }
                        catch(e: Exception) {
                            // A failed copy is not added to the result, though the partly written
                            // file stays in the cache.
                            Toast.makeText(context, R.string.import_error, Toast.LENGTH_LONG).show()
                        }
                        finally {
                            outputStream.close()
                        }
                    }
                }
            }
            return resultList
        }
    }
}
