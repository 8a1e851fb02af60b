// Stand-in for the k-form-master library (com.thejuki.kformmaster), which no registry serves.
// The element model: one BaseFormElement per form row. Every property can be changed before or
// after the form is built; a change to a built form shows at once in the element's row.
package com.thejuki.kformmaster.model

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.FormViewHolder

/**
 * A form element holding a value of type [T].
 *
 * Setting [value] (from code or from the row's own editor) stores it, runs every value observer
 * with the new value when it differs from the old one, and redraws the element's row if it is on
 * screen. This is the same path a user's edit takes, so tests may set values directly.
 */
abstract class BaseFormElement<T>(var tag: Int = -1) {

    /** Position-independent id, given when the element is added to a form (1, 2, ...). */
    var id: Int = 0

    /** Title shown in the row's title view. */
    var title: String? = null
        set(value) {
            field = value
            refreshView()
        }

    /** Text shown in the value view while there is no value. */
    var hint: String? = null
        set(value) {
            field = value
            refreshView()
        }

    /** Whether the row's editor takes input. */
    var enabled: Boolean = true
        set(value) {
            field = value
            refreshView()
        }

    /** The element's value; see the class comment for what setting it does. */
    var value: T? = null
        set(newValue) {
            if (field == newValue) return
            field = newValue
            valueObservers.toList().forEach { it(newValue, this) }
            refreshView()
        }

    /** Observers run, in the order they were added, after every change of [value]. */
    val valueObservers = mutableListOf<(T?, BaseFormElement<T>) -> Unit>()

    /** Adds an observer run with (new value, this element) after every change of [value]. */
    fun addValueObserver(observer: (T?, BaseFormElement<T>) -> Unit) {
        valueObservers.add(observer)
    }

    /** The form this element was added to, once added. */
    var formBuilder: FormBuildHelper? = null
        internal set

    /** The row view holder currently showing this element, if any. */
    internal var holder: FormViewHolder? = null

    private val boundHolder: FormViewHolder?
        get() = holder?.takeIf { it.element === this }

    /** The row currently showing this element (null while it is not laid out on screen). */
    val itemView: View?
        get() = boundHolder?.itemView

    /** The row's title view (tag [FormBuildHelper.TITLE_TAG]), while the row is on screen. */
    val titleView: TextView?
        get() = boundHolder?.titleView

    /**
     * The row's value view (tag [FormBuildHelper.VALUE_TAG]), while the row is on screen: an
     * EditText for text elements, a TextView for date and drop-down elements, a Switch for
     * switches; null for headers.
     */
    val valueView: View?
        get() = boundHolder?.valueView

    /** Redraws this element's row if it is on screen (on the main thread). */
    fun refreshView() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            redraw()
        } else {
            Handler(Looper.getMainLooper()).post { redraw() }
        }
    }

    private fun redraw() {
        val h = boundHolder ?: return
        formBuilder?.formAdapter?.bind(h, this)
    }

    override fun toString(): String = "${javaClass.simpleName}(title=$title, value=$value)"
}
