/*
 * Builds and shows an invite dialog for a meeting number. linkOf joins the stored invite base with
 * a room query. show fills the inflated binding with the number, that link and a locally rendered
 * QR bitmap, then wires the copy and done buttons. qr encodes text with ZXing and paints its bit
 * matrix pixel by pixel.
 */
package com.quavinia.thadmin.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.quavinia.thadmin.core.Prefs
import com.quavinia.thadmin.databinding.DialogInviteBinding

/**
 * 会议邀请：展示会议号、可复制的邀请链接、本地生成的二维码。
 * 邀请链接 = <inviteBase>?room=<会议号>。
 * 二维码由 ZXing 在本地生成。
 * 点击完成按钮关闭对话框，onEnter 非 null 时随后调用。
 */
object InviteDialog {

    fun linkOf(context: Context, no: String): String =
        Prefs.inviteBase(context) + "?room=" + no

    fun show(context: Context, no: String, onEnter: (() -> Unit)? = null) {
        val b = DialogInviteBinding.inflate(LayoutInflater.from(context))
        val dlg = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(b.root)
            window?.let {
                it.setBackgroundDrawableResource(android.R.color.transparent)
                // The width is 88% of the screen, truncated: a 1080 px screen gives 950 px. The
                // height wraps the content.
                it.setLayout((context.resources.displayMetrics.widthPixels * 0.88f).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            setCanceledOnTouchOutside(false)
        }
        val link = linkOf(context, no)
        b.meetingNo.text = no
        b.inviteLink.text = link
        // Any QR encoding failure is swallowed, so the dialog still shows the number and link, and
        // the image view keeps its inflated state.
        runCatching { b.qrImage.setImageBitmap(qr(link, 512)) }
        b.copyBtn.setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("会议邀请", link))
            Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
        }
        // The dialog is dismissed first, so onEnter runs after it has closed.
        b.doneBtn.setOnClickListener { dlg.dismiss(); onEnter?.invoke() }
        dlg.show()
    }

    private fun qr(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        )
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Each matrix cell becomes one pixel, so setPixel runs size² times, which is 262,144 calls
        // at size 512.
        for (x in 0 until size) for (y in 0 until size) {
            bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        }
        return bmp
    }
}
