// Reports the page's touch events to the viewer (dpsNative.jsEvent, DpsWebViewJavascriptInterface),
// which decides whether the page or the viewer takes the gesture. "consumed" is true when the page
// prevented the default or an element under the finger can still scroll that way.
(function () {
    if (window.dpsEventBridge || !window.dpsNative) {
        return;
    }
    var bridge = window.dpsEventBridge = {
        // adobedps_walk_dom_elements.js replaces this with a walk over the touched element's ancestors.
        canElementScroll: function (element, deltaX, deltaY) {
            return false;
        }
    };
    var lastX = 0;
    var lastY = 0;

    function report(type, event) {
        var touch = event.changedTouches && event.changedTouches[0];
        var deltaX = 0;
        var deltaY = 0;
        if (touch) {
            if (type === "touchmove") {
                deltaX = Math.round(lastX - touch.screenX);
                deltaY = Math.round(lastY - touch.screenY);
            }
            lastX = touch.screenX;
            lastY = touch.screenY;
        }
        var consumed = event.defaultPrevented
            || (type === "touchmove" && bridge.canElementScroll(event.target, deltaX, deltaY));
        window.dpsNative.jsEvent(type, Math.round(window.scrollX), Math.round(window.scrollY), deltaX, deltaY, consumed);
    }

    ["touchstart", "touchmove", "touchend", "touchcancel"].forEach(function (type) {
        window.addEventListener(type, function (event) { report(type, event); }, false);
    });
})();
