// Lets the event bridge count a move as the page's when an element under the finger, or one of its
// ancestors, can still scroll in the move's direction.
(function () {
    var bridge = window.dpsEventBridge;
    if (!bridge) {
        return;
    }

    function canScroll(element, deltaX, deltaY) {
        var style = window.getComputedStyle(element);
        if (deltaY !== 0 && /(auto|scroll)/.test(style.overflowY) && element.scrollHeight > element.clientHeight) {
            return deltaY > 0 ? element.scrollTop + element.clientHeight < element.scrollHeight : element.scrollTop > 0;
        }
        if (deltaX !== 0 && /(auto|scroll)/.test(style.overflowX) && element.scrollWidth > element.clientWidth) {
            return deltaX > 0 ? element.scrollLeft + element.clientWidth < element.scrollWidth : element.scrollLeft > 0;
        }
        return false;
    }

    bridge.canElementScroll = function (element, deltaX, deltaY) {
        for (var node = element; node && node.nodeType === 1 && node !== document.documentElement; node = node.parentNode) {
            if (canScroll(node, deltaX, deltaY)) {
                return true;
            }
        }
        return false;
    };
})();
