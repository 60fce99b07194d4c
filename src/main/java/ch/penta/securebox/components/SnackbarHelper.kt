package ch.penta.securebox.components

import android.view.View
import android.view.ViewGroup

import com.google.android.material.snackbar.Snackbar

/**
 * Coloured message bar shown over the given view. The type picks the colour: 0 = info,
 * 1 = warning, 2 = success, 3 = error. make, create, builder.create and show all build the same
 * MessageBar.
 */
class SnackbarHelper {

    class MessageBar private constructor(private val snackbar: Snackbar) {

        fun show() {
            snackbar.show()
        }

        companion object {
            @JvmStatic
            fun make(view: View, type: Int, message: String?): MessageBar {
                val snackbar = Snackbar.make(view, message ?: "", Snackbar.LENGTH_LONG)
                snackbar.view.setBackgroundColor(
                    when (type) {
                        1 -> 0xFFE65100.toInt()
                        2 -> 0xFF2E7D32.toInt()
                        3 -> 0xFFC62828.toInt()
                        else -> 0xFF323232.toInt()
                    }
                )
                return MessageBar(snackbar)
            }

            @JvmStatic
            fun create(view: View, type: Int, message: String?): MessageBar = make(view, type, message)
        }
    }

    companion object {
        val builder = MessageBar

        @JvmStatic
        fun make(view: View, type: Int, message: String?): MessageBar = MessageBar.make(view, type, message)

        @JvmStatic
        fun create(view: View, type: Int, message: String?): MessageBar = MessageBar.make(view, type, message)

        @JvmStatic
        fun show(container: ViewGroup, type: Int, message: String?) {
            MessageBar.make(container, type, message).show()
        }
    }
}
