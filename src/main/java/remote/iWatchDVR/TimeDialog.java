/*
 * Thin AlertDialog subclass whose three protected constructors pass their arguments straight to
 * the matching AlertDialog constructors.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimeDialog extends AlertDialog {

    protected TimeDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TimeDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected TimeDialog(Context context) {
        super(context);
    }
}
