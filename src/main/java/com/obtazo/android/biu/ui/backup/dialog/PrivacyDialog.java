/*
 * Shows a centered dialog that cannot be cancelled, with privacy text, two tappable phrases that
 * open the terms and privacy pages, and agree and cancel controls. Each control sets AllowPrivacy,
 * dismisses the dialog and passes the shared result object to the listener if one was set.
 * Dismissal is also forwarded to the host activity when it implements
 * DialogInterface.OnDismissListener, whichever control closed it.
 */
package com.obtazo.android.biu.ui.backup.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.android.biu.R;

public class PrivacyDialog extends DialogFragment {
    private OnPrivacyDialogListener mCallback;
    /**
     * One result object for the dialog's whole life; each click overwrites AllowPrivacy before
     * reporting it.
     */
    private PrivacyDialogResult mPrivacyDialogResult = new PrivacyDialogResult();

    public interface OnPrivacyDialogListener {
        void onPrivacyDialogClosed(PrivacyDialogResult result);
    }

    /**
     * Cancelable is false, so back presses and outside touches do nothing and only the cancel text
     * and agree button close it.
     */
    public static PrivacyDialog newInstance() {
        PrivacyDialog dialog = new PrivacyDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    public class PrivacyDialogResult {
        public boolean AllowPrivacy = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // disable title bar
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature has to be requested before any content is set, which is why it
        // comes before inflation.
        View view = inflater.inflate(R.layout.dialog_privacy, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View rootView) {
        TextView contentTextView = (TextView) rootView.findViewById(R.id.tv_1);
        TextView cancelTextView = (TextView) rootView.findViewById(R.id.tv_cancel);
        Button btAgree = (Button) rootView.findViewById(R.id.bt_agree);


        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets false explicitly, so a reused result object never carries an earlier
                // agreement.
                mPrivacyDialogResult.AllowPrivacy = false;
                getDialog().dismiss();
                if (mCallback != null) {
                    mCallback.onPrivacyDialogClosed(mPrivacyDialogResult);
                }
            }
        });

        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree is the only path that reports true to the listener.
                mPrivacyDialogResult.AllowPrivacy = true;
                getDialog().dismiss();
                if (mCallback != null) {
                    mCallback.onPrivacyDialogClosed(mPrivacyDialogResult);
                }
            }
        });

        // The text is set before setPolicyLink so the link phrases are already in the view when
        // LinkBuilder applies its links; the movement method makes those spans respond to taps.
        contentTextView.setText(R.string.privacy_content);
        setPolicyLink(contentTextView, getContext());
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setPolicyLink(TextView textView, Context context) {
        // Styles the phrase from R.string.term_replace in green without underline or bold, and
        // makes a tap open the terms page.
        Link termLink = new Link(context.getString(R.string.term_replace))
                .setTextColor(getResources().getColor(R.color.green))
                .setHighlightAlpha(.4f)
                .setUnderlined(false)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        // open url
                        openUrl("https://login.company.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=eula");
                    }
                });

        // Same styling for the phrase from R.string.privacy_replace; a tap opens the privacy page.
        Link privacyLink = new Link(context.getString(R.string.privacy_replace))
                .setTextColor(getResources().getColor(R.color.green))
                .setHighlightAlpha(.4f)
                .setUnderlined(false)
                .setBold(false)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        // open url
                        openUrl("https://login.company.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=privacy");
                    }
                });

        // Both links are applied to the same TextView in one build call.
        LinkBuilder.on(textView)
                .addLink(privacyLink)
                .addLink(termLink)
                .build();
    }

    private void openUrl(String url) {
        // Sends a view intent for the address, leaving it to whichever installed app handles web
        // links.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        getActivity().startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // center it with a transparent background
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // resize it
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sizes the window to 80% of the screen on each axis, as the permissions dialog does; this
        // runs in onStart because the dialog window exists by then.
        getDialog().getWindow().setLayout((int) (displaymetrics.widthPixels * 0.8), (int) (displaymetrics.heightPixels * 0.8));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards the dismissal to the host activity when it implements OnDismissListener, in
        // addition to the result callback.
        final FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Must be set before the user taps a control, because clicks with no listener report nothing.
     */
    public void setOnPrivacyDialogListener(OnPrivacyDialogListener callback) {
        mCallback = callback;
    }
}
