/*
 * Boots the manifest's Application under Robolectric with native graphics, starts whatever
 * activity the launch intent names, prints a tree of its visible views and saves a PNG of the
 * rendered screen. describe walks the decor view recursively, printing fields, checkboxes, buttons
 * and non-blank texts with their resource entry names.
 */
package com.mitetro.peer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: boots the Application from the manifest, launches the launcher
 * activity, prints what its screen shows and writes target/screen.png. Not part of the test run
 * (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        println("Screen: ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        describe(root, "  ")
        // Measured and laid out at exactly the bitmap's 1080 × 1920, so draw fills the whole
        // bitmap.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${out.absolutePath}")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // An id with no resource entry makes getResourceEntryName throw; runCatching turns that
        // into no label.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val label = id?.let { " #$it" } ?: ""
        // Branch order matters: EditText is a TextView and CompoundButton is a Button, so they are
        // tested first or they would print as plain text or as a button.
        when (view) {
            is EditText -> println("${indent}field$label: \"${view.text}\" (hint \"${view.hint ?: ""}\")")
            is CompoundButton -> println("${indent}${if (view.isChecked) "[x]" else "[ ]"}$label ${view.text}")
            is Button -> println("${indent}button$label: ${view.text}")
            is TextView -> if (view.text.isNotBlank()) println("${indent}text$label: ${view.text}")
            is ViewGroup -> {
                // Unnamed groups print nothing and keep the indent, so their children line up with
                // the group's siblings.
                if (id != null) println("${indent}panel$label")
                for (i in 0 until view.childCount) describe(view.getChildAt(i), if (id != null) "$indent  " else indent)
            }
        }
    }
}
