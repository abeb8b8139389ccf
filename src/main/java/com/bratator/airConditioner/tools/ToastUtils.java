/*
 * Shows short toasts through one shared Toast: the first call creates it with that Context, and
 * later calls reuse it with new text, so rapid calls don't stack toasts.
 */
package com.bratator.airConditioner.tools;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;

    //解决连续点击出现多个toast的问题
    public static void showToast(Context ctx, String s) {
        if (toast == null) {
            toast = Toast.makeText(ctx, s, Toast.LENGTH_SHORT);
        } else {
            toast.setText(s);
        }
        toast.show();
    }

}
