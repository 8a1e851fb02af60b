// Stand-in for the k-form-master library (com.thejuki.kformmaster), which no registry serves.
// The form DSL: form { text { } textArea { } header { } date { } dropDown { } }.
package com.thejuki.kformmaster.helper

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.thejuki.kformmaster.model.FormHeader
import com.thejuki.kformmaster.model.FormMultiLineEditTextElement
import com.thejuki.kformmaster.model.FormPickerDateElement
import com.thejuki.kformmaster.model.FormPickerDropDownElement
import com.thejuki.kformmaster.model.FormSingleLineEditTextElement

/** Builds a form: runs [init] to add the elements, then shows them in [recyclerView]. */
fun form(context: Context, recyclerView: RecyclerView, init: FormBuildHelper.() -> Unit): FormBuildHelper {
    val helper = FormBuildHelper(context)
    helper.init()
    helper.attachRecyclerView(recyclerView)
    return helper
}

/** Same as form(this, recyclerView, init). */
@JvmName("contextForm")
fun Context.form(recyclerView: RecyclerView, init: FormBuildHelper.() -> Unit): FormBuildHelper =
    form(this, recyclerView, init)

/** Adds a header row. */
fun FormBuildHelper.header(tag: Int = -1, init: FormHeader.() -> Unit): FormHeader {
    val element = FormHeader(tag)
    addFormElement(element)
    element.init()
    return element
}

/** Adds a single-line text row. */
fun FormBuildHelper.text(tag: Int = -1, init: FormSingleLineEditTextElement.() -> Unit): FormSingleLineEditTextElement {
    val element = FormSingleLineEditTextElement(tag)
    addFormElement(element)
    element.init()
    return element
}

/** Adds a multi-line text row. */
fun FormBuildHelper.textArea(tag: Int = -1, init: FormMultiLineEditTextElement.() -> Unit): FormMultiLineEditTextElement {
    val element = FormMultiLineEditTextElement(tag)
    addFormElement(element)
    element.init()
    return element
}

/** Adds a date picker row. */
fun FormBuildHelper.date(tag: Int = -1, init: FormPickerDateElement.() -> Unit): FormPickerDateElement {
    val element = FormPickerDateElement(tag)
    addFormElement(element)
    element.init()
    return element
}

/** Adds a drop-down picker row; T may be given or inferred from what the block assigns. */
fun <T> FormBuildHelper.dropDown(tag: Int = -1, init: FormPickerDropDownElement<T>.() -> Unit): FormPickerDropDownElement<T> {
    val element = FormPickerDropDownElement<T>(tag)
    addFormElement(element)
    element.init()
    return element
}
