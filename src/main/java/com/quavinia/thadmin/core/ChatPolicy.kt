/*
 * The rules ChatTransfer applies to chat media: which MIME types are images or videos, their byte
 * limits, which attachment ids may go into a URL path, and how a downloaded file is named and
 * placed inside the target directory.
 */
package com.quavinia.thadmin.core

import java.io.File

/** 聊天图片/视频的类型、大小上限和本地文件名规则。 */
object ChatPolicy {

    // 支持的类型及其扩展名：JPG、PNG、GIF、WebP 图片和 MP4、WebM 视频
    private val EXT = mapOf(
        "image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "image/webp" to "webp",
        "video/mp4" to "mp4", "video/webm" to "webm",
    )
    private val ID = Regex("[A-Za-z0-9_-]{1,128}")

    private fun base(mime: String) = mime.substringBefore(';').trim().lowercase()

    /** "image"、"video"，不支持的类型为空串。 */
    fun mediaType(mime: String): String = base(mime).let { if (it in EXT) it.substringBefore('/') else "" }

    /** 图片 10MB，视频 50MB。 */
    fun maxBytes(type: String): Long = (if (type == "video") 50L else 10L) * 1024 * 1024

    /** 只允许字母、数字、- 和 _，能安全地作为一段 URL 路径。 */
    fun validAttachmentId(id: String): Boolean = ID.matches(id)

    /** 附件自己的文件名（去掉路径）；没有时用 id 加上按类型得到的扩展名。 */
    fun localName(name: String, id: String, contentType: String, type: String): String {
        val own = name.substringAfterLast('/').substringAfterLast('\\').trim().trimStart('.')
        if (own.isNotEmpty()) return own
        return id + "." + (EXT[base(contentType)] ?: if (type == "video") "mp4" else "jpg")
    }

    /** dir 里保存用的文件：只取名字部分，同名已存在时加上 (1)、(2)…… */
    fun targetFile(dir: File, name: String): File {
        val safe = File(name).name.trimStart('.').ifBlank { "file" }
        val stem = safe.substringBeforeLast('.')
        val ext = safe.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir, safe)
        var i = 1
        while (file.exists()) file = File(dir, "$stem (${i++})$ext")
        return file
    }
}
