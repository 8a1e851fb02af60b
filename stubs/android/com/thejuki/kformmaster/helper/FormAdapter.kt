// Stand-in for the k-form-master library (com.thejuki.kformmaster), which no registry serves.
// The RecyclerView adapter: one row per form element, built in code (this stand-in has no res/).
package com.thejuki.kformmaster.helper

import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.model.FormEditTextElement
import com.thejuki.kformmaster.model.FormHeader
import com.thejuki.kformmaster.model.FormMultiLineEditTextElement
import com.thejuki.kformmaster.model.FormPickerDateElement
import com.thejuki.kformmaster.model.FormPickerDropDownElement
import com.thejuki.kformmaster.model.FormSwitchElement

/** Holds one row's views and the element it currently shows. */
class FormViewHolder(
    itemView: View,
    /** The title TextView (id [FormBuildHelper.TITLE_VIEW_ID], tag [FormBuildHelper.TITLE_TAG]). */
    val titleView: TextView,
    /** The value view (id [FormBuildHelper.VALUE_VIEW_ID], tag [FormBuildHelper.VALUE_TAG]); null for headers. */
    val valueView: View?
) : RecyclerView.ViewHolder(itemView) {
    /** The element this row shows. */
    var element: BaseFormElement<*>? = null
        internal set

    /** True while the adapter writes the element into the views, so no edit is reported back. */
    internal var binding = false
}

/** Draws the rows of a [FormBuildHelper]. */
class FormAdapter(private val form: FormBuildHelper) : RecyclerView.Adapter<FormViewHolder>() {

    override fun getItemCount(): Int = form.elements.size

    override fun getItemViewType(position: Int): Int = when (form.elements[position]) {
        is FormHeader -> TYPE_HEADER
        is FormMultiLineEditTextElement -> TYPE_TEXT_AREA
        is FormEditTextElement -> TYPE_TEXT
        is FormPickerDateElement -> TYPE_DATE
        is FormPickerDropDownElement<*> -> TYPE_DROP_DOWN
        is FormSwitchElement<*> -> TYPE_SWITCH
        else -> TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        fun dp(value: Int) = (value * density + 0.5f).toInt()

        val row = LinearLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        row.setPadding(dp(16), dp(8), dp(16), dp(8))
        row.orientation = if (viewType == TYPE_SWITCH) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        row.gravity = Gravity.CENTER_VERTICAL

        val title = TextView(context)
        title.id = FormBuildHelper.TITLE_VIEW_ID
        title.tag = FormBuildHelper.TITLE_TAG
        if (viewType == TYPE_HEADER) {
            title.setTypeface(title.typeface, Typeface.BOLD)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            row.setPadding(dp(16), dp(16), dp(16), dp(4))
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        val titleParams = if (viewType == TYPE_SWITCH)
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        else
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.addView(title, titleParams)

        val valueView: View? = when (viewType) {
            TYPE_TEXT, TYPE_TEXT_AREA -> EditText(context).apply {
                if (viewType == TYPE_TEXT_AREA) {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    minLines = 3
                    gravity = Gravity.TOP or Gravity.START
                    isSingleLine = false
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    isSingleLine = true
                }
            }
            TYPE_DATE, TYPE_DROP_DOWN -> TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(0, dp(8), 0, dp(8))
            }
            TYPE_SWITCH -> Switch(context)
            else -> null
        }
        valueView?.id = FormBuildHelper.VALUE_VIEW_ID
        valueView?.tag = FormBuildHelper.VALUE_TAG
        // Rows are recycled and share ids: the views must not save or restore their own state.
        valueView?.isSaveEnabled = false
        if (valueView != null) {
            val params = if (viewType == TYPE_SWITCH)
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.addView(valueView, params)
        }

        val holder = FormViewHolder(row, title, valueView)
        when (viewType) {
            TYPE_TEXT, TYPE_TEXT_AREA -> (valueView as EditText).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (holder.binding) return
                    (holder.element as? FormEditTextElement)?.value = s?.toString() ?: ""
                }
            })
            TYPE_DATE, TYPE_DROP_DOWN -> {
                val open = View.OnClickListener { view ->
                    when (val element = holder.element) {
                        is FormPickerDateElement -> if (element.enabled) element.showPicker(view.context)
                        is FormPickerDropDownElement<*> -> if (element.enabled) element.showPicker(view.context)
                        else -> {}
                    }
                }
                row.setOnClickListener(open)
                valueView!!.setOnClickListener(open)
            }
            TYPE_SWITCH -> (valueView as Switch).setOnCheckedChangeListener { _, checked ->
                if (!holder.binding) {
                    @Suppress("UNCHECKED_CAST")
                    (holder.element as? FormSwitchElement<Any?>)?.let { it.value = if (checked) it.onValue else it.offValue }
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        val element = form.elements[position]
        holder.element?.let { previous -> if (previous !== element && previous.holder === holder) previous.holder = null }
        holder.element = element
        element.holder = holder
        bind(holder, element)
    }

    override fun onViewRecycled(holder: FormViewHolder) {
        holder.element?.let { if (it.holder === holder) it.holder = null }
        holder.element = null
    }

    /** Writes [element] into the row views of [holder]. */
    internal fun bind(holder: FormViewHolder, element: BaseFormElement<*>) {
        holder.binding = true
        try {
            holder.itemView.tag = element
            holder.titleView.text = element.title ?: ""
            holder.itemView.isEnabled = element.enabled
            when (element) {
                is FormEditTextElement -> {
                    val editText = holder.valueView as EditText
                    val text = element.value ?: ""
                    if (editText.text.toString() != text) {
                        editText.setText(text)
                        editText.setSelection(editText.length())
                    }
                    editText.hint = element.hint
                    editText.isEnabled = element.enabled
                }
                is FormPickerDateElement -> {
                    val valueText = holder.valueView as TextView
                    valueText.text = element.value?.toString() ?: ""
                    valueText.hint = element.hint ?: ""
                    valueText.isEnabled = element.enabled
                }
                is FormPickerDropDownElement<*> -> {
                    val valueText = holder.valueView as TextView
                    valueText.text = element.value?.toString() ?: ""
                    valueText.hint = element.hint ?: element.options!!.joinToString(" / ")
                    valueText.isEnabled = element.enabled
                }
                is FormSwitchElement<*> -> {
                    val switch = holder.valueView as Switch
                    switch.isChecked = element.isOn
                    switch.isEnabled = element.enabled
                }
                else -> {}
            }
        } finally {
            holder.binding = false
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_TEXT = 1
        const val TYPE_TEXT_AREA = 2
        const val TYPE_DATE = 3
        const val TYPE_DROP_DOWN = 4
        const val TYPE_SWITCH = 5
    }
}
