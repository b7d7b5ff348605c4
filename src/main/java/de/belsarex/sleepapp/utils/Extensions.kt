/*
 * Small extensions used across the app: showing and dismissing an AlertDialog while logging
 * exceptions instead of throwing, building a non-cancelable transparent loading dialog, reading
 * trimmed EditText text, parsing generic JSON with Gson, and converting dp to pixels.
 */
package de.belsarex.sleepapp.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R

fun AlertDialog.start() {
    try {
        this.show()
        val lp: WindowManager.LayoutParams? = this.window?.attributes

        if (lp != null) {
            // LayoutParams width is in raw pixels, so 350 is not scaled by screen density.
            lp.width = 350
        }
        this.window?.attributes = lp
    } catch (e: Exception) {
        App.log(e.localizedMessage)
    }
}

fun AlertDialog.stop() {
    if (this.isShowing) {
        try {
            this.dismiss()
        } catch (e: Exception) {
            App.log(e.localizedMessage)
        }
    }
}

fun Context.getAlertDialogInstance(): AlertDialog {
    val alertDialog = AlertDialog.Builder(this)
        .setCancelable(false)
        .setView(R.layout.dialog_loading)
        .create()
    alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    return alertDialog
}

val EditText.string: String
    get() = this.text.trim().toString()

inline fun <reified T> Gson.fromCustomJson(json: String): T {
    // The anonymous TypeToken subclass, with T reified, keeps the full generic type, so List<Foo>
    // parses into Foo objects rather than generic maps.
    return this.fromJson(json, object : TypeToken<T>() {}.type)
}

/**
 * Treats the Int as dp. For example, with a display density of 2.0, 16.toPx gives 32f.
 */
val Int.toPx: Float
    get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), App.appContext.resources.displayMetrics)
