/*
 * A loading dialog with a fixed style and layout that back presses cannot dismiss.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import lina.channel.ldc.app.R

class LoadingProgressDialog(context: Context) : Dialog(context, R.style.LoadingDialog) {

    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }

}
