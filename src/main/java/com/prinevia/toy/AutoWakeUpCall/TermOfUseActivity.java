/*
 * Shows the terms of use from a bundled HTML asset in a WebView and closes when the close button
 * is pressed.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

/**
 * 利用規約を表示するクラス
 * 
 */
public class TermOfUseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.term_of_use);

		WebView webView = findViewById(R.id.webview);
		// Only a default locale exactly equal to ja_JP gets the Japanese page; any other,
		// including ja without a country, gets the English one.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			// 日本語
			webView.loadUrl("file:///android_asset/term_of_use_ja.html");
		} else {
			// 英語
			webView.loadUrl("file:///android_asset/term_of_use.html");
		}

		Button button = findViewById(R.id.button_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
