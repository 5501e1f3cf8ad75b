/*
 * Shows alert dialogs on the given Activity and reports user choices through UIResult. Every
 * dialog is built and shown inside a try block, so a failure to show it never throws to the
 * caller.
 */
package ch.rsw.behelf.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.rsw.behelf.R;

import java.util.ArrayList;

public class UIUtils {

    /**
     * The Activity serves as the dialog parent and is also used to look up system services and the
     * focused view.
     */
    final Activity context;
    public UIUtils(Activity context){
        this.context = context;
    }

    /**
     * Single callback: obj is the picked element in choiceDialog and null everywhere else.
     */
    public interface UIResult {
        void onSuccess(Object obj);
    }

    public void showMessage(String msg) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.txt_info_title))
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }catch (Exception e){
            // NOP
        }
    }

    /**
     * If the dialog cannot be shown, the callback runs at once, so a caller waiting for OK still
     * continues.
     */
    public void showMessage(String msg, final UIResult result) {
        try {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.txt_info_title))
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.onSuccess(null);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
        }catch (Exception e){
            if(result != null){
                result.onSuccess(null);
            }
        }
    }

    /**
     * OK runs the callback, while Cancel only dismisses the dialog without calling it. If the
     * dialog cannot be shown, the callback runs just as if OK had been pressed.
     */
    public void confirmMessage(String msg, final UIResult result) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.txt_confirm_title))
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.onSuccess(null);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }catch (Exception e){
            if(result != null){
                result.onSuccess(null);
            }
        }
    }

    /**
     * Same as showMessage, except that the caller supplies the title instead of the info title
     * resource.
     */
    public void largeInfoDialog(String title, final String text) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }catch (Exception e){
            // NOP
        }
    }

    /**
     * When nothing has focus, a fresh View stands in so that getWindowToken has a view to be
     * called on.
     */
    public void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = context.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each entry is labelled with toString, so a list of StoredBehelf shows title and group, and a
     * list of Tag shows the tag name. A null list or element throws inside the try, and then no
     * dialog appears.
     */
    public <T> void choiceDialog(String title, final ArrayList<T> list, final UIResult resultEvent) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            CharSequence[] items = new CharSequence[list.size()];
            int c = 0;
            for (T l : list) {
                items[c++] = l.toString();
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes items, which mirrors list order.
                    Object retVal = list.get(which);
                    if (resultEvent != null) resultEvent.onSuccess(retVal);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (Exception e){
            // NOP
        }
    }
}
