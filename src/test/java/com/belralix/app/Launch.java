package com.belralix.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part, starting BelralixActivity under Robolectric
 * as Android does, and prints the page the main view loaded and the toast shown.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		BelralixActivity activity = Robolectric
				.buildActivity(BelralixActivity.class).setup().get();
		WebView main = (WebView) activity.findViewById(R.id.webview);
		System.out.println("page: " + shadowOf(main).getLastLoadedUrl());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
