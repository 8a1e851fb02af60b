// Stand-in for the k-form-master library (com.thejuki.kformmaster), which no registry serves.
// FormBuildHelper owns the form's elements and the RecyclerView adapter that shows them.
package com.thejuki.kformmaster.helper

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.thejuki.kformmaster.model.BaseFormElement

/**
 * A form: [elements] in order, shown one row per element in [recyclerView] by [formAdapter].
 *
 * Finding rows in a test: `helper.elements` (or [getElementAtIndex], [findElementByTitle],
 * [getFormElement] by tag) gives the element; `element.value = ...` edits it exactly like the
 * user; `element.itemView` / `titleView` / `valueView` are its row views while on screen, and
 * `recyclerView.findViewWithTag<View>(element)` finds the row too (each row's root view is tagged
 * with its element). Inside a row, the title TextView has id [TITLE_VIEW_ID] and tag [TITLE_TAG],
 * the value view id [VALUE_VIEW_ID] and tag [VALUE_TAG].
 */
class FormBuildHelper @JvmOverloads constructor(
    val context: Context,
    recyclerView: RecyclerView? = null
) {
    /** The form's elements, in row order. */
    val elements: MutableList<BaseFormElement<*>> = ArrayList()

    /** The id given to the last element added. */
    var lastId: Int = 0
        internal set

    /** The adapter that draws the rows. */
    val formAdapter: FormAdapter = FormAdapter(this)

    /** The RecyclerView showing the form, once attached. */
    var recyclerView: RecyclerView? = null
        private set

    init {
        recyclerView?.let { attachRecyclerView(it) }
    }

    /** Shows the form in [recyclerView] (a vertical LinearLayoutManager unless it has one). */
    fun attachRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        recyclerView.adapter = formAdapter
    }

    /** Appends [element] as the last row. */
    fun <E : BaseFormElement<*>> addFormElement(element: E): E {
        element.id = ++lastId
        element.formBuilder = this
        elements.add(element)
        formAdapter.notifyItemInserted(elements.size - 1)
        return element
    }

    /** Appends each of [elements]. */
    fun addFormElements(elements: List<BaseFormElement<*>>) {
        elements.forEach { addFormElement(it) }
    }

    /** Redraws every row. */
    fun setItems() {
        formAdapter.notifyDataSetChanged()
    }

    /** Redraws every row. */
    fun refreshView() {
        formAdapter.notifyDataSetChanged()
    }

    /** The element of row [index]. */
    fun getElementAtIndex(index: Int): BaseFormElement<*> = elements[index]

    /** The first element created with [tag], or null. */
    fun getFormElement(tag: Int): BaseFormElement<*>? = elements.firstOrNull { it.tag == tag }

    /** The first element whose title is [title], or null. */
    fun findElementByTitle(title: String): BaseFormElement<*>? = elements.firstOrNull { it.title == title }

    companion object {
        /** View id of each row's title TextView. */
        const val TITLE_VIEW_ID: Int = 0x0F0F0001

        /** View id of each row's value view (EditText, TextView or Switch). */
        const val VALUE_VIEW_ID: Int = 0x0F0F0002

        /** Tag of each row's title TextView. */
        const val TITLE_TAG: String = "formTitle"

        /** Tag of each row's value view. */
        const val VALUE_TAG: String = "formValue"
    }
}
