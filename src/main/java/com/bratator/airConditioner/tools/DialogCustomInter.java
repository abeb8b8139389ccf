/*
 * Receives the custom view when the confirm button of CustomDialog.createCustomUI is tapped.
 */
package com.bratator.airConditioner.tools;

import android.view.View;

public interface DialogCustomInter {
    void callback(View v);
}
