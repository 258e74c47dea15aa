// Stand-in for the maker's theme helper: dialogs get the platform's alert dialog theme.
package com.oplus.theme;

public class OplusThemeStyle {
    public int getDialogThemeStyle(int style) {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }
}
