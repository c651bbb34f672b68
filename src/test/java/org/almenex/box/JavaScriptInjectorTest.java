package org.almenex.box;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Runs each helper on a real WebView and checks the script it handed over. Robolectric does not
 * run the page's JavaScript, so each script is parsed with Rhino: a line comment without its \n,
 * or a quote or line break in the CSS string, would break the whole script on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInjectorTest {

    @Test
    public void disablePullToRefreshHandsOverItsScript() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JavaScriptInjector.disablePullToRefresh(webView);
        assertParsedScriptHolds(webView, "document.body.style.overscrollBehavior = 'none';");
    }

    @Test
    public void hideVideoPlayerMenusHandsOverItsScript() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JavaScriptInjector.hideVideoPlayerMenus(webView);
        assertParsedScriptHolds(webView, "document.head.appendChild(style);");
    }

    @Test
    public void optimizeFullscreenExperienceHandsOverItsScript() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JavaScriptInjector.optimizeFullscreenExperience(webView);
        assertParsedScriptHolds(webView, "observer.observe(document.body, {");
    }

    /**
     * Checks that the last script holds the statement, and compiles it, which throws if it does
     * not parse.
     */
    private static void assertParsedScriptHolds(WebView webView, String statement) {
        String js = Shadows.shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains(statement));
        Context context = Context.enter();
        try {
            context.compileString(js, "injected.js", 1, null);
        } finally {
            Context.exit();
        }
    }
}
