// Links that would open a new window (target="_blank", window.open) go to the viewer instead
// (dpsNative.openInNewWindow, DpsWebViewJavascriptInterface), which shows them in the app or
// hands them to another app.
(function () {
    if (window.dpsNewWindows || !window.dpsNative) {
        return;
    }
    window.dpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            window.dpsNative.openInNewWindow(new URL(url, document.baseURI).href);
        }
        return null;
    };

    document.addEventListener("click", function (event) {
        for (var node = event.target; node; node = node.parentNode) {
            if (node.tagName === "A" && node.href && node.target === "_blank") {
                event.preventDefault();
                window.dpsNative.openInNewWindow(node.href);
                return;
            }
        }
    }, false);
})();
