package com.valnelin.sms.activity.support;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.utils.PlatformCompat;

public final class FaqActivity extends ThemedBaseActivity
{
	/* override */ protected final void initBeforeCreate( )
	{
		super.initBeforeCreate();
	}
	/* override */ protected final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_faq);
		setContentView(R.layout.activity_smartsms_faq);
		WebView web = (WebView) findViewById(R.id.web);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to a browser.
		web.setWebViewClient(new WebViewClient( )
		{
			/* override */ public final void onPageFinished( WebView view, String url )
			{
			}
		});
		// The remote FAQ page is loaded only with a network connection (isInMultiWindow checks
		// that); otherwise the bundled not-connected HTML is shown.
		if( PlatformCompat.getInstance().isInMultiWindow(this) ) {
			//noinspection HttpUrlsUsage
			web.loadUrl(settings.getStringPreferenceWithDefault("faqAddress", "http://www.app-support.example/faq.html"));
		} else {
			web.loadDataWithBaseURL(null, getString(R.string.not_connected), "text/html", "utf-8", null);
		}
	}
}
