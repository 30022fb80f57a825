/*
 * Static helpers for showing dialogs and toasts and for moving work between threads. runDelayed
 * queues a task on a single-thread executor that waits three seconds and then posts it through a
 * Handler, wrapped so that exceptions are logged rather than thrown. The Handler is built when the
 * class is first loaded and takes that thread's Looper. The class therefore has to be loaded on a
 * Looper thread, normally the main one, for runOnMainThread to reach the UI.
 */
package it.pelnovex.common.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwords.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UiHelper
{
    private static ExecutorService delayedExecutor;
    private static ExecutorService backgroundExecutor;
    private static Handler mainHandler;
    
    /**
     * Catches any Exception from the task and passes it to LogFacade.error; Errors still
     * propagate.
     */
    static final class SafeRunnable implements Runnable
    {
        Runnable task;
        
        public SafeRunnable(final Runnable task) {
            super();
            this.task = task;
        }
        
        @Override
        public final void run() {
            try {
                this.task.run();
            }
            catch (Exception ex) {
                LogFacade.error(ex.getMessage(), ex);
            }
        }
    }
    
    public static void showMessage(final Context context, final String message) {
        // No title and no icon: an icon id of 0 means none in showDialog.
        showDialog(context, null, message, context.getString(R.string.action_ok), 0);
    }
    
    public static void showConfirmDialog(final Context context, final String message, final ButtonCallback buttonCallback) {
        final String okLabel = context.getString(R.string.action_ok);
        final String cancelLabel = context.getString(R.string.action_cancel);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        final DialogClickListener onClickListener = new DialogClickListener(buttonCallback);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, onClickListener);
        // Both buttons share one listener, so the callback tells them apart by the index,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Cancelling by back press or outside touch calls no
        // callback.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, onClickListener);
        dialog.setCancelable(true);
        dialog.show();
    }
    
    public static void showCustomToast(final Context context, final String title, final String message, final String secondMessage) {
        // Inflated without a parent, since the toast hosts the view itself.
        final View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        final TextView titleView = (TextView) view.findViewById(R.id.custom_toast_title);
        final TextView messageView = (TextView) view.findViewById(R.id.custom_toast_message1);
        final TextView secondMessageView = (TextView) view.findViewById(R.id.custom_toast_message2);
        final ImageView secondImageView = (ImageView) view.findViewById(R.id.custom_toast_image2);
        titleView.setText(title);
        messageView.setText(message);
        // secondMessage must not be null. An empty one hides both its text and its image.
        if (secondMessage.length() == 0) {
            secondMessageView.setVisibility(View.GONE);
            secondImageView.setVisibility(View.GONE);
        } else {
            secondMessageView.setText(secondMessage);
        }
        final Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    
    public static void showDialog(final Context context, final String title, final String message, final String buttonText, final int iconId) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // A null title leaves the dialog without one.
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        });
        if (iconId != 0) {
            dialog.setIcon(iconId);
        }
        dialog.setCancelable(true);
        dialog.show();
    }
    
    public static void runDelayed(final Runnable runnable) {
        // The executor has one thread, so calls run one after another: two calls made together
        // reach the main thread about 3 and 6 seconds later.
        UiHelper.delayedExecutor.submit(new DelayedRunnable(runnable));
    }
    
    public static void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    public static void runOnMainThread(final Runnable runnable) {
        // Tasks run on the Handler's thread in the order they were posted.
        UiHelper.mainHandler.post(new SafeRunnable(runnable));
    }
    
    static {
        UiHelper.delayedExecutor = Executors.newSingleThreadExecutor();
        UiHelper.backgroundExecutor = Executors.newSingleThreadExecutor();
        UiHelper.mainHandler = new Handler();
    }
    
    public interface ButtonCallback
    {
        /**
         * Receives the clicked button's index; DialogClickListener ignores the returned boolean.
         */
        boolean onResult(Object result);
    }
}
