/*
 * Tests the JavaScriptInjector helpers by giving each one a Robolectric WebView and reading back
 * the last script the shadow recorded. Three tests only check that the script holds a known
 * statement and compiles. One test runs the pull-to-refresh script against a stub page and fires
 * touch events at it. Every Rhino use pairs Context.enter with Context.exit in a finally block, so
 * an assertion failure cannot leave a context open on the test thread.
 */
package org.almenex.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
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

    /**
     * Runs the script in Rhino on a page at the top that records its listeners, then sends them a
     * touchstart and a touchmove. A cancelled touchstart would stop the tap's click.
     */
    @Test
    public void disablePullToRefreshCancelsTouchmoveButNotTouchstart() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JavaScriptInjector.disablePullToRefresh(webView);
        String js = Shadows.shadowOf(webView).getLastEvaluatedJavascript();
        Context context = Context.enter();
        try {
            Scriptable scope = context.initStandardObjects();
            // The stub page stores each registered listener under its event type in on, so the
            // touch script can call it later, and its scrollY of 0 puts the page at the top.
            context.evaluateString(scope, "var on = {}, cancelled = '';"
                    + "var console = { log: function() {}, error: function() {} };"
                    + "var window = { scrollY: 0 };"
                    + "var document = { body: { style: {} }, documentElement: { style: {} },"
                    + "    addEventListener: function(type, listener) { on[type] = listener; } };",
                    "page.js", 1, null);
            // The script runs in the same scope as the stub, so its document, window and console
            // names resolve to the stub objects.
            context.evaluateString(scope, js, "injected.js", 1, null);
            // Each preventDefault adds its event type to cancelled, so the result names exactly
            // the cancelled events: "touchmove" alone means touchstart went through. A type with
            // no registered listener makes on[type] undefined, and the call throws.
            Object result = context.evaluateString(scope, "['touchstart', 'touchmove'].forEach("
                    + "function(type) { on[type]({ type: type, touches: [{}],"
                    + "    preventDefault: function() { cancelled += type; } }); });"
                    + "cancelled;", "touch.js", 1, null);
            assertEquals("touchmove", Context.toString(result));
        } finally {
            Context.exit();
        }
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
        // The script itself is the failure message, so a missing statement shows what was actually
        // handed over.
        assertTrue(js, js.contains(statement));
        Context context = Context.enter();
        try {
            // compileString only parses and never runs the script, so the document it refers to
            // needs no stub here.
            context.compileString(js, "injected.js", 1, null);
        } finally {
            Context.exit();
        }
    }
}
