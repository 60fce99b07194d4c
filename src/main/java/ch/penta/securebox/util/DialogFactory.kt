/*
 * Builds and shows the app's dialogs and bottom sheets with the MaterialDialogs library. They
 * cover confirmations, text inputs, progress notices, share permissions, sync type, sort order and
 * the per-entry file and folder action menus. Each method inflates a layout as the dialog's custom
 * view and fills in its texts. It then hides or dims rows based on flags in the shared FCGlobal
 * instance and on its own arguments, and wires listeners that call back into the caller's lambda
 * or callback interface. Nearly all dialogs call noAutoDismiss, so their listeners close the
 * dialog themselves, and every method calls show before returning, so callers receive an already
 * visible dialog they can keep and dismiss later.
 */
package ch.penta.securebox.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.forEach
import androidx.core.view.setPadding

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import ch.penta.securebox.AppState as FCGlobal
import ch.penta.securebox.R
import ch.penta.securebox.SortMode
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.filelist.ListCallback
import ch.penta.securebox.retrofit.model.ColorTag
import ch.penta.securebox.retrofit.model.Entry

/**
 * Holds no state of its own. All builders live in the companion, so Kotlin callers use them like
 * static methods, for example DialogFactory.createConfirmDialog(context) { ... }.
 */
class DialogFactory {

  companion object Dialogs {
    /**
     * Refers to the companion object itself. Because it is a JvmField, it compiles to a static
     * field, so Java callers can write DialogFactory.instance.createConfirmDialog(...) instead of
     * naming the companion.
     */
    @JvmField val instance = this

    /**
     * Shows the sync-type help layout with a single action that closes it.
     */
    fun showSyncTypeHelp(context: Context): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.sync_type_help_dialog, noVerticalPadding = true, dialogWrapContent = true)
        // With noAutoDismiss the library does not close the dialog for its action buttons, so
        // closing happens explicitly in the listener below.
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setOnClickListener(View.OnClickListener {
          this.dismiss()
          return@OnClickListener
        })
      }

      dialog.show()
      return dialog
    }

    /**
     * Asks for a security code. Login closes the dialog and passes the typed text to callback as
     * entered, blank included. Cancel closes it and calls failback instead.
     */
    fun showSecurityCodeInput(context: Context, callback: (String) -> Unit, failback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.security_code_required)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).also { editText ->
          editText.setHint(context.getString(R.string.enter_security_code))
        }
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setText(R.string.account_input_login)
          textView.setOnClickListener(View.OnClickListener {
            // The field is read at tap time, not when the dialog is built, so the callback gets
            // what the user actually typed.
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // Dismiss runs before callback, so the dialog closes even if callback throws.
            this.dismiss()
            callback(text)
            return@OnClickListener
          })
        }
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            // failback runs only from this Cancel button; it takes no arguments.
            failback()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Collects a device code. With addAnother true, the description switches to the admin-approval
     * text and the dialog stays open after each submit, so several codes can be sent in turn. With
     * false, it closes after the first non-blank submit.
     */
    fun createDeviceCodeDialog(context: Context, addAnother: Boolean, callback: (String) -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_add_account_dca_code, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        if (addAnother) {
          getCustomView().findViewById<TextView>(ViewIds.dca_code_description).setText(R.string.add_account_dca_admin_approval)
        }

        getCustomView().findViewById<TextView>(ViewIds.dca_code_submit).setOnClickListener(View.OnClickListener {
          val dca = getCustomView().findViewById<EditText>(ViewIds.dca_code_input).text.toString()
          // Blank or whitespace-only input, such as "   ", is ignored: callback is not called and
          // the dialog stays open.
          if (dca.isBlank()) {
            return@OnClickListener
          }

          // callback runs before the optional dismiss, so it receives the code whether or not the
          // dialog then closes.
          callback(dca)

          if (!addAnother) {
            this.dismiss()
          }
          return@OnClickListener
        })

        // The keyboard's Done key submits the same way as the submit button, with the same blank
        // check and the same addAnother rule.
        getCustomView().findViewById<EditText>(ViewIds.dca_code_input).setOnEditorActionListener { _, actionId, _ ->
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            val dca = getCustomView().findViewById<EditText>(ViewIds.dca_code_input).text.toString()
            if (dca.isBlank()) {
              // Returning false on blank input leaves the Done event unconsumed, so the keyboard's
              // default handling for it still applies.
              return@setOnEditorActionListener (false)
            }

            callback(dca)

            if (!addAnother) {
              this.dismiss()
            }
            // true marks the Done action as handled, so the keyboard does not process it further.
            true
          } else {
            // Any other IME action is left to default handling.
            false
          }
        }

        // Cancel only closes the dialog; callback is not called.
        getCustomView().findViewById<TextView>(ViewIds.dca_code_cancel).setOnClickListener(View.OnClickListener {
          this.dismiss()
          return@OnClickListener
        })
      }

      dialog.show()
      return dialog
    }

    /**
     * Asks for an account name for an access request. The text is passed to callback exactly as
     * typed; this dialog makes no blank check.
     */
    fun createAccountRequestDialog(context: Context, callback: (String) -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.add_account_dca_title)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).also { editText ->
          editText.setHint(context.getString(R.string.account))
        }
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setText(R.string.add_account_dca_request_access)
          textView.setOnClickListener(View.OnClickListener {
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // Unlike the other input dialogs, callback runs before dismiss, so the dialog is still
            // showing while callback executes.
            callback(text)
            this.dismiss()
            return@OnClickListener
          })
        }
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    fun createFabMenu(context: Context, callback: EntryActionCallback): MaterialDialog {
      // BottomSheet with WRAP_CONTENT shows the dialog as a sheet sized to its content instead of
      // a centered dialog.
      val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
        customView(R.layout.add_content_bottom_sheet, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // Each option reports its choice and closes the sheet.
        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_photo).setOnClickListener(UploadImagesClickListener(this, callback as ListCallback))
        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_camera).setOnClickListener(DismissAndCallbackListener(this, callback))

        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_video).setOnClickListener(View.OnClickListener {
          callback.onUploadVideos()
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_file).setOnClickListener(View.OnClickListener {
          callback.onAddFile()
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_note).setOnClickListener(View.OnClickListener {
          callback.onWriteNote()
          this.dismiss()
          return@OnClickListener
        })

        // New folder is offered in the same sheet and closes it like the add options.
        getCustomView().findViewById<LinearLayout>(ViewIds.add_content_refresh).setOnClickListener(View.OnClickListener {
          callback.onNewFolder()
          this.dismiss()
          return@OnClickListener
        })

      }

      dialog.show()
      return dialog
    }

    /**
     * Shows one round swatch per ColorTag in the tag_colors row and marks the entry's current tag
     * with a check. Tapping a swatch calls callback with the entry and that tag's value and moves
     * the check to it; the tap itself does not dismiss the dialog.
     */
    fun createColorTagDialog(context: Context, colors: List<ColorTag>, entry: Entry, callback: (entry: Entry, color: String) -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.apply_color_tag_dialog, noVerticalPadding = true, dialogWrapContent = true)
      }

      val r = context.getResources()
      // px is the pixel count per dp, truncated to an Int. For example, density 2.75 gives 2, so
      // the 45 dp swatch becomes 90 px rather than about 124 px; density 1.0 gives 1.
      val px = (1 * r.getDisplayMetrics().density).toInt()

      colors.forEach { tag ->
        val params = LinearLayout.LayoutParams((45 * px), (45 * px))
        val colorTagOption = ImageView(context)

        // set margin
        if (dialog.getCustomView().findViewById<LinearLayout>(ViewIds.tag_colors).childCount > 0) {
          params.marginStart = (24 * px)
        }

        colorTagOption.layoutParams = params
        colorTagOption.background = ContextCompat.getDrawable(context, R.drawable.my_files_badge)
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException for anything else, so every tag.value must be parseable.
        ViewCompat.setBackgroundTintList(colorTagOption, ColorStateList.valueOf(Color.parseColor(tag.value)))
        colorTagOption.setOnClickListener {
          // callback gets the raw tag.value string and runs before the check mark is moved.
          callback(entry, tag.value)
          // Restores the badge background and a transparent image on every ImageView in the row,
          // so after the tap only the tapped swatch shows the check.
          dialog.getCustomView().findViewById<LinearLayout>(ViewIds.tag_colors).forEach { c ->
            if (c is ImageView) {
              c.background = ContextCompat.getDrawable(context, R.drawable.my_files_badge)
              c.setImageResource(android.R.color.transparent)
            }
          }
          colorTagOption.setImageResource(R.drawable.ic_check)
          // The padding insets the check icon inside the badge; with px = 3 it is 24 px on each
          // side.
          colorTagOption.setPadding((8 * px))
        }
        // Preselects the swatch whose value equals the entry's colorTag. The comparison is an
        // exact string match, so "#ff0000" and "#FF0000" do not match.
        if (entry.colorTag == tag.value) {
          colorTagOption.setImageResource(R.drawable.ic_check)
          colorTagOption.setPadding((8 * px))
        }
        dialog.getCustomView().findViewById<LinearLayout>(ViewIds.tag_colors).addView(colorTagOption)
      }

      dialog.show()
      return dialog
    }

    /**
     * Yes/no dialog showing the comment-deletion text. Confirm closes the dialog and then calls
     * callback; Cancel only closes it.
     */
    fun createConfirmDialog(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // dialog_layout also carries a loader. The confirmation dialogs hide it, while the
        // progress dialogs below leave it visible.
        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.comments_delete_confirm)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            // Dismiss runs before callback, so the dialog closes even if callback throws.
            this.dismiss()
            callback()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Same layout and button flow as createConfirmDialog, but with the delete-confirmation text
     * and ListCallback.onConfirmDelete as the confirmed action.
     */
    fun createActionDialog(context: Context, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.confirm_delete_msg)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            // Confirm closes the dialog first and then calls onConfirmDelete on callback.
            this.dismiss()
            callback.onConfirmDelete()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Confirmation for deleting metadata. Confirm closes the dialog and then calls callback;
     * Cancel only closes it.
     */
    fun showMetadataDeleteConfirm(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.metadata_delete_confirm)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            callback()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Confirmation for removing a share, with the same two-button flow as the other confirmations.
     */
    fun showShareDeleteConfirm(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.share_delete_message)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            callback()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Confirmation for deleting a file version, with the same two-button flow as the other
     * confirmations.
     */
    fun showVersionDeleteConfirm(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.version_delete_confirm)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.delete)
        // Of the confirmations here, only this one labels its positive action Delete and paints it
        // in error red.
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setTextColor(ContextCompat.getColor(context, R.color.error_red))
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            callback()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Confirms downloading a folder. The entry given here is handed unchanged to onItem when the
     * user confirms.
     */
    fun createDownloadFolderDialog(context: Context, entry: Entry, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.download_folder_conf)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        // Confirm closes the dialog first and then calls onItem with the given entry.
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            callback.onItem(entry)
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Bottom sheet for one share assignee's permissions. The four boxes start from the given
     * values. Every change to a box immediately reports the current state of all four through
     * callback, in the order download, upload, share, sync.
     */
    fun showSharePermissions(context: Context, name: String, downloadPermission: Boolean, uploadPermission: Boolean, sharePermission: Boolean, syncPermission: Boolean, uploadSyncAllowed: Boolean, group: Boolean, callback: (downloadPermission: Boolean, uploadPermission: Boolean, sharePermission: Boolean, syncPermission: Boolean) -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
        customView(R.layout.share_assignee_dialog, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // set values
        getCustomView().findViewById<TextView>(ViewIds.share_assignee_dialog_email).setText(name)
        // Initial states are set before any listener is attached below, so filling the boxes does
        // not call callback.
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = downloadPermission
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = uploadPermission
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked = sharePermission
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = syncPermission

        // hide upload and sync options if not allowed
        if (!uploadSyncAllowed) {
          // When uploadSyncAllowed is false, the upload and sync boxes are hidden and forced
          // unchecked. Since hidden boxes cannot be toggled, reports then carry false for both,
          // whatever values were passed in.
          getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).visibility = View.GONE
          getCustomView().findViewById<TextView>(ViewIds.share_permission_dialog_upload_title).visibility = View.GONE
          getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).visibility = View.GONE
          getCustomView().findViewById<TextView>(ViewIds.share_permission_dialog_sync_title).visibility = View.GONE
          getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = false
          getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = false
        }

        // add specific group icon
        if (group) {
          // A group assignee gets the group icon; otherwise the layout's own icon stays.
          getCustomView().findViewById<ImageView>(ViewIds.share_assignee_dialog_icon).setImageResource(R.drawable.ic_group)
        }

        // The download, upload, share and sync boxes each report the four boxes' current states.
        val sendStates = {
          callback(getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked)
        }

        // Checking remove reports all four permissions as false but leaves the boxes unchanged;
        // unchecking it reports nothing.
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_remove).setOnCheckedChangeListener { _, isChecked ->
          // removing the assignee clears all permissions
          if (isChecked) {
            callback(false, false, false, false)
          }
        }

        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).setOnCheckedChangeListener { _, isChecked ->
          sendStates()
        }

        // Checking upload also checks download, so upload is never reported without download. If
        // download was off, its own listener reports first and this one reports again, so one tap
        // can call callback twice.
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).setOnCheckedChangeListener { _, isChecked ->
          if (isChecked) {
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
          }
          sendStates()
        }

        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).setOnCheckedChangeListener { _, isChecked ->
          sendStates()
        }

        // Checking sync also checks download and upload, and CompoundButton notifies only on a
        // real change. From all boxes off with share off, one sync tap reports
        // (true,false,false,true) from download's listener, then (true,true,false,true) from
        // upload's listener, then the same again here.
        getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).setOnCheckedChangeListener { _, isChecked ->
          if (isChecked) {
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked = true
            getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked = true
          }
          sendStates()
        }

        // Measuring with UNSPECIFIED gives the content's full natural height. Using it as the peek
        // height makes the sheet open showing every row instead of a partial peek.
        getCustomView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        setPeekHeight(getCustomView().measuredHeight)
      }

      dialog.show()
      return dialog
    }

    /**
     * Loading notice naming the file, with the loader left visible and a single action that only
     * closes the dialog.
     */
    fun createProgressDialog(context: Context, fileName: String): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.loading)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(context.getString(R.string.file_loading_dialog, fileName))
        // The positive slot is relabeled Cancel and the negative slot is hidden below, so exactly
        // one button shows. Tapping it calls no callback.
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = View.GONE

      }

      dialog.show()
      return dialog
    }

    /**
     * File actions menu
     */
    fun createFileMenu(context: Context, callback: EntryActionCallback, entry: Entry, isShared: Boolean, excludeTagMenu: Boolean): MaterialDialog {
      val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
        customView(R.layout.file_menu_bottom_sheet, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // thumbnail or custom icon
        if (FileUtils.isImageExtension(entry.ext)) {
          // Image files get a server thumbnail requested at 600 by 600 for entry.path. Uri.encode
          // escapes the path, turning "/My Files/a b.jpg" into "%2FMy%20Files%2Fa%20b.jpg", and
          // ic_image shows until Glide has loaded the image.
          val appState = FCGlobal.getInstance()
          val imageUrl = "${appState.getActiveServerUrl()}/core/getfsthumbimage?redirect=1&name=${Uri.encode(entry.path)}&width=600&height=600"
          Glide.with(context)
            .load(imageUrl)
            .apply(RequestOptions().placeholder(R.drawable.ic_image))
            .into(getCustomView().findViewById<ImageView>(ViewIds.file_menu_icon))
        } else {
          // Other files get a static icon chosen by FileUtils from the extension.
          getCustomView().findViewById<ImageView>(ViewIds.file_menu_icon).setImageResource(FileUtils.getIconForExtension(entry.ext))
        }

        // file name
        getCustomView().findViewById<TextView>(ViewIds.file_menu_title).setText(entry.name)

        // file meta (size, last modified date)
        getCustomView().findViewById<TextView>(ViewIds.file_menu_details).setText("${entry.size} - ${entry.modified}")

        // hide menu items if necessary
        if (FCGlobal.getInstance().disableOpenWith) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_open_with).visibility = View.GONE
        }
        if (FCGlobal.getInstance().disableDownload || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_download).visibility = View.GONE
        }
        if (FCGlobal.getInstance().disableShare || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_share).visibility = View.GONE
        }
        // hide fav
        if (FCGlobal.getInstance().disableFavorites || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_star).visibility = View.GONE
        } else {
          // set fav mark
          if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
            getCustomView().findViewById<ImageView>(ViewIds.file_menu_star_icon).setImageResource(R.drawable.ic_unstar)
            getCustomView().findViewById<TextView>(ViewIds.file_menu_star_title).setText(R.string.remove_fav)
          } else {
            getCustomView().findViewById<ImageView>(ViewIds.file_menu_star_icon).setImageResource(R.drawable.ic_star_thin)
            getCustomView().findViewById<TextView>(ViewIds.file_menu_star_title).setText(R.string.add_to_favorites)
          }
        }
        // show direct link for shared entries
        if (!(FCGlobal.getInstance().disableShare || FCGlobal.getInstance().localBrowsing)) {
          // entry.path is split on "/". For "/SHARED/docs/a.pdf" the parts are "", "SHARED",
          // "docs", "a.pdf", so index 1 is "SHARED" and the direct-link row appears.
          // "SHARED/a.pdf" puts "SHARED" at index 0 and does not match.
          if (!PathUtils.isNullOrEmpty(entry.path) && entry.path.split("/").size > 1) {
            if (entry.path.split("/")[1] == "SHARED") {
              getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_direct_link).visibility = View.VISIBLE
            }
          }
        }
        // hide disabled entry actions
        if (FCGlobal.getInstance().disableEdit || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).visibility = View.GONE
        } else {
          if (isShared) {
            // isClickable = false only holds because the listeners below are attached just when
            // isShared is false. Calling setOnClickListener would make the row clickable again.
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).alpha = 0.5F
          }
        }

        // hide color tag
        if (FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag).visibility = View.GONE
          getCustomView().findViewById<ImageView>(ViewIds.file_menu_info).visibility = View.GONE
        } else {
          if (excludeTagMenu) {
            getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag).visibility = View.GONE
          } else {
            // A non-null colorTag shows its swatch next to the color-tag title. Color.parseColor
            // throws for a value it cannot parse.
            if (entry.colorTag != null) {
              getCustomView().findViewById<View>(ViewIds.file_tag_title_color).visibility = View.VISIBLE
              ViewCompat.setBackgroundTintList(getCustomView().findViewById<View>(ViewIds.file_tag_title_color), ColorStateList.valueOf(Color.parseColor(entry.colorTag)))
            }
            // Opening the tag picker and the info view each forward entry and close the sheet.
            getCustomView().findViewById<ConstraintLayout>(ViewIds.file_menu_color_tag).setOnClickListener(View.OnClickListener {
              callback.onPickColorTag(entry)
              this.dismiss()
              return@OnClickListener
            })
          }
          getCustomView().findViewById<ImageView>(ViewIds.file_menu_info).setOnClickListener(View.OnClickListener {
            callback.onShowInfo(entry)
            this.dismiss()
            return@OnClickListener
          })
        }

        // These listeners are attached even to rows hidden above; a GONE view cannot be tapped, so
        // they stay inert there.
        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_open_with).setOnClickListener(View.OnClickListener {
          callback.onOpenWith(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_download).setOnClickListener(View.OnClickListener {
          callback.onDownload(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_share).setOnClickListener(View.OnClickListener {
          callback.onShare(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_star).setOnClickListener(View.OnClickListener {
          callback.onToggleFavorite(entry)
          this.dismiss()
          return@OnClickListener
        })

        // The offline row always asks to enable offline sync for the file, passing true.
        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_offline).setOnClickListener(View.OnClickListener {
          callback.onSetOfflineSync(entry, true)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_direct_link).setOnClickListener(View.OnClickListener {
          callback.onCopyDirectLink(entry)
          this.dismiss()
          return@OnClickListener
        })

        // Copy, move, delete and rename get listeners only for entries that are not shared.
        if (!isShared) {
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_copy).setOnClickListener(View.OnClickListener {
            callback.onStartCopy(entry)
            this.dismiss()
            return@OnClickListener
          })

          // Move, delete and rename forward to the callback without dismissing the sheet, unlike
          // copy and the other rows.
          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_move).setOnClickListener(View.OnClickListener {
            callback.onStartMove(entry)
            return@OnClickListener
          })

          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_delete).setOnClickListener(View.OnClickListener {
            callback.onDelete(entry)
            return@OnClickListener
          })

          getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_rename).setOnClickListener(View.OnClickListener {
            callback.showRenameDialog(FileUtils.entryToFileItem(entry))
            return@OnClickListener
          })

        }

        // The row with id file_menu_hide forwards entry to onSendFile and closes the sheet.
        getCustomView().findViewById<LinearLayout>(ViewIds.file_menu_hide).setOnClickListener(View.OnClickListener {
          callback.onSendFile(entry)
          this.dismiss()
          return@OnClickListener
        })

        // Measured after the rows are hidden, so GONE rows add no height to the peek height.
        getCustomView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        setPeekHeight(getCustomView().measuredHeight)
      }

      dialog.show()
      return dialog
    }

    /**
     * Shows a title and text with both action buttons hidden. No listener is attached, so the
     * caller keeps the returned dialog in order to close it.
     */
    fun showMessage(context: Context, title: String, content: String): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(title)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(content)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = View.GONE
      }

      dialog.show()
      return dialog
    }

    /**
     * Folder actions menu
     */
    fun createFolderMenu(context: Context, callback: EntryActionCallback, entry: Entry, isShared: Boolean, excludeTagMenu: Boolean): MaterialDialog {
      val dialog = MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
        customView(R.layout.folder_menu_bottom_sheet, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // folder icon
        getCustomView().findViewById<ImageView>(ViewIds.folder_menu_icon).setImageResource(R.drawable.ic_folder)

        // folder name
        getCustomView().findViewById<TextView>(ViewIds.folder_menu_title).setText(entry.name)

        // last modified date
        if (!entry.modified.isNullOrBlank() && entry.modified != "null") {
          getCustomView().findViewById<TextView>(ViewIds.folder_menu_details).visibility = View.VISIBLE
          getCustomView().findViewById<TextView>(ViewIds.folder_menu_details).setText(entry.modified)
        } else {
          getCustomView().findViewById<TextView>(ViewIds.folder_menu_details).visibility = View.GONE
        }

        // hide menu items if necessary
        if (FCGlobal.getInstance().disableShare || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_share).visibility = View.GONE
        }
        // hide fav
        if (FCGlobal.getInstance().disableFavorites || FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_star).visibility = View.GONE
        } else {
          // set fav mark
          if (!entry.favoriteListId.isNullOrBlank() && entry.favoriteListId != "0") {
            getCustomView().findViewById<ImageView>(ViewIds.folder_menu_star_icon).setImageResource(R.drawable.ic_unstar)
            getCustomView().findViewById<TextView>(ViewIds.folder_menu_star_title).setText(R.string.remove_fav)
          } else {
            getCustomView().findViewById<ImageView>(ViewIds.folder_menu_star_icon).setImageResource(R.drawable.ic_star_thin)
            getCustomView().findViewById<TextView>(ViewIds.folder_menu_star_title).setText(R.string.add_to_favorites)
          }
        }
        // hide offline switch
        if (FCGlobal.getInstance().disableDownload || FCGlobal.getInstance().localBrowsing) {
          // Download and the offline row share one rule: both are hidden when downloads are
          // disabled or browsing is local.
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_offline).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_download).visibility = View.GONE
        } else {
          // offline root
          if (OfflineSyncManager.isOfflineRoot(entry.path)) {
            // The switch is checked before its listener is attached below, so preselecting an
            // offline root does not trigger onSetOfflineSync.
            getCustomView().findViewById<Switch>(ViewIds.folder_menu_offline_switch).isChecked = true
          }
        }
        // add offlineSync switch listener
        getCustomView().findViewById<Switch>(ViewIds.folder_menu_offline_switch).setOnCheckedChangeListener { _, isChecked ->
          if (isChecked) {
            callback.onSetOfflineSync(entry, true)
          } else {
            callback.onSetOfflineSync(entry, false)
          }
          this.dismiss()
        }
        // show direct link for shared entries
        if (!(FCGlobal.getInstance().disableShare || FCGlobal.getInstance().localBrowsing)) {
          if (!PathUtils.isNullOrEmpty(entry.path) && entry.path.split("/").size > 1) {
            if (entry.path.split("/")[1] == "SHARED") {
              getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_direct_link).visibility = View.VISIBLE
            }
          }
        }
        // hide disabled entry actions
        if (FCGlobal.getInstance().disableEdit || FCGlobal.getInstance().localBrowsing) {
          // For folders, the edit rule also hides the upload row, which has no file counterpart.
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_upload).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).visibility = View.GONE
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).visibility = View.GONE
        } else {
          if (isShared) {
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).alpha = 0.5F
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).isClickable = false
            getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).alpha = 0.5F
          }
        }

        // hide color tag
        if (FCGlobal.getInstance().localBrowsing) {
          getCustomView().findViewById<ImageView>(ViewIds.folder_menu_info).visibility = View.GONE
          getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag).visibility = View.GONE
        } else {
          // Without usable color tags there is no color tag row, but the info button below still works.
          if (excludeTagMenu) {
            getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag).visibility = View.GONE
          } else {
            if (entry.colorTag != null) {
              getCustomView().findViewById<View>(ViewIds.folder_tag_title_color).visibility = View.VISIBLE
              ViewCompat.setBackgroundTintList(getCustomView().findViewById<View>(ViewIds.folder_tag_title_color), ColorStateList.valueOf(Color.parseColor(entry.colorTag)))
            }
            getCustomView().findViewById<ConstraintLayout>(ViewIds.folder_menu_color_tag).setOnClickListener(View.OnClickListener {
              callback.onPickColorTag(entry)
              this.dismiss()
              return@OnClickListener
            })
          }
          getCustomView().findViewById<ImageView>(ViewIds.folder_menu_info).setOnClickListener(View.OnClickListener {
            callback.onShowInfo(entry)
            this.dismiss()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_download).setOnClickListener(View.OnClickListener {
          callback.onDownloadFolder(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_upload).setOnClickListener(View.OnClickListener {
          callback.onUploadToFolder(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_share).setOnClickListener(View.OnClickListener {
          callback.onShare(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_star).setOnClickListener(View.OnClickListener {
          callback.onToggleFavorite(entry)
          this.dismiss()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_direct_link).setOnClickListener(View.OnClickListener {
          callback.onCopyDirectLink(entry)
          this.dismiss()
          return@OnClickListener
        })

        // As in the file menu, copy, move, delete and rename are wired only for entries that are
        // not shared, and only copy closes the sheet.
        if (!isShared) {
          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_copy).setOnClickListener(View.OnClickListener {
            callback.onStartCopy(entry)
            this.dismiss()
            return@OnClickListener
          })

          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_move).setOnClickListener(View.OnClickListener {
            callback.onStartMove(entry)
            return@OnClickListener
          })

          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_delete).setOnClickListener(View.OnClickListener {
            callback.onDelete(entry)
            return@OnClickListener
          })

          getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_rename).setOnClickListener(View.OnClickListener {
            callback.showRenameDialog(FileUtils.entryToFileItem(entry))
            return@OnClickListener
          })

        }

        // The row with id folder_menu_hide calls onWriteNote without the entry and leaves the
        // sheet open.
        getCustomView().findViewById<LinearLayout>(ViewIds.folder_menu_hide).setOnClickListener(View.OnClickListener {
          callback.onWriteNote()
          return@OnClickListener
        })

        // Measured after the rows are hidden, so the sheet opens at the height of the rows still
        // shown.
        getCustomView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        setPeekHeight(getCustomView().measuredHeight)
      }

      dialog.show()
      return dialog
    }

    /**
     * Wraps a view built by the caller. With noAutoDismiss and no listeners added here, closing is
     * up to listeners inside that view or the caller via the returned dialog.
     */
    fun createCustomDialog(context: Context, view: View): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(view = view, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()
      }

      dialog.show()
      return dialog
    }

    /**
     * Login progress notice. Title and both buttons are hidden, leaving the loader and the
     * logging-in text; nothing here closes it, so callers keep the returned dialog to dismiss it.
     */
    fun showProgressDialog(context: Context): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(context.getString(R.string.account_input_logging_in))
      }

      dialog.show()
      return dialog
    }

    /**
     * Offers two filters, documents and media. Each tap closes the dialog first and then calls
     * doDocFilter or doMediaFilter; no cancel action is wired.
     */
    fun createMoreOptionsDialog(context: Context, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.media_type_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<LinearLayout>(ViewIds.media_type_documents).setOnClickListener(View.OnClickListener {
          this.dismiss()
          callback.doDocFilter()
          return@OnClickListener
        })

        getCustomView().findViewById<LinearLayout>(ViewIds.media_type_media).setOnClickListener(View.OnClickListener {
          this.dismiss()
          callback.doMediaFilter()
          return@OnClickListener
        })
      }

      dialog.show()
      return dialog
    }

    /**
     * Asks for a folder name. Non-blank text goes to onCreateFolder untrimmed, so " Photos "
     * arrives with its spaces.
     */
    fun createNewFolderDialog(context: Context, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.create_new_folder)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setHint(context.getString(R.string.new_folder_dialog_hint))
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.offline_files_download_folder_create_button)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // A blank name closes the dialog with a toast and never reaches onCreateFolder.
            if (text.isBlank()) {
              this.dismiss()
              Toast.makeText(context, context.getString(R.string.file_name_empty_error), Toast.LENGTH_SHORT).show()
              return@OnClickListener
            }

            // Dismiss runs before onCreateFolder, so the dialog is closed even if the callback
            // throws.
            this.dismiss()
            callback.onCreateFolder(text)
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Same flow as createNewFolderDialog, but the text goes to createNote. The text is passed
     * untrimmed and only whitespace-only input is rejected.
     */
    fun createWriteNoteDialog(context: Context, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.write_note_title)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setHint(context.getString(R.string.write_note_hint))
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.offline_files_download_folder_create_button)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // A blank note closes the dialog with a toast and never reaches createNote.
            if (text.isBlank()) {
              this.dismiss()
              Toast.makeText(context, context.getString(R.string.file_name_empty_error), Toast.LENGTH_SHORT).show()
              return@OnClickListener
            }

            this.dismiss()
            callback.createNote(text)
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Overload without a file name. It shows a generic processing notice with the title and
     * buttons hidden, like showProgressDialog but with the processing text.
     */
    fun createProgressDialog(context: Context): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(context.getString(R.string.processing))
      }

      dialog.show()
      return dialog
    }

    fun showVersionPromoteConfirm(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<ProgressBar>(ViewIds.dialog_loader).visibility = View.GONE
        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_content).setText(R.string.version_promote_confirm)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            callback()
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Prefills the current name. A changed, non-blank name is passed to onRenameTo after the
     * dialog closes.
     */
    fun createRenameDialog(context: Context, callback: ListCallback, name: String): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.rename_file)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setHint(context.getString(R.string.write_note_hint))
        // Prefilling means the unchanged check below compares against the exact string given as
        // name.
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setText(name)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.rename_file)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // A blank name closes the dialog with a toast instead of calling onRenameTo.
            if (text.isBlank()) {
              this.dismiss()
              Toast.makeText(context, context.getString(R.string.file_name_empty_error), Toast.LENGTH_SHORT).show()
              return@OnClickListener
            }

            // An unchanged name, such as "report.pdf" submitted as "report.pdf", just closes the
            // dialog without a rename call. The comparison is exact, so "Report.pdf" counts as a
            // change.
            if (text == name) {
              this.dismiss()
              return@OnClickListener
            }

            this.dismiss()
            callback.onRenameTo(text)
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Prefills profile and hands the edited text to action after closing.
     */
    fun showProfileInput(context: Context, profile: String, action: (String) -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.input_dialog_layout, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        getCustomView().findViewById<TextView>(ViewIds.dialog_title).setText(R.string.forgot_password_title)
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setHint(context.getString(R.string.share_add_user_hint))
        getCustomView().findViewById<EditText>(ViewIds.dialog_input).setText(profile)
        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).setText(R.string.cancel)
        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setText(R.string.confirm_label)

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            val text = getCustomView().findViewById<EditText>(ViewIds.dialog_input).text.toString()

            // Blank input closes the dialog without calling action.
            if (text.isBlank()) {
              this.dismiss()
              return@OnClickListener
            }

            this.dismiss()
            action(text)
            return@OnClickListener
          })
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Asks how a folder should be synced offline. Confirm reports the path and whether two-way is
     * checked; the neutral action shows sync status; Cancel only closes.
     */
    fun createOfflineSyncDialog(context: Context, path: String, callback: ListCallback): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        customView(R.layout.sync_type_dialog, noVerticalPadding = true, dialogWrapContent = true)
        noAutoDismiss()

        // The title text embeds the folder label that PathUtils derives from path.
        getCustomView().findViewById<TextView>(ViewIds.sync_type_dialog_title).setText(context.getString(R.string.offline_files_sync_type_body, PathUtils.getFolderLabel(path)))
        // the two sync type options exclude each other
        getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_one_way).setOnCheckedChangeListener { _, isChecked ->
          if (isChecked) {
            // Unchecking the other button fires that button's listener with isChecked false, which
            // does nothing, so the pair does not loop.
            getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way).isChecked = false
          }
        }
        getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way).setOnCheckedChangeListener { _, isChecked ->
          if (isChecked) {
            getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_one_way).isChecked = false
          }
        }

        getCustomView().findViewById<TextView>(ViewIds.dialog_positive_action).setOnClickListener(View.OnClickListener {
          // If neither option is checked, twoWaySync is false, which is the same as choosing
          // one-way.
          val twoWaySync = getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way).isChecked
          this.dismiss()
          callback.onAddOfflineFolder(path, twoWaySync)
          return@OnClickListener
        })

        getCustomView().findViewById<TextView>(ViewIds.dialog_neutral_action).setOnClickListener(View.OnClickListener {
          // Starts a sync only when autoSync is off, then shows the sync status on the activity's
          // content view; the dialog stays open. context must be an Activity, or the cast throws
          // ClassCastException.
          if (!FCGlobal.getInstance().autoSync) OfflineSyncManager.startSync(context)
          OfflineSyncManager.showSyncStatus((context as android.app.Activity).findViewById(android.R.id.content))
          return@OnClickListener
        })

        getCustomView().findViewById<TextView>(ViewIds.dialog_negative_action).also { textView ->
          textView.setOnClickListener(View.OnClickListener {
            this.dismiss()
            return@OnClickListener
          })
        }

      }

      dialog.show()
      return dialog
    }

    /**
     * Offers the sort modes EntrySorter knows. A tap stores the mode in FCGlobal and in the
     * DEFAULT_SORT_TYPE_KEY preference, closes the dialog and calls callback so the list re-sorts.
     */
    fun createSortDialog(context: Context, callback: () -> Unit): MaterialDialog {
      val dialog = MaterialDialog(context).apply {
        // initialSelection is the current SortMode ordinal, and a tapped index maps back through
        // SortMode.values()[index]. The three labels must therefore stay in the enum's declaration
        // order; index 1 selects the second declared constant. waitForPositiveButton = false
        // applies the choice on tap.
        listItemsSingleChoice(items = listOf(context.getString(R.string.sort_alpha), context.getString(R.string.sort_size), context.getString(R.string.sort_date)), initialSelection = FCGlobal.getInstance().sortMode.ordinal, waitForPositiveButton = false) { _, index, _ ->
          FCGlobal.getInstance().sortMode = SortMode.values()[index]
          // The mode is stored by its enum name. apply writes asynchronously, and mode 0 is
          // Context.MODE_PRIVATE. Renaming a SortMode constant changes the stored string.
          context.getSharedPreferences("WexfgearqSecureBox", 0).edit().putString("DEFAULT_SORT_TYPE_KEY", FCGlobal.getInstance().sortMode.name).apply()
          callback()
        }
      }

      dialog.show()
      return dialog
    }

  }

}
