/*
 * Downloads one video named by the launching intent and saves it into the shared Movies
 * collection, then closes itself. onCreate reads the URL and optional file name, stops at once
 * when the URL is missing or blank, and otherwise runs downloadAndSave on the IO dispatcher from a
 * main-thread coroutine. Progress is reported only through log lines with a STATUS prefix, and
 * finish runs whether the copy succeeds or throws.
 */
package com.aldatro.helper

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {

    companion object {
        private const val TAG = "FileTransferHelper"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val videoUrl = intent.getStringExtra("video_url")
        // Without a file_name extra, the name is built from the current time in milliseconds, as
        // downloaded_<millis>.mp4.
        val fileName = intent.getStringExtra("file_name") ?: "downloaded_${System.currentTimeMillis()}.mp4"

        if (videoUrl.isNullOrBlank()) {
            Log.e(TAG, "STATUS:ERROR:missing_video_url")
            finish()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.i(TAG, "STATUS:START:$fileName")
                // Do the blocking work on IO
                val resultUri = withContext(Dispatchers.IO) {
                    downloadAndSave(videoUrl, fileName)
                }
                Log.i(TAG, "STATUS:DONE:$resultUri")
            } catch (e: Exception) {
                Log.e(TAG, "STATUS:ERROR:${e.message}", e)
            } finally {
                finish()
            }
        }
    }

    /**
     * Returns the content URI of the new MediaStore item and throws on any failure; the finally
     * block disconnects the connection on both paths.
     */
    private fun downloadAndSave(urlStr: String, fileName: String): Uri {
        val url = URL(urlStr)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            connect()
        }
        try {
            // Only status 200 is accepted; any other code, including 206, throws with the code in
            // the message.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw RuntimeException("HTTP ${conn.responseCode}")
            }

            // Prepare ContentValues for MediaStore; the item stays pending until the copy is done
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4") // change if not mp4
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = contentResolver
            val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

            val itemUri = resolver.insert(collection, values) ?: throw RuntimeException("MediaStore insert failed")
            try {
                // A null output stream leads to the throw; the catch deletes the pending item
                // before rethrowing.
                resolver.openOutputStream(itemUri)?.use { out ->
                    conn.inputStream.use { input ->
                        input.copyTo(out)
                    }
                } ?: throw RuntimeException("openOutputStream failed")
            } catch (e: Exception) {
                resolver.delete(itemUri, null, null)
                throw e
            }

            // Clearing values first means the update changes only IS_PENDING, which releases the
            // finished item.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(itemUri, values, null, null)

            return itemUri
        } finally {
            conn.disconnect()
        }
    }
}
