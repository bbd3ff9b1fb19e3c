/*
 * Shows a terms-of-use prompt: an alert dialog whose custom view holds a web page, a progress view
 * and an accept button. onCreateDialog builds the view, starts loading the page, and once loading
 * finishes swaps the progress view for the page and button. Pressing the button records
 * acceptance, calls onAccepted and dismisses. onDismiss then calls onCanceled only when acceptance
 * was not recorded, so a dismissal after accepting does not also report a cancel.
 */
package com.prinoto.specular;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class TermsDialogFragment extends DialogFragment {

    /**
     * Receives the outcome of the dialog; a listener that is still null at that moment means
     * neither callback is made.
     */
    public interface Listener{
        public void onAccepted();
        public void onCanceled();
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private WebView mWebView;
    private View mProgressView;
    private Button mProceedButton;

    /**
     * Set only by the accept button; onDismiss reads it to tell an acceptance apart from any other
     * dismissal.
     */
    private boolean mAccepted = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.signup_terms_dialog_title)
                .setMessage(R.string.signup_accept_terms_required);


        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_terms_dialog, null, false);
        onViewCreated(rootView, null);
        dialogBuilder.setView(rootView);

        mWebView = (WebView) rootView.findViewById(R.id.terms_dialog_webview);
        mProgressView = rootView.findViewById(R.id.terms_dialog_progress_view);
        mProceedButton = (Button) rootView.findViewById(R.id.terms_dialog_accept_button);

        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before dismiss(), because dismissing runs onDismiss, which checks
                // this flag.
                mAccepted = true;
                if (mListener != null)
                    mListener.onAccepted();
                dismiss();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Loading has ended, so the progress view gives way to the terms page and the
                // accept button.
                mProgressView.setVisibility(View.GONE);
                mProceedButton.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        mWebView.loadUrl("https://www.vendor.example/legal/in-app/");

        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mAccepted && mListener != null) {
            mListener.onCanceled();
        }
    }
}
