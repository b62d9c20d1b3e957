// Stand-in for SimpleAlertDialog (com.simplealertdialog), which no registry serves. The app only
// implements its OnItemClickListener and never builds one, so this is the dialog type and that
// listener, nothing more.
package com.simplealertdialog;

import android.app.Dialog;
import android.content.Context;

public class SimpleAlertDialog extends Dialog {

    public SimpleAlertDialog(Context context) {
        super(context);
    }

    public interface OnItemClickListener {
        void onItemClick(SimpleAlertDialog dialog, int requestCode, int which);
    }
}
