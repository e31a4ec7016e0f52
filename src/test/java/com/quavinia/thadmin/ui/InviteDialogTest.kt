/*
 * Checks InviteDialog on a bare activity: linkOf adds a room parameter to the default invite base,
 * and the dialog shows the number and link. Its 512-pixel QR code must decode back to the link
 * with ZXing, copy must put the link on the clipboard and show a toast, and done must dismiss and
 * run the enter callback. A stored invite_base must change the link.
 */
package com.quavinia.thadmin.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quavinia.thadmin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InviteDialogTest {

    @Test
    fun showsNumberLinkQrAndCopies() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val link = "https://meet.example/?room=123456"
        assertEquals(link, InviteDialog.linkOf(activity, "123456"))
        var entered = false
        InviteDialog.show(activity, "123456") { entered = true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("123456", dialog.findViewById<TextView>(R.id.meetingNo)!!.text.toString())
        assertEquals(link, dialog.findViewById<TextView>(R.id.inviteLink)!!.text.toString())

        val qr = (dialog.findViewById<ImageView>(R.id.qrImage)!!.drawable as BitmapDrawable).bitmap
        assertEquals(512 to 512, qr.width to qr.height)
        val pixels = IntArray(512 * 512).also { qr.getPixels(it, 0, 512, 0, 0, 512, 512) }
        // ZXing decodes the bitmap's ARGB pixels, so the code must hold exactly the link text.
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(512, 512, pixels)))).text)

        dialog.findViewById<TextView>(R.id.copyBtn)!!.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<TextView>(R.id.doneBtn)!!.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(entered)

        // Writes the same file and key that Prefs reads; commit is synchronous, so linkOf sees the
        // new base at once and appends the room parameter to it.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            .putString("invite_base", "https://invite.example/join").commit()
        assertEquals("https://invite.example/join?room=7", InviteDialog.linkOf(activity, "7"))
    }
}
