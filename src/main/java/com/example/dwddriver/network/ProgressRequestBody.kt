/*
 * Wraps another request body, passes its type and length through, and reports upload progress as a
 * whole percentage while the wrapped body writes through a counting sink. The listener runs on
 * whichever thread writes the request.
 */
package com.example.dwddriver.network

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.IOException

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val listener: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = requestBody.contentType()

    @Throws(IOException::class)
    override fun contentLength(): Long = requestBody.contentLength()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val countingSink = object : ForwardingSink(sink) {
            var bytesWritten = 0L
            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                // Dispatch real-time percentage (0-100)
                val progress = (100L * bytesWritten / contentLength()).toInt()
                listener(progress)
            }
        }
        val bufferedSink = countingSink.buffer()
        requestBody.writeTo(bufferedSink)
        // Flushing pushes the buffered bytes through the counting sink, so the final percentage is
        // reported.
        bufferedSink.flush()
    }
}
