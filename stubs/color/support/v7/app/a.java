// Stand-in for the maker's support-library alert dialog (a, with its builder a_2): hands on to
// androidx.appcompat's AlertDialog.
package color.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class a extends AlertDialog {
    protected a(Context context, int theme) {
        super(context, theme);
    }

    /** getButton */
    public Button a(int which) {
        return getButton(which);
    }

    /** setButton */
    public void a(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(which, text, listener);
    }

    public static class a_2 {
        private final Context context;
        private final int theme;
        private CharSequence message;
        private int titleId;
        private boolean cancelable = true;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;

        public a_2(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        /** setMessage */
        public a_2 c(CharSequence message) {
            this.message = message;
            return this;
        }

        /** setTitle */
        public a_2 a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** setCancelable */
        public a_2 a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** setPositiveButton */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        /** create */
        public a c() {
            a dialog = new a(context, theme);
            dialog.setTitle(titleId);
            dialog.setMessage(message);
            dialog.setCancelable(cancelable);
            dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            return dialog;
        }
    }
}
