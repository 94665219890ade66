/*
 * Shows a non-cancelable privacy consent dialog on the UI thread and reports the user's choice
 * through PrivacyCallback. The message text gets clickable spans on two bracketed keywords that
 * open their documents in an external viewer. Each button dismisses the dialog first, then calls
 * the matching callback. applyDialogWindow sizes the dialog window and is package-visible for use
 * by other dialogs.
 */
package game.taptap.com.barboom.nextg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

public final class PrivacyDialogHelper {

    /**
     * Targets opened by the two keyword spans in the message text.
     */
    private static final String URL_SERVICE_AGREEMENT = "http://policy.example/agreement.html";
    private static final String URL_PRIVACY_POLICY = "http://policy.example/privacy.html";

    public interface PrivacyCallback {
        void onAgree();

        void onDecline();
    }

    private PrivacyDialogHelper() {
    }

    public static void show(Activity activity, PrivacyCallback callback) {
        // Checked here and again inside the posted task, because the activity can start finishing
        // before the task runs.
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showOnUiThread(activity, callback));
    }

    private static void showOnUiThread(Activity activity, PrivacyCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View root = inflater.inflate(R.layout.private_dialog, null, false);

        TextView title = root.findViewById(R.id.tv_sava_dialog_title);
        TextView message = root.findViewById(R.id.tv_sava_dialog_message);
        TextView cancel = root.findViewById(R.id.tv_sava_dialog_cancel);
        TextView confirm = root.findViewById(R.id.tv_sava_dialog_confirg);

        title.setVisibility(View.VISIBLE);
        title.setText(R.string.privacy_startup_title);
        message.setText(buildPrivacySpannable(activity, activity.getString(R.string.privacy)));
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setHighlightColor(Color.TRANSPARENT);
        cancel.setText(R.string.privacy_btn_disagree);
        confirm.setText(R.string.privacy_btn_agree);

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(root);
        // Back press and outside touches are disabled, so only the two buttons can close the
        // dialog and a choice is always reported.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        applyDialogWindow(dialog, activity);

        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onDecline();
        });
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onAgree();
        });

        dialog.show();
    }

    private static CharSequence buildPrivacySpannable(Activity activity, String content) {
        SpannableString spannable = new SpannableString(content);
        applyLinkSpan(activity, spannable, "《服务协议》", URL_SERVICE_AGREEMENT);
        applyLinkSpan(activity, spannable, "《隐私政策》", URL_PRIVACY_POLICY);
        return spannable;
    }

    /**
     * Marks only the first occurrence of the keyword; if the text lacks it, no link is added and
     * the text stays plain.
     */
    private static void applyLinkSpan(Activity activity, SpannableString spannable, String keyword, String url) {
        int start = spannable.toString().indexOf(keyword);
        if (start < 0) {
            return;
        }
        int end = start + keyword.length();
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openBrowser(activity, url);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Fixed link colour without underline; the transparent highlight set on the
                // TextView hides the press flash.
                ds.setColor(0xFF2F80ED);
                ds.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void openBrowser(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "无法打开链接：" + url, Toast.LENGTH_LONG).show();
        }
    }

    static void applyDialogWindow(Dialog dialog, Activity activity) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the layout's own background define the dialog's
        // shape.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The width is 86% of the screen width, truncated. Example: 1080 px × 0.86 = 928.8, giving
        // 928 px. The height follows the content.
        lp.width = (int) (metrics.widthPixels * 0.86f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
}
