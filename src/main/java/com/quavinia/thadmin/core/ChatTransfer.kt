/*
 * Moves chat images and videos between the app and the chat HTTP API, with every request carrying
 * the peer and client ids as query parameters. Upload reads from a content URI and download saves
 * into a directory. Both check the media type and enforce a per-type byte limit from ChatPolicy
 * before and during streaming. Both then pass their request to execute, which turns OkHttp's
 * asynchronous callback into a cancellable suspend call.
 */
package com.quavinia.thadmin.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object ChatTransfer {

    /**
     * Long read and write timeouts allow for large media bodies. Because redirects are not
     * followed, a 3xx reply reaches execute as an unsuccessful response and becomes an error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    private fun url(path: String, peerId: String, clientId: String) =
        "https://app.example/th/api$path".toHttpUrl().newBuilder()
            .addQueryParameter("peerId", peerId)
            .addQueryParameter("clientId", clientId)
            .build()

    fun mime(context: Context, uri: Uri): String {
        return context.contentResolver.getType(uri)?.lowercase().orEmpty()
    }

    suspend fun upload(context: Context, uri: Uri, peerId: String, clientId: String): JSONObject {
        val mime = mime(context, uri)
        val type = ChatPolicy.mediaType(mime)
        if (type.isBlank()) throw IOException("支持 JPG、PNG、GIF、WebP 图片和 MP4、WebM 视频")
        val limit = ChatPolicy.maxBytes(type)
        // The provider's SIZE column gives the size. A missing cursor, an empty cursor or a null
        // value gives -1, meaning unknown. For example, -1 passes both checks below, so the
        // running count in writeTo is then the only bound.
        val size = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L
        } ?: -1L
        if (size == 0L) throw IOException("文件为空")
        if (size > limit) throw IOException(if (type == "image") "图片不能超过 10MB" else "视频不能超过 50MB")
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()

            // 大小未知时为 -1
            override fun contentLength() = size

            // Each write opens a fresh stream and counts bytes as they are sent. A provider that
            // under-reports its size, or reports none, still cannot send more than limit bytes.
            override fun writeTo(sink: BufferedSink) {
                val input = context.contentResolver.openInputStream(uri) ?: throw IOException("无法读取文件")
                input.use {
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val n = it.read(buffer)
                        if (n < 0) break
                        total += n
                        if (total > limit) throw IOException("文件过大")
                        sink.write(buffer, 0, n)
                    }
                }
            }
        }
        val request = Request.Builder()
            .url(url("/chat/upload", peerId, clientId))
            .header("X-File-Type", type)
            .post(body)
            .build()
        return execute(request) { response -> JSONObject(response.body.string()) }
    }

    /**
     * The id must pass validAttachmentId before it goes into the URL path. The type comes from the
     * type field, or from mime when that is blank, and only image or video is accepted.
     */
    suspend fun download(attachment: JSONObject, peerId: String, clientId: String, dir: File): File {
        val id = attachment.optString("id")
        if (!ChatPolicy.validAttachmentId(id)) throw IOException("附件信息无效")
        val type = attachment.optString("type").ifBlank { ChatPolicy.mediaType(attachment.optString("mime")) }
        if (type != "image" && type != "video") throw IOException("附件类型不支持")
        val request = Request.Builder()
            .url(url("/chat/files/$id", peerId, clientId))
            .get()
            .build()
        return execute(request) { response ->
            val limit = ChatPolicy.maxBytes(type)
            // A missing Content-Length reads as -1 and skips this early check. A known length over
            // limit fails before anything touches disk.
            val length = response.body.contentLength().takeIf { it >= 0L }
            if (length != null && length > limit) {
                throw IOException(if (type == "image") "图片不能超过 10MB" else "视频不能超过 50MB")
            }
            val name = ChatPolicy.localName(attachment.optString("name"), id, response.header("Content-Type").orEmpty(), type)
            val target = ChatPolicy.targetFile(dir, name)
            // Bytes go to a uniquely named hidden temp file, so target appears only after a
            // complete, size-checked copy. Any failure deletes the temp file.
            val temp = File(dir, ".download-${UUID.randomUUID()}.tmp")
            val copied = try {
                response.body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            total += n
                            if (total > limit) {
                                throw IOException(if (type == "image") "图片不能超过 10MB" else "视频不能超过 50MB")
                            }
                            output.write(buffer, 0, n)
                        }
                        total
                    }
                }
            } catch (e: Throwable) {
                temp.delete()
                throw e
            }
            // A declared length that differs from the bytes received, such as 2048 declared but
            // 1500 read, counts as a failed transfer.
            if (length != null && length != copied) {
                temp.delete()
                throw IOException("下载文件大小校验失败")
            }
            if (copied == 0L) {
                temp.delete()
                throw IOException("附件为空")
            }
            if (!temp.renameTo(target)) {
                temp.delete()
                throw IOException("保存附件失败")
            }
            target
        }
    }

    /**
     * The continuation is resumed at most once. Cancelling the coroutine cancels the OkHttp call,
     * and the isCancelled checks stop a late callback from resuming it.
     */
    private suspend fun <T> execute(request: Request, read: (Response) -> T): T = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (!continuation.isCancelled) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (continuation.isCancelled) return
                    if (!it.isSuccessful) {
                        // The error body is cut to 800 characters and then parsed for an error
                        // field. For example, a 400 reply whose error field is bad id fails with
                        // that text. A non-JSON body falls back to the HTTP message or a generic
                        // one.
                        val body = it.body.string().take(800)
                        continuation.resumeWithException(
                            IOException(
                                try {
                                    JSONObject(body).optString("error").ifBlank { it.message }
                                } catch (e: Throwable) {
                                    it.message.ifBlank { "请求失败" }
                                },
                            ),
                        )
                        return
                    }
                    // read runs on OkHttp's callback thread inside response.use, so the body
                    // closes after it returns. Anything read throws becomes the caller's
                    // exception.
                    try {
                        continuation.resume(read(it))
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                    }
                }
            }
        })
    }

}
