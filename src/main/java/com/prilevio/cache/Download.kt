package com.prilevio.cache

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Blocks until the whole body is written, so it must not run on the main thread. An existing file
 * with the same name is overwritten. An error status throws IOException and writes no file.
 */
fun download(context: Context, url: String, fileName: String) {
    val builder = OkHttpClient.Builder()
    // Both limits are 9 seconds. The read timeout applies to each read, not to the whole transfer.
    builder.readTimeout(9, TimeUnit.SECONDS)
    builder.connectTimeout(9, TimeUnit.SECONDS)
    val okHttpClient = builder.build()

    val request = Request.Builder().url(url).build()
    val response = okHttpClient.newCall(request).execute()
    if (!response.isSuccessful) response.use { throw IOException("Cannot download $url: HTTP ${response.code}") }

    val inStream: InputStream = BufferedInputStream(response.body!!.byteStream())

    val outStream = FileOutputStream(File(context.filesDir, fileName))
    val buffer = ByteArray(1024)
    var read: Int
    // Copies in 1 KB chunks until read returns -1 at end of stream.
    while (inStream.read(buffer).also { read = it } != -1) {
        outStream.write(buffer, 0, read)
    }
    outStream.flush()
    outStream.close()
    inStream.close()
}
