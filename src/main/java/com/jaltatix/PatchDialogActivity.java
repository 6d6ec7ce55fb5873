/*
 * Shows an error dialog with the intent's "ErrorContent" text two seconds after the window gains
 * focus. Restart relaunches MainView and then calls AndroidUtil.exit(); Exit only calls exit. Any
 * dismissal of the dialog also calls exit.
 */
package com.jaltatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.jaltatix.util.AndroidUtil;

public class PatchDialogActivity extends Activity
{
    String strError ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // May be null if the launching intent carried no such extra.
        strError=getIntent().getStringExtra("ErrorContent");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            // The 2000 ms delay runs on a Handler bound to the main thread's looper, so the dialog
            // is built on the UI thread.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    showErrorDialog();
                }
            }, 2000);
        }
    }

    public void showErrorDialog()
    {
        // The message uses strError+"", so a null error shows as the text null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //设置对话框的标题
        builder.setTitle(getString(R.string.app_name));

        //设置对话框显示的内容
        builder.setMessage(strError+"");

        //设置对话框的图标
        builder.setIcon(R.drawable.exclamation);

        //给对话框设置按钮
        builder.setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Starts MainView before exiting, so the app comes back up after this process
                // ends.
                AndroidUtil.startMainActivity(getApplication(), MainView.class);
                AndroidUtil.exit();
            }
        });


        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AndroidUtil.exit();
            }
        });

        AlertDialog dialog = builder.create();

        AndroidUtil.setAlertDialogWindow(dialog);

        // Skipping show() while the activity is finishing avoids attaching a window to an activity
        // being torn down.
        if(!isFinishing()) dialog.show();

        // Runs after show(), when the dialog's buttons have been created.
        AndroidUtil.setAlertDialogButton(dialog);

        // Buttons dismiss the dialog too, so after a click exit can be reached from both the click
        // handler and this listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               AndroidUtil.exit();
            }
        });
    }

}
