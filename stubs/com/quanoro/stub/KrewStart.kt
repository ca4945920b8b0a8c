// The README's start command: starts the stand-in, launches the app as the launcher starts it (KrewApplication and the
// manifest's launcher activity) under Robolectric, writes a picture of the screen and prints its visible texts.
// -Dkrew.phone=5550100 also signs in with the code the stand-in prints (and a name for a new account) and shows the tabs.
package com.quanoro.stub

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KrewStart {
    private fun settle(ms: Long = 1500) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun start() {
        KrewStub.start().reset()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        settle()
        val content = activity.window.decorView
        System.getProperty("krew.phone")?.let { phone -> signIn(content, phone) }
        settle()
        val out = File(System.getProperty("krew.screenshot", "target/krew-start.png")).absoluteFile
        screenshot(content, out)
        println("Krew screen (${activity.javaClass.simpleName}), picture: $out")
        texts(content).forEach { println("  $it") }
    }

    private inline fun <reified T : View> View.tagged(tag: String): T? = findViewWithTag<View>(tag) as? T

    private fun signIn(screen: View, phone: String) {
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(object : OutputStream() { override fun write(b: Int) { printed.write(b); console.write(b) } }, true))
        try {
            screen.tagged<EditText>("phone")!!.setText(phone)
            screen.tagged<View>("send")!!.performClick()
            until("the code") { Regex("code is (\\d{6})").containsMatchIn(printed.toString()) }
        } finally { System.setOut(console) }
        until("the code boxes") { screen.tagged<View>("otpBoxes")?.visibility == View.VISIBLE }
        screen.tagged<EditText>("otp")!!.setText(Regex("code is (\\d{6})").find(printed.toString())!!.groupValues[1])
        screen.tagged<View>("verify")!!.performClick()
        until("name setup or the tabs") { screen.tagged<View>("name") != null || screen.tagged<View>("tabs") != null }
        screen.tagged<EditText>("name")?.let { it.setText(System.getProperty("krew.name", "Krew Tester")); screen.tagged<View>("continue")!!.performClick() }
        until("the tabs") { screen.tagged<View>("tabs") != null }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    /** Robolectric's default graphics draw nothing, so the picture is painted from the laid-out views: backgrounds, borders, texts. */
    private fun screenshot(root: View, file: File) {
        val image = BufferedImage(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, image.width, image.height)
        fun paint(view: View) {
            if (!view.isShown || view.alpha == 0f) return
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            when (val bg = view.background) {
                is ColorDrawable -> { g.color = Color(bg.color, true); g.fillRect(at[0], at[1], view.width, view.height) }
                is GradientDrawable -> {
                    val arc = bg.cornerRadius.toInt() * 2
                    bg.color?.defaultColor?.let { g.color = Color(it, true); g.fillRoundRect(at[0], at[1], view.width, view.height, arc, arc) }
                    g.color = Color(0xFF9AA0AA.toInt()); g.drawRoundRect(at[0], at[1], view.width - 1, view.height - 1, arc, arc)
                }
            }
            if (view is TextView) {
                val shown = view.text.ifEmpty { view.hint ?: "" }.toString()
                g.color = Color(if (view.text.isEmpty()) view.currentHintTextColor else view.currentTextColor, true)
                g.font = java.awt.Font(java.awt.Font.SANS_SERIF, if (view.typeface?.isBold == true) java.awt.Font.BOLD else java.awt.Font.PLAIN, view.textSize.toInt())
                val width = g.fontMetrics.stringWidth(shown)
                val x = when { view.gravity and android.view.Gravity.HORIZONTAL_GRAVITY_MASK == android.view.Gravity.CENTER_HORIZONTAL -> at[0] + (view.width - width) / 2; else -> at[0] + view.paddingLeft }
                g.drawString(shown, x, at[1] + (view.height - g.fontMetrics.height) / 2 + g.fontMetrics.ascent)
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { paint(view.getChildAt(it)) }
        }
        paint(root)
        file.parentFile?.mkdirs()
        ImageIO.write(image, "png", file)
    }
}
