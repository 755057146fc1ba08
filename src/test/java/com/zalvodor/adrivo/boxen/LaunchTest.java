/*
 * Uses the shared BoxenStart.launch and expects the splash still visible after the WebView exists.
 * It also expects JavaScript on, the user agent extended, and the URL resource as the first load.
 */
package com.zalvodor.adrivo.boxen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher intent opens Boxen behind its splash, and its WebView loads URL. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherIntentOpensTheSiteBehindTheSplash() throws Exception
	{
		Boxen boxen = BoxenStart.launch(RuntimeEnvironment.getApplication()).get();
		assertEquals(View.VISIBLE, boxen.findViewById(R.id.splashScreen).getVisibility());
		WebView webView = BoxenStart.webView(boxen);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The leading space means the suffix is expected as its own token after the default agent,
		// not joined onto it.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + boxen.getString(R.string.user_agent_suffix)));
		assertEquals(boxen.getString(R.string.URL), shadowOf(webView).getLastLoadedUrl());
	}
}
