/*
 * Shows the web page at the intent's data URI inside an alert dialog, whose loading title changes
 * to the EXTRA_TITLE extra once a page finishes. Links followed inside the page are not loaded in
 * place but handed to platformRequest. Any dismissal of the dialog, including the Close button,
 * finishes the activity, and each resume reports the EXTRA_NAME extra to Stats.
 */
package com.solvarex.appyglam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.ext.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvarex.appyglam.stats.Stats;

public class WebViewActivity extends Activity
{
    public static final String EXTRA_NAME = "webview.intent.extra.NAME";
    /**
     * Reuses the standard subject extra key, so a sender can set the title through
     * Intent.EXTRA_SUBJECT.
     */
    public static final String EXTRA_TITLE = Intent.EXTRA_SUBJECT;
    
    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args)
    {
        final WebView webview = new WebView(this);

        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.webview_loading))
            .setInverseBackgroundForced(true)
            .setView(webview)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
            {
                // Left empty because an AlertDialog button already dismisses the dialog, and the
                // dismiss listener below then finishes the activity.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            })
            .create();
        
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                finish();
            }
        });

        webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                dlg.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            }
            
            // Returning true keeps the WebView from navigating on its own; the URL goes to
            // platformRequest instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                platformRequest(url);
                return true;
            }
        });

        dlg.show();
        webview.loadUrl(getIntent().getData().toString());
    }
    
    @Override
    protected void onResume()
    {
        // Reported on every resume, so each return to this screen is counted again.
        Stats.onOpenDialog(getIntent().getStringExtra(EXTRA_NAME));
        super.onResume();
    }
}
