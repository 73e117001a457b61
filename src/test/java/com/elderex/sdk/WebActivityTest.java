package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void showsThePageWithAProgressBarThatFillsAndAToastOnError() {
        // WebActivity reads the page from the "webpage" extra; the test checks that this exact URL
        // is loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("webpage", "https://example.org/offer");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent);
        // The theme AndroidManifest.xml gives WebActivity; Robolectric does not apply manifest themes.
        controller.get().setTheme(android.R.style.Theme_Light);
        WebActivity activity = controller.setup().get();
        // The activity's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/offer", shadowOf(web).getLastLoadedUrl());
        // The bar is the window's built-in horizontal progress bar, found by its platform id.
        ProgressBar bar = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        // Progress 50 of 100 must fill half of the bar, whatever its maximum.
        assertEquals(bar.getMax() / 2, bar.getProgress());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/offer");
        assertEquals("Cannot open page! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }
}
