/*
 * Shows at most one exit-confirmation dialog at a time and ends the app when the user confirms.
 * show rejects a finishing Activity or an already visible dialog, then builds the dialog on the UI
 * thread. A static weak reference tracks the visible dialog, and the dismiss listener clears it.
 */
package game.taptap.com.barboom.nextg;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** 退出确认生命周期托管 */
public final class ExitConfirmHelper {

    /**
     * Held weakly so a dialog tied to a destroyed Activity is not kept reachable from this static
     * field; it is null when no dialog is tracked.
     */
    private static WeakReference<Dialog> showingRef;

    private ExitConfirmHelper() {
    }

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A dialog that was collected or is no longer showing counts as none, so a new one may be
        // shown.
        Dialog showing = showingRef != null ? showingRef.get() : null;
        if (showing != null && showing.isShowing()) {
            return;
        }
        activity.runOnUiThread(() -> showOnUiThread(activity));
    }

    private static void showOnUiThread(Activity activity) {
        // Checked again because the Activity may start finishing between posting the task and
        // running it.
        if (activity.isFinishing()) {
            return;
        }
        View root = activity.getLayoutInflater().inflate(R.layout.private_dialog, null, false);
        TextView tvTitle = root.findViewById(R.id.tv_sava_dialog_title);
        TextView tvMessage = root.findViewById(R.id.tv_sava_dialog_message);
        TextView btnCancel = root.findViewById(R.id.tv_sava_dialog_cancel);
        TextView btnConfirm = root.findViewById(R.id.tv_sava_dialog_confirg);

        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.exit_confirm_title);
        tvMessage.setText(R.string.exit_confirm_message);
        btnCancel.setText(R.string.exit_confirm_cancel);
        btnConfirm.setText(R.string.exit_confirm_exit);

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        PrivacyDialogHelper.applyDialogWindow(dialog, activity);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            exitApp(activity);
        });
        dialog.setOnDismissListener(
                d -> {
                    // Cleared only while the reference still points at this dialog, so dismissing
                    // an older dialog cannot erase the record of a newer one.
                    if (showingRef != null && showingRef.get() == d) {
                        showingRef = null;
                    }
                });

        // Recorded before show() so that a later call to show sees this dialog through the guard.
        showingRef = new WeakReference<>(dialog);
        dialog.show();
    }

    private static void exitApp(Activity activity) {
        // finishAffinity closes the Activities in this task; System.exit then ends the whole
        // process.
        activity.finishAffinity();
        System.exit(0);
    }
}
