/*
 * Injects JavaScript into an Android WebView to shape how a page behaves as a full-screen video
 * view: it stops pull-to-refresh and page scrolling, hides player and context menus, and
 * suppresses context menus, selection, drag and long presses on videos. Each public method builds
 * one script, an immediately invoked function wrapped in try/catch, and passes it to
 * evaluateJavascript with no result callback. Script errors are therefore only logged to the page
 * console and never reach Java. The methods share no Java state; everything they set up lives in
 * the current document as inline styles, style elements, listeners, a timer and an observer. Each
 * script acts on the document as it stands when it runs, so document.body and document.head must
 * already exist; otherwise the script's catch logs the failure and the remaining steps are
 * skipped.
 */
package org.almenex.box;

import android.webkit.WebView;

/**
 * Has no fields or instances, so the static methods can be called in any combination. What they
 * install is lost when the WebView loads a new document, so a new page gets none of it until they
 * run again.
 */
public class JavaScriptInjector {

    /**
     * Stops overscroll and touch scrolling on the page. The touch listeners are registered with
     * passive false because a passive listener cannot cancel the event. They cancel only touchmove,
     * and only while the page is scrolled to the top, since a cancelled touchstart stops the click.
     */
    public static void disablePullToRefresh(WebView webView) {
        // The leading javascript: parses as a statement label, so the rest runs as a plain
        // expression. Java concatenation puts the whole script on one line, which is why every
        // embedded // comment ends in \n: without it, the comment would swallow everything after
        // it. touchAction manipulation keeps panning and pinch zoom but drops double-tap zoom; the
        // overflow hidden set further down is what blocks scrolling outright.
        String js = "javascript:(function() {" +
                "    try {" +
                "        console.log('禁用下拉刷新功能...');" +
                "        " +
                "        // 禁用触摸滚动和下拉刷新\n" +
                "        document.body.style.overscrollBehavior = 'none';" +
                "        document.body.style.touchAction = 'manipulation';" +
                "        document.documentElement.style.overscrollBehavior = 'none';" +
                "        document.documentElement.style.touchAction = 'manipulation';" +
                "        " +
                "        // 阻止默认的触摸事件\n" +
                "        var preventPullToRefresh = function(e) {" +
                "            try {" +
                "                if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) {" +
                "                    e.preventDefault();" +
                "                }" +
                "            } catch(err) {" +
                "                console.log('preventPullToRefresh error:', err);" +
                "            }" +
                "        };" +
                "        " +
                "        try {" +
                "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false });" +
                "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false });" +
                "        } catch(err) {" +
                "            console.log('addEventListener error:', err);" +
                "        }" +
                "        " +
                "        // 禁用页面滚动（全屏视频模式）\n" +
                "        document.body.style.overflow = 'hidden';" +
                "        document.documentElement.style.overflow = 'hidden';" +
                "        " +
                "        console.log('下拉刷新功能已禁用');" +
                "    } catch(e) {" +
                "        console.error('禁用下拉刷新失败: ', e);" +
                "    }" +
                "})()";

        // evaluateJavascript must be called on the UI thread and runs the script in the page
        // currently loaded; the null callback discards the result. Each call creates a new handler
        // function, so repeated calls add another touchstart and touchmove pair rather than
        // replacing the earlier one.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Hides player menus in two layers: a style element whose !important rules apply to matching
     * elements whenever they appear, and a 100 ms timer that sets inline display, visibility,
     * opacity and pointer-events on matches. The attribute selectors match substrings of the class
     * attribute, so an element with class player-setting-menu is hidden by the setting-and-menu
     * rule, matches the timer's menu-and-player selector, and gets user-select none through the
     * player rule.
     */
    public static void hideVideoPlayerMenus(WebView webView) {
        String js = "javascript:(function() {" +
                "    try {" +
                "        console.log('隐藏视频播放器菜单...');" +
                "        " +
                "        // 添加CSS样式隐藏各种播放器菜单\n" +
                "        var style = document.createElement('style');" +
                "        style.innerHTML = '" +
                "            /* 隐藏DPlayer菜单 */" +
                "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }" +
                "            /* 隐藏Video.js菜单 */" +
                "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; }" +
                "            /* 隐藏Plyr菜单 */" +
                "            .plyr__menu, .plyr__menu__container { display: none !important; }" +
                "            /* 隐藏通用上下文菜单 */" +
                "            .context-menu, .contextmenu, .right-click-menu { display: none !important; }" +
                "            [class*=\"context\"][class*=\"menu\"] { display: none !important; }" +
                "            [class*=\"right-click\"] { display: none !important; }" +
                "            /* 隐藏播放器设置菜单 */" +
                "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; }" +
                "            /* 禁用用户选择 */" +
                "            video, .dplayer, .video-js, [class*=\"player\"] {" +
                "                -webkit-user-select: none !important;" +
                "                -moz-user-select: none !important;" +
                "                -ms-user-select: none !important;" +
                "                user-select: none !important;" +
                "                -webkit-touch-callout: none !important;" +
                "            }" +
                "        ';" +
                "        document.head.appendChild(style);" +
                "        " +
                "        // 定期检查并隐藏菜单\n" +
                "        setInterval(function() {" +
                "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]');" +
                "            menus.forEach(function(menu) {" +
                "                menu.style.display = 'none';" +
                "                menu.style.visibility = 'hidden';" +
                "                menu.style.opacity = '0';" +
                "                menu.style.pointerEvents = 'none';" +
                "            });" +
                "        }, 100);" +
                "        " +
                "        console.log('视频播放器菜单隐藏完成');" +
                "    } catch(e) {" +
                "        console.error('隐藏视频播放器菜单失败: ', e);" +
                "    }" +
                "})()";

        // Each call appends another style element and starts another timer, and neither is ever
        // removed, so the timer keeps querying the whole document every 100 ms until the page is
        // replaced. If document.head is missing, appendChild throws before setInterval is reached
        // and only the error is logged.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Besides the per-video handlers, this installs two capture-phase listeners on document. The
     * contextmenu listener cancels and stops every context menu on the page, not only those over
     * videos. The touchstart listener acts when the target is a video or sits inside a video,
     * .dplayer, .video-js or an element whose class contains player. It notes the time and adds a
     * one-time touchend listener that cancels the touchend if more than 500 ms have passed: a 700
     * ms hold is cancelled, while a 200 ms tap goes through. Touches elsewhere add no touchend
     * listener.
     */
    public static void optimizeFullscreenExperience(WebView webView) {
        // Videos already present lose the playsinline attributes, which inline playback needs only
        // to be present, and get controls and handlers against the context menu, selection and
        // drag. A MutationObserver on document.body finds videos added later, including ones nested
        // inside added elements, but those get only the three handlers. If document.body is null,
        // observe throws and the completion log is skipped.
        String js = "javascript:(function() {" +
                "    try {" +
                "        console.log('优化全屏体验...');" +
                "        " +
                "        // 确保视频可以进入全屏\n" +
                "        var videos = document.querySelectorAll('video');" +
                "        videos.forEach(function(video) {" +
                "            video.removeAttribute('webkit-playsinline');" +
                "            video.removeAttribute('playsinline');" +
                "            video.controls = true;" +
                "            " +
                "            // 禁用视频右键菜单和长按菜单\n" +
                "            video.oncontextmenu = function(e) {" +
                "                e.preventDefault();" +
                "                return false;" +
                "            };" +
                "            " +
                "            // 禁用选择文本\n" +
                "            video.onselectstart = function(e) {" +
                "                e.preventDefault();" +
                "                return false;" +
                "            };" +
                "            " +
                "            // 禁用拖拽\n" +
                "            video.ondragstart = function(e) {" +
                "                e.preventDefault();" +
                "                return false;" +
                "            };" +
                "        });" +
                "        " +
                "        // 全局禁用上下文菜单（针对视频区域）\n" +
                "        document.addEventListener('contextmenu', function(e) {" +
                "            // 禁用所有上下文菜单\n" +
                "            e.preventDefault();" +
                "            e.stopPropagation();" +
                "            return false;" +
                "        }, true);" +
                "        " +
                "        // 禁用触摸事件（防止长按菜单）\n" +
                "        document.addEventListener('touchstart', function(e) {" +
                "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
                "                e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
                "                e.target.closest('[class*=\"player\"]')) {" +
                "                // 允许单击，但阻止长按\n" +
                "                var touchStartTime = Date.now();" +
                "                var touchHandler = function(te) {" +
                "                    var touchDuration = Date.now() - touchStartTime;" +
                "                    if (touchDuration > 500) { // 长按超过500ms\n" +
                "                        te.preventDefault();" +
                "                        te.stopPropagation();" +
                "                        return false;" +
                "                    }" +
                "                };" +
                "                document.addEventListener('touchend', touchHandler, { once: true });" +
                "            }" +
                "        }, true);" +
                "        " +
                "        // 监听新添加的视频元素\n" +
                "        var observer = new MutationObserver(function(mutations) {" +
                "            mutations.forEach(function(mutation) {" +
                "                if (mutation.type === 'childList') {" +
                "                    mutation.addedNodes.forEach(function(node) {" +
                "                        if (node.nodeType === 1) {" +
                "                            if (node.tagName === 'VIDEO') {" +
                "                                // 为新视频元素禁用上下文菜单\n" +
                "                                node.oncontextmenu = function(e) {" +
                "                                    e.preventDefault();" +
                "                                    return false;" +
                "                                };" +
                "                                node.onselectstart = function(e) {" +
                "                                    e.preventDefault();" +
                "                                    return false;" +
                "                                };" +
                "                                node.ondragstart = function(e) {" +
                "                                    e.preventDefault();" +
                "                                    return false;" +
                "                                };" +
                "                            } else if (node.querySelector && node.querySelector('video')) {" +
                "                                // 为包含视频的新元素处理\n" +
                "                                var newVideos = node.querySelectorAll('video');" +
                "                                newVideos.forEach(function(video) {" +
                "                                    video.oncontextmenu = function(e) {" +
                "                                        e.preventDefault();" +
                "                                        return false;" +
                "                                    };" +
                "                                    video.onselectstart = function(e) {" +
                "                                        e.preventDefault();" +
                "                                        return false;" +
                "                                    };" +
                "                                    video.ondragstart = function(e) {" +
                "                                        e.preventDefault();" +
                "                                        return false;" +
                "                                    };" +
                "                                });" +
                "                            }" +
                "                        }" +
                "                    });" +
                "                }" +
                "            });" +
                "        });" +
                "        " +
                "        observer.observe(document.body, {" +
                "            childList: true," +
                "            subtree: true" +
                "        });" +
                "        " +
                "        console.log('全屏体验优化完成');" +
                "    } catch(e) {" +
                "        console.error('全屏体验优化失败: ', e);" +
                "    }" +
                "})()";

        // As with the other methods, nothing is undone. Repeated calls add more document listeners
        // and another MutationObserver on body that is never disconnected, so each added node is
        // processed once per observer.
        webView.evaluateJavascript(js, null);
    }
}
