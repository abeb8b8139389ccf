/*
 * Builds and immediately shows AlertDialogs for the given Context: confirm/cancel, confirm-only,
 * custom-view and item-list dialogs. Each call creates a fresh builder in the shared builder
 * field, and results come back only through the callback interfaces passed in.
 */
package com.bratator.airConditioner.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bratator.airConditioner.R;

/**
 * 用于创建Dialog
 *
 */
public class CustomDialog {

    /**
     * Replaced by every create method, so it only ever holds the builder of the last dialog shown.
     */
    private AlertDialog.Builder builder;
    private Context context;
    Dialog loadingDialog;

    public CustomDialog(Context context) {
        this.context = context;
    }
    //确定&取消对话框
    public void createDialog(String title, String message, DialogInter dialogInter) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The only callback path here, always with true; tapping cancel or dismissing the
                // dialog calls nothing.
                dialogInter.callback(true);
            }
        });
        // A null listener just closes the dialog without telling the caller.
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }
    //直接确定对话框
    public void createHint(String title, String message) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.yes), null);
        builder.create().show();
    }

    //自定UI&取消对话框
    public void createCustomUI(String title, String message, final View view, final DialogCustomInter dialogCustomInter) {
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands back the same view that was set as the dialog's content, so the caller can
                // read what the user entered in it.
                dialogCustomInter.callback(view);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.setView(view);
        builder.create().show();
    }

    //选项选择对话框
    public void createItems(String title,String message,String[] items,final DialogItemInter dialogItemInter){
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Tapping an item closes the dialog and reports its index; cancel reports nothing.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogItemInter.callback(which);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel),null);
        builder.create().show();
    }




}
