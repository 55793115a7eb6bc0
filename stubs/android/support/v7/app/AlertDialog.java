// Stand-in for the support library's AlertDialog: its Builder with the shrunk, renamed members the app
// calls, building a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    /** The builder's public parameters, under the names the app sets them by. */
    public static class AlertParams {
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Negative button text and its listener. */
        public CharSequence k;
        public DialogInterface.OnClickListener l;

        AlertParams(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final AlertParams a;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private View view;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            a = new AlertParams(context);
        }

        /** setMessage */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener) */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveText = a.a.getText(android.R.string.ok);
            positiveListener = listener;
            return this;
        }

        /** setView */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create(): a framework dialog with every parameter set. */
        public android.app.AlertDialog a() {
            return new android.app.AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(message)
                    .setView(view)
                    .setPositiveButton(positiveText, positiveListener)
                    .setNegativeButton(a.k, a.l)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
    }
}
