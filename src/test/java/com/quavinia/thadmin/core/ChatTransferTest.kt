/*
 * Uploads an image and a video from an in-memory content provider through ChatTransfer and
 * downloads each back byte for byte, then checks refused transfers by their error messages. It
 * also checks ChatPolicy's type, size limit, id and file-name rules on fixed inputs. The transfer
 * tests need the meeting server's chat API to be reachable.
 */
package com.quavinia.thadmin.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs against the stand-in meeting server's chat API (bash test.sh starts it). */
@RunWith(RobolectricTestRunner::class)
class ChatTransferTest {

    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    /** Stands in for the device's gallery: content://gallery/<name> with the type and bytes put in. */
    class Gallery : ContentProvider() {
        // Static so every provider instance Robolectric creates sees items that gallery() adds;
        // keyed by the last path segment, and getValue throws for unknown names.
        companion object { val items = HashMap<String, Pair<String, ByteArray>>() }
        private fun item(uri: Uri) = items.getValue(uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = item(uri).first
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(item(uri).second.size.toLong())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("gallery", null).apply { writeBytes(item(uri).second) },
                ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun gallery(name: String, mime: String, bytes: ByteArray): Uri {
        // Registered again on every call under the authority gallery, and the item is stored
        // before any query can reach it.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        Gallery.items[name] = mime to bytes
        return Uri.parse("content://gallery/$name")
    }

    /**
     * Returns the message of whatever the block throws, or null when it finishes, so each refusal
     * is compared by its user-facing text.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun uploadAndDownloadImageAndVideo() = runBlocking {
        val dir = folder.newFolder()
        for ((name, mime) in listOf("a.png" to "image/png", "b.mp4" to "video/mp4")) {
            // 70,000 patterned bytes, offset by the name length so the two files differ, well
            // under both ChatPolicy limits.
            val bytes = ByteArray(70_000) { (it * 31 + name.length).toByte() }
            val attachment = ChatTransfer.upload(context, gallery(name, mime, bytes), "peer1", "client1")
            assertEquals(mime, attachment.getString("mime"))
            assertEquals(bytes.size, attachment.getInt("size"))
            val file = ChatTransfer.download(attachment, "peer1", "client1", dir)
            assertEquals(dir, file.parentFile)
            assertArrayEquals(bytes, file.readBytes())
        }
        // One file per media type, each placed directly in dir.
        assertEquals(2, dir.list()!!.size)
    }

    @Test
    fun refusedTransfers() {
        val dir = folder.newFolder()
        assertEquals("支持 JPG、PNG、GIF、WebP 图片和 MP4、WebM 视频",
            failure { ChatTransfer.upload(context, gallery("c.txt", "text/plain", ByteArray(10)), "p", "c") })
        assertEquals("文件为空", failure { ChatTransfer.upload(context, gallery("d.gif", "image/gif", ByteArray(0)), "p", "c") })
        // An id with a path step fails the id rule and gets the invalid-attachment message, while
        // a well-formed unknown id gets the not-found message.
        assertEquals("附件信息无效",
            failure { ChatTransfer.download(JSONObject().put("id", "../x").put("type", "image"), "p", "c", dir) })
        assertEquals("附件不存在或已过期",
            failure { ChatTransfer.download(JSONObject().put("id", "nosuch").put("type", "image"), "p", "c", dir) })
        // No refused transfer leaves a file behind in dir.
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun chatPolicyRules() {
        assertEquals(listOf("image", "image", "video", "video", ""),
            listOf("image/jpeg", "image/webp", "video/mp4", "video/webm", "application/pdf").map(ChatPolicy::mediaType))
        // 10L shl 20 is 10 times 1,048,576 bytes, the same product that maxBytes computes.
        assertEquals(10L shl 20, ChatPolicy.maxBytes("image"))
        assertEquals(50L shl 20, ChatPolicy.maxBytes("video"))
        assertTrue(ChatPolicy.validAttachmentId("a1_B-2"))
        // Empty, slash, dot-dot and 129-character ids all fail the 1-to-128 character pattern.
        for (id in listOf("", "a/b", "..", "x".repeat(129))) assertFalse(id, ChatPolicy.validAttachmentId(id))
        // Path parts are dropped from an attachment's own name; with no name the extension comes
        // from the MIME type, and an unknown type falls back to mp4 for a video.
        assertEquals("passwd", ChatPolicy.localName("../../etc/passwd", "id1", "image/png", "image"))
        assertEquals("id1.png", ChatPolicy.localName("", "id1", "image/png", "image"))
        assertEquals("id1.mp4", ChatPolicy.localName("", "id1", "application/octet-stream", "video"))
        val dir = folder.newFolder()
        File(dir, "a.png").writeText("taken")
        // The name is cut to a.png, which already exists, so the first free suffix (1) is used.
        assertEquals(File(dir, "a (1).png"), ChatPolicy.targetFile(dir, "../a.png"))
    }
}
