/*
 * Binds one metadata attribute into a list row and writes edits back to it, calling
 * callback.onAttributeAdded after every change to attribute.value. RecyclerView reuses the row for
 * other attributes, so bind first resets the shared widgets. It then picks an editor by
 * attributeType: chips for a comma-separated tag list, a spinner, a date picker, a switch, or a
 * text field with a save icon. bindSpinner, bindSaveButton and addChip are helpers called only
 * from bind. The text watcher is kept in a field so that the next bind can detach it.
 */
package ch.penta.securebox.viewholder

import android.app.DatePickerDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.MetadataCallback
import ch.penta.securebox.retrofit.model.MetadataAttribute
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Calendar
import java.util.TimeZone

/**
 * Holds the row view and the callback that receives each edited attribute; widgets are looked up
 * by id on every access rather than cached.
 */
class MetadataViewHolder(val view: View, val callback: MetadataCallback) : RecyclerView.ViewHolder(view)
{
    /** The save icon's watcher from the last bind, removed before the next bind. */
    private var textWatcher: TextWatcher? = null

    /**
     * Runs for every position the holder is shown at and must leave no state from the previous
     * attribute, which is why the reset block runs before the type switch.
     */
    fun bind(attribute : MetadataAttribute)
    {
        view.findViewById<TextView>(ViewIds.metadata_value_title).text = attribute.name

        // The info icon shows only when the description is non-empty and differs from the name;
        // tapping it shows the description in a short toast.
        if(attribute.description != "" && attribute.description != attribute.name)
        {
            view.findViewById<ImageView>(ViewIds.metadata_value_info).visibility = VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_value_info).setOnClickListener {
                Toast.makeText(view.context, attribute.description, Toast.LENGTH_SHORT).show()
            }

        }
        else
            view.findViewById<ImageView>(ViewIds.metadata_value_info).visibility = GONE

        view.findViewById<EditText>(ViewIds.metadata_value_content).isEnabled = attribute.isEditable
        view.findViewById<Switch>(ViewIds.metadata_value_switch).isEnabled = attribute.isEditable
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).isEnabled = attribute.isEditable

        // Every widget starts hidden except the text field, and the branches below turn on only
        // what they use, so a row reused from another type shows no stale editor.
        view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = GONE
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).visibility = GONE
        view.findViewById<Switch>(ViewIds.metadata_value_switch).visibility = GONE
        view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = GONE
        view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = VISIBLE
        // Listeners and focusability a type branch set in an earlier bind would still act on the
        // attribute of that bind.
        view.findViewById<EditText>(ViewIds.metadata_value_content).setOnEditorActionListener(null)
        view.findViewById<EditText>(ViewIds.metadata_value_content).removeTextChangedListener(textWatcher)
        view.findViewById<EditText>(ViewIds.metadata_value_content).setOnClickListener(null)
        // Setting focusable in touch mode also makes the field focusable again, undoing the type
        // "5" branch that turns focus off.
        view.findViewById<EditText>(ViewIds.metadata_value_content).isFocusableInTouchMode = true
        view.findViewById<Switch>(ViewIds.metadata_value_switch).setOnCheckedChangeListener(null)

        when (attribute.attributeType)
        {
            "7" ->
            {
                // When the attribute is not editable, the input field is hidden and the chips get
                // no close icons, so the tags can only be read.
                if (attribute.isEditable)
                {
                    view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = VISIBLE
                    view.findViewById<EditText>(ViewIds.metadata_value_content).setOnEditorActionListener { v, actionId, event ->
                        var handled = false
                        // Only the Done action is consumed; any other action returns false and
                        // keeps its default handling. A blank entry is consumed but changes
                        // nothing.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            val newValue = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString()
                            if (!newValue.isBlank())
                            {
                                // The value grows by a comma-and-space part, so "a" plus "b"
                                // becomes "a, b"; the chip is added directly, without rebuilding
                                // the list.
                                attribute.value += ", $newValue"
                                callback.onAttributeAdded(attribute)
                                addChip(attribute, newValue, attribute.isEditable)
                                view.findViewById<EditText>(ViewIds.metadata_value_content).setText("")
                            }
                            handled = true
                        }
                        handled
                    }
                }
                else
                    view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = GONE

                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = VISIBLE
                // Chips from the previous bind are removed before the parts of the current value
                // are added.
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).removeAllViews()

                // Tags are kept as a comma-separated list in the value
                for (value in attribute.value.split(","))
                {
                    // Parts are not trimmed, and empty parts, such as the one from an empty value,
                    // are skipped inside addChip.
                    addChip(attribute, value, attribute.isEditable)
                }
            }

            "9", "6" ->
            {
                bindSpinner(attribute)
            }

            "5" ->
            {
                // With focus turned off, a tap reaches the click listener below and opens the
                // picker instead of the keyboard.
                view.findViewById<EditText>(ViewIds.metadata_value_content).isFocusable = false
                // The stored value carries a " 00:00:00" time suffix, which is hidden here and
                // appended again when a date is picked.
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value.replace(" 00:00:00", ""))
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE

                // The picker opens at the day of this bind, read once in the default time zone,
                // not at the stored date.
                val cal = Calendar.getInstance(TimeZone.getDefault())
                val day = cal[Calendar.DAY_OF_MONTH]
                val month = cal[Calendar.MONTH]
                val year = cal[Calendar.YEAR]
                view.findViewById<EditText>(ViewIds.metadata_value_content).setOnClickListener {
                    // The picker's month is zero-based, hence the +1; no part is zero-padded, so
                    // month index 2 and day 5 end in "-3-5".
                    val listener = DatePickerDialog.OnDateSetListener { picker, selectedYear, selectedMonth, selectedDay ->
                        view.findViewById<EditText>(ViewIds.metadata_value_content).setText(selectedYear.toString() + "-" + (selectedMonth + 1) + "-" + selectedDay)
                        attribute.value = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString() + " 00:00:00"
                        callback.onAttributeAdded(attribute)
                    }

                    val datePicker = DatePickerDialog(itemView.context, listener, year, month, day)
                    datePicker.show()
                }
            }

            "4" ->
            {
                view.findViewById<Switch>(ViewIds.metadata_value_switch).visibility = VISIBLE
                view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = GONE
                // parseBoolean gives true only for "true" in any letter case; any other value,
                // including an empty one, leaves the switch off.
                view.findViewById<Switch>(ViewIds.metadata_value_switch).isChecked = java.lang.Boolean.parseBoolean(attribute.value)

                // The listener is attached after isChecked is set, so setting the initial state
                // reports no change.
                view.findViewById<Switch>(ViewIds.metadata_value_switch)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        attribute.value = isChecked.toString()
                        callback.onAttributeAdded(attribute)
                    }
            }

            "3" ->
            {
                // The text is set before bindSaveButton attaches its watcher, so loading the value
                // does not show the save icon.
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                bindSaveButton(attribute)
            }

            "2" ->
            {
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                // Same as the branch above but without the decimal flag, so only signed whole
                // numbers are offered.
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                bindSaveButton(attribute)
            }
            else -> {
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).visibility = GONE
                view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = VISIBLE
                view.findViewById<EditText>(ViewIds.metadata_value_content).setText(attribute.value)
                // Any type not matched above is edited as plain text with the save icon.
                view.findViewById<EditText>(ViewIds.metadata_value_content).inputType = InputType.TYPE_CLASS_TEXT
                bindSaveButton(attribute)
            }
        }
    }

    /**
     * Shows a spinner of the comma-separated enumValues in place of the text field and reports a
     * new choice through the callback; an empty enumValues still yields one empty entry.
     */
    private fun bindSpinner(attribute: MetadataAttribute)
    {
        view.findViewById<Spinner>(ViewIds.metadata_value_spinner).visibility = VISIBLE
        view.findViewById<EditText>(ViewIds.metadata_value_content).visibility = GONE
        val list = attribute.enumValues.split(",")
        val adapter: ArrayAdapter<String> = ArrayAdapter(itemView.context, R.layout.spinner_default_item, list)
        adapter.setDropDownViewResource(R.layout.spinner_default_dropdown_item)
        itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).adapter = adapter

        // A type "9" entry "x:y" matches the stored value "y", the part that is saved. The loop
        // does not stop, so the last matching entry wins. Other types need an exact match.
        if (attribute.attributeType == "9")
        {
            for (item in list)
            {
                if (item.split(":").getOrNull(1) == attribute.value)
                {
                    itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).setSelection(list.indexOf(item), false)
                }
            }
        }
        else
        {
            // indexOf returns -1 when the value is not one of the entries.
            itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).setSelection(list.indexOf(attribute.value), false)
        }
        // The listener is set after the initial selection; the guard in onItemSelected stops a
        // selection that matches the stored value from reporting a change.
        itemView.findViewById<Spinner>(ViewIds.metadata_value_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                // For type "9" a match is made on the part after the colon, and for any type on
                // the whole entry too; with entries "a:x,b:y" and value "y", position 1 returns
                // here.
                if((attribute.attributeType == "9" && list[position].split(":").getOrNull(1) == attribute.value) || attribute.value == list[position])
                    return

                // The whole entry is stored, so position 1 in the example above stores "b:y".
                attribute.value = list[position]
                callback.onAttributeAdded(attribute)
            }

            override fun onNothingSelected(parent: AdapterView<*>?)
            {
            }
        }
    }

    /**
     * Wires the save icon for the text-like types: it appears while the field differs from
     * attribute.value and saves the text on click.
     */
    private fun bindSaveButton(attribute: MetadataAttribute)
    {
        view.findViewById<ImageView>(ViewIds.metadata_value_save).setOnClickListener {
            attribute.value = view.findViewById<EditText>(ViewIds.metadata_value_content).text.toString()
            callback.onAttributeAdded(attribute)
            // After saving, attribute.value equals the field text, so the watcher also keeps the
            // icon hidden until the next edit.
            view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = GONE
        }

        // Kept in the field so that the next bind removes this watcher before adding a new one;
        // otherwise a recycled row would run watchers bound to older attributes.
        textWatcher = (
            object : TextWatcher
            {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
                {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                }

                override fun afterTextChanged(s: Editable?)
                {

                    // The comparison uses the current attribute.value, so typing the saved text
                    // back hides the icon again.
                    if (s.toString() == attribute.value)
                        view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = GONE
                    else
                        view.findViewById<ImageView>(ViewIds.metadata_value_save).visibility = VISIBLE
                }
            }
        )
        view.findViewById<EditText>(ViewIds.metadata_value_content).addTextChangedListener(textWatcher)
    }

    private fun addChip(attribute: MetadataAttribute, value: String, editable: Boolean)
    {
        // Sizes are density times a dp count, with density cut to an integer first; density 2.75
        // gives a corner radius of 2 * 25 = 50 px.
        val scale = itemView.context.resources.displayMetrics.density

        val cornerRadius = scale.toInt() * 25
        val padding = scale.toInt() * 16
        val height = scale.toInt() * 45

        val context = itemView.context

        val chip = Chip(context)

        chip.text = value
        chip.setTextAppearance(R.style.chipText)
        chip.setChipBackgroundColorResource(R.color.default_icon_color)
        chip.chipCornerRadius = cornerRadius.toFloat()
        chip.setEnsureMinTouchTargetSize(false)
        chip.textStartPadding = padding.toFloat()
        chip.textEndPadding = padding.toFloat()
        chip.minHeight = height

        if (editable)
        {
            chip.isCloseIconVisible = true
            chip.setCloseIconTintResource(R.color.white)

            chip.setOnCloseIconClickListener {
                // Removes this one tag from the comma-separated parts, so other tags that contain
                // its text stay whole.
                val newValue = attribute.value.split(",").toMutableList().apply { remove(value) }
                // remove deletes only the first equal part, so removing tag "a" from "a,b,a"
                // leaves "b,a".
                attribute.value = newValue.joinToString(",")
                callback.onAttributeAdded(attribute)
                // The chip view is removed directly, without rebinding the row.
                view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).removeView(chip)
            }
        }
        // A blank value never gets a chip, though its close listener has already been set.
        if (!value.isBlank())
            view.findViewById<ChipGroup>(ViewIds.metadata_tags_group).addView(chip)
    }
}
