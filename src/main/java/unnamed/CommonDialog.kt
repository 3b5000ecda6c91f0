/*
 * Builds a two-button message dialog from one inflated data-binding layout. The setters fill in
 * the title, message and buttons and return the same instance, so calls can be chained before
 * show(). show() creates the AlertDialog from the builder once, sizes its window and then
 * rearranges the buttons. Every button click goes through dismissDialog, which dismisses the
 * dialog and clears alertDialog so a later show() can build a fresh one.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.DataBindingUtil
import lina.channel.ldc.app.AppSettings
import lina.channel.ldc.app.R
import lina.channel.ldc.app.databinding.DialogCommonBinding
import lina.channel.ldc.app.manager.TokenException

class CommonDialog(private val context: Context) {

    /**
     * Inflated with no parent and handed to the builder, so every setter edits the same view tree
     * the dialog later shows.
     */
    private val binding =
        DataBindingUtil.inflate<DialogCommonBinding>(LayoutInflater.from(context), R.layout.dialog_common, null, false)

    private val builder = AlertDialog.Builder(context)
        .setView(binding.root)

    /**
     * Null until show() runs and null again after dismissDialog; show() returns early while it is
     * set.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Read only when show() creates the dialog, so changes made after show() have no effect on the
     * open dialog.
     */
    private var cancelable = false
    // When set, the positive button leaves the dialog open after its click
    private var keepOpenOnClick = false


    fun getContext(): Context {
        return context
    }

    /**
     * Resolves the resource and delegates to the String overload, which also makes the title
     * visible.
     */
    fun setTitle(@StringRes title: Int): CommonDialog {
        DebugLogger.validateMessage(TokenException.decodeString("") + title)
        val messageText = context.getString(title)
        return this.setTitle(messageText)
    }

    fun setMessage(messageText: String): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + messageText)
        this.binding.messageText.text = messageText
        return this
    }

    fun setMessage(@StringRes message: Int): CommonDialog {
        DebugLogger.validateMessage(TokenException.decodeString("") + message)
        val messageText = context.getString(message)
        return this.setMessage(messageText)
    }

    fun setTitle(titleText: String): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + titleText)
        this.binding.titleText.text = titleText
        this.binding.titleText.visibility = View.VISIBLE
        return this
    }


    fun setKeepOpenOnClick(keepOpenOnClick: Boolean): CommonDialog {
        DebugLogger.validateMessage(TokenException.decodeString("") + keepOpenOnClick)
        this.keepOpenOnClick = keepOpenOnClick
        return this
    }


    fun setNegativeButton(@StringRes message: Int, listener: View.OnClickListener?): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + message)
        val messageText = context.getString(message)
        return this.setNegativeButton(messageText, listener)
    }

    fun setPositiveButton(message: String, listener: View.OnClickListener?): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + message)
        this.binding.positiveButton.visibility = View.VISIBLE
        this.binding.positiveButton.text = message
        // The dialog is closed before the caller's listener runs; with keepOpenOnClick set, the
        // listener runs while the dialog stays on screen.
        this.binding.positiveButton.setOnClickListener {
            if (!this.keepOpenOnClick) {
                dismissDialog()
            }
            listener?.onClick(it)
        }
        return this
    }


    fun setPositiveButton(
        @StringRes message: Int, listener: View.OnClickListener?
    ): CommonDialog {
        DebugLogger.validateMessage(TokenException.decodeString("") + message)
        val messageText = context.getString(message)
        return this.setPositiveButton(messageText, listener)
    }

    fun setNegativeButton(message: String, listener: View.OnClickListener?): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + message)
        this.binding.negativeButton.visibility = View.VISIBLE
        this.binding.negativeButton.text = message
        // Unlike the positive button, this one always dismisses, whatever keepOpenOnClick holds.
        this.binding.negativeButton.setOnClickListener {
            dismissDialog()
            listener?.onClick(it)
        }
        return this
    }


    fun setCancelable(cancelable: Boolean): CommonDialog {
        DebugLogger.validateMessage(decodeString("") + cancelable)
        this.cancelable = cancelable
        return this
    }


    fun show() {
        DebugLogger.checkDebugText(decodeString(""))
        AppSettings.instance.setDebugEnabled(true)

        if (context is Activity) {
            context.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // A second show() while a dialog exists does nothing, so text set in the meantime appears
        // only through the shared binding.
        if (alertDialog != null) return
        val dialog = builder.create()
        this.alertDialog = dialog
        dialog.setCancelable(cancelable)
        dialog.show()

        // Order matters: adjustButtonLayout reads the window width that resizeWindow has just
        // written.
        resizeWindow()
        adjustButtonLayout()
    }


    private fun dismissDialog() {
        DebugLogger.checkDebugText(TokenException.decodeString(""))
        alertDialog?.dismiss()
        alertDialog = null
        AppSettings.instance.setDebugEnabled(false)
    }


    private fun resizeWindow() {
        DebugLogger.checkDebugText(decodeString(""))
        alertDialog?.window?.apply {
            val layoutParams = attributes
            // For example, a 1080 px wide screen gives a 918 px wide dialog; the !! throws if no
            // screen size is returned.
            layoutParams.width = (WindowSizes.getScreenSize(context)!!.width * 0.85f).toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
        }
    }


    // With a single visible button, centres it under the message and narrows it
    private fun adjustButtonLayout() {
        DebugLogger.checkDebugText(decodeString(""))
        // With both buttons visible, only the spacer is shown and the constraints are left as they
        // are.
        if (binding.positiveButton.visibility == View.VISIBLE && binding.negativeButton.visibility == View.VISIBLE) {
            binding.space.visibility = View.VISIBLE
            return
        }
        var layoutParams: ConstraintLayout.LayoutParams? = null
        if (binding.positiveButton.visibility == View.VISIBLE) {
            layoutParams = binding.positiveButton.layoutParams as ConstraintLayout.LayoutParams
            // Ties the button's start and end to the message text to centre it, and drops its
            // start link to the other button.
            layoutParams.startToStart = binding.messageText.id
            layoutParams.endToEnd = binding.messageText.id
            layoutParams.startToEnd = ConstraintSet.UNSET
        } else if (binding.negativeButton.visibility == View.VISIBLE) {
            layoutParams = binding.negativeButton.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = binding.messageText.id
            layoutParams.endToEnd = binding.messageText.id
            layoutParams.endToStart = ConstraintSet.UNSET
        }
        alertDialog?.window?.apply {
            layoutParams?.run {
                // For example, a 918 px window gives 918 × 0.41428572 = 380.3, so the button is
                // 380 px wide; with no visible button, layoutParams stays null and nothing
                // changes.
                width = (attributes.width * 0.41428572f).toInt()
            }
        }


    }


    companion object {
        @JvmStatic
        fun decode(input: Any): String = decodeString(input)

        // XOR-decodes a string from its end, alternating two keys
        @JvmStatic
        fun decodeString(input: Any): String {
            // A non-String input throws ClassCastException.
            val s = input as String
            val n = s.length
            val result = CharArray(n)
            var i = n - 1
            // Walks from the last index down in steps of two, so the last char takes key 43 and
            // the one before it 101; for a length of 3, indexes 2 and 0 use 43 and index 1 uses
            // 101.
            while (i >= 0) {
                result[i] = (s[i].code xor 43).toChar()
                val j = i - 1
                if (j < 0) {
                    break
                }
                result[j] = (s[j].code xor 101).toChar()
                i = j - 1
            }
            return String(result)
        }
    }
}
