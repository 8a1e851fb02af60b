// Stand-in for the k-form-master library (com.thejuki.kformmaster), which no registry serves.
// The element kinds the app uses: header, single- and multi-line text, date picker, drop-down
// picker, and the switch type the app declares.
package com.thejuki.kformmaster.model

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** A section header: a row showing only its [title]. */
class FormHeader(tag: Int = -1) : BaseFormElement<String>(tag)

/** Base of the text elements: the row shows the title and an EditText bound to [value]. */
abstract class FormEditTextElement(tag: Int = -1) : BaseFormElement<String>(tag)

/** A single-line text field. */
class FormSingleLineEditTextElement(tag: Int = -1) : FormEditTextElement(tag)

/** A multi-line text field (3 lines shown, grows with the text). */
class FormMultiLineEditTextElement(tag: Int = -1) : FormEditTextElement(tag)

/**
 * A date picker. The row shows the title and the date formatted with [dateFormat]; tapping the row
 * (or its value view) opens a DatePickerDialog, and the date chosen there (at local midnight)
 * becomes the [value]. The value is a [DateHolder]: `value?.time` is the chosen java.util.Date.
 */
class FormPickerDateElement(tag: Int = -1) : BaseFormElement<FormPickerDateElement.DateHolder>(tag) {

    /** Format of the date shown in the row. */
    var dateFormat: DateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        set(value) {
            field = value
            refreshView()
        }

    /** Shortcut: the chosen date itself; setting it sets [value] to a DateHolder of it. */
    var dateValue: Date?
        get() = value?.time
        set(date) {
            value = if (date == null) null else DateHolder(date, dateFormat)
        }

    /** The dialog opened by the last tap (or [showPicker] call), for tests. */
    var dialog: DatePickerDialog? = null
        private set

    /** Sets the value to the given day (month 0-11) at local midnight, like a dialog choice. */
    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month, dayOfMonth, 0, 0, 0)
        dateValue = calendar.time
    }

    /**
     * Opens the date dialog at the current value (or today); its OK button sets the value.
     * A test can pick a day with `dialog.updateDate(y, m, d)` and then
     * `dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()`.
     */
    fun showPicker(context: Context): DatePickerDialog {
        val calendar = Calendar.getInstance()
        value?.time?.let { calendar.time = it }
        val picker = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth -> setDate(year, month, dayOfMonth) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        title?.let { picker.setTitle(it) }
        dialog = picker
        picker.show()
        return picker
    }

    /** A chosen date and the format it is shown in; equal when the dates are equal. */
    class DateHolder(var dateValue: Date?, var dateFormat: DateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())) {

        /** The chosen date (null when cleared). */
        val time: Date?
            get() = dateValue

        val isEmpty: Boolean
            get() = dateValue == null

        override fun equals(other: Any?): Boolean = other is DateHolder && other.dateValue == dateValue

        override fun hashCode(): Int = dateValue?.hashCode() ?: 0

        /** The formatted date, or "" when there is none. */
        override fun toString(): String = dateValue?.let { dateFormat.format(it) } ?: ""
    }
}

/**
 * A drop-down picker over [options]. The row shows the title and the chosen option's toString()
 * (while nothing is chosen, the hint, or else the options joined by " / "); tapping the row (or its
 * value view) opens an AlertDialog titled [dialogTitle] listing the options, and the option tapped
 * there becomes the [value]. Options may be replaced at any time; the row and the next dialog show
 * the new ones, and the current value is kept as it is.
 */
class FormPickerDropDownElement<T>(tag: Int = -1) : BaseFormElement<T>(tag) {

    /** Title of the options dialog (the element's title when null). */
    var dialogTitle: String? = null

    /** The options offered; never null when read (an empty ArrayList until set). */
    var options: List<T>? = null
        get() = field ?: ArrayList()
        set(value) {
            field = value
            refreshView()
        }

    /** The dialog opened by the last tap (or [showPicker] call), for tests. */
    var dialog: AlertDialog? = null
        private set

    /** Sets the value to the option at [index] of [options], like a tap in the dialog. */
    fun selectOption(index: Int) {
        value = options!![index]
    }

    /**
     * Opens the options dialog; tapping an item sets the value and closes it. In a Robolectric
     * test: `shadowOf(dialog).clickOnItem(index)` (or `dialog.listView.performItemClick(...)`).
     */
    fun showPicker(context: Context): AlertDialog {
        val offered = ArrayList(options!!)
        val labels = offered.map { it.toString() }.toTypedArray<CharSequence>()
        val picker = AlertDialog.Builder(context)
            .setTitle(dialogTitle ?: title)
            .setItems(labels) { _, which -> value = offered[which] }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog = picker
        picker.show()
        return picker
    }
}

/**
 * A switch: the row shows the title and a Switch; checking it sets the value to [onValue],
 * unchecking it to [offValue].
 */
class FormSwitchElement<T>(tag: Int = -1) : BaseFormElement<T>(tag) {
    var onValue: T? = null
    var offValue: T? = null

    /** Whether the value is the on value. */
    val isOn: Boolean
        get() = value != null && value == onValue
}
