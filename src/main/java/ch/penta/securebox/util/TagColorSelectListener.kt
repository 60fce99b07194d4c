/*
 * Click handler for one color tag option: it passes the stored entry and the tag's value string to
 * onColorSelected, then closes the dialog.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.retrofit.model.ColorTag
import ch.penta.securebox.retrofit.model.Entry

class TagColorSelectListener(
    private val tag: ColorTag,
    private val dialog: MaterialDialog,
    index: Int,
    context: Context,
    private val items: List<*>,
    private val onColorSelected: (Entry, String) -> Unit,
    private val entry: Entry
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The callback runs before dismiss, so if it throws, the dialog stays open.
        onColorSelected(entry, tag.value)
        dialog.dismiss()
    }
}
