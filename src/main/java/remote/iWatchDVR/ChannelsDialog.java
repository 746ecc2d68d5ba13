/*
 * AlertDialog subclass that adds no behaviour; its protected constructors pass straight through,
 * so only this package or a subclass can create one.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ChannelsDialog extends AlertDialog
{
    protected ChannelsDialog(Context context, int theme)
    {
        super(context,theme);
    }
    protected ChannelsDialog(Context context,boolean cancelable,DialogInterface.OnCancelListener cancelListener)
    {
        super(context,cancelable,cancelListener);
    }
    protected ChannelsDialog(Context context)
    {
        super(context);
    }
}
