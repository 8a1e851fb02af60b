/*
 * Extension helpers that show alert and pick-list dialogs, build a static map image URL and read a
 * stream into a string. The picker returns an Observable that emits each chosen index.
 */
package com.jalnotro.loveplace.utils

import android.app.Activity
import android.app.AlertDialog

import androidx.fragment.app.Fragment

import io.reactivex.Observable

import java.io.InputStream
import java.nio.charset.Charset

fun Activity.showAlert(title: String, message: String) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
}

fun Fragment.showAlert(title: String, message: String) {
    // Does nothing when the fragment has no activity.
    activity?.showAlert(title, message)
}

/**
 * The URL puts longitude before latitude and uses a fixed 450 by 450 size and zoom level 5.
 */
fun staticMapUrl(lat: Double, lng: Double) = "https://static-maps.yandex.ru/1.x/?lang=en_US&ll=$lng,$lat&size=450,450&z=5&l=map"

fun Activity.showPicker(title: String = "", values: List<String>): Observable<Int> {
    return Observable.create<Int> {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(title)
        // A row labelled exactly "Cancel" emits nothing; any other row emits its index in values.
        builder.setItems(values.toTypedArray()) { _, which ->
            if (values[which] != "Cancel") {
                it.onNext(which)
            }
        }
        builder.show()
    }
}

fun InputStream.readAsText(charset: Charset = Charsets.UTF_8): String {
    val bufferedReader = this.reader(charset).buffered()
    val buffer = StringBuilder()
    // use closes the reader, and with it the stream, even if reading throws.
    bufferedReader.use {
        buffer.append(it.readText())
    }
    return buffer.toString()
}
