/*
 * Receives the answer of CustomDialog.createDialog, which only calls it with true on confirm.
 */
package com.bratator.airConditioner.tools;

public interface DialogInter {
    void callback(boolean isOk);
}
