// Page side of the app's Cordova stand-in (stubs/org/apache/cordova): cordova.exec sends a plugin
// call to the bridge object the engine adds to the page, and the app answers through
// cordova.callbackFromNative. Fires "deviceready" on the document once the page has loaded.
(function () {
    if (window.cordova) {
        return;
    }
    var callbacks = {};
    var nextId = 1;

    window.cordova = {
        exec: function (success, fail, service, action, args) {
            var callbackId = service + nextId++;
            callbacks[callbackId] = { success: success, fail: fail };
            window.cordovaBridge.exec(service, action, callbackId, JSON.stringify(args || []));
        },
        callbackFromNative: function (callbackId, isSuccess, message, keepCallback) {
            var callback = callbacks[callbackId];
            if (!callback) {
                return;
            }
            if (!keepCallback) {
                delete callbacks[callbackId];
            }
            var handler = isSuccess ? callback.success : callback.fail;
            if (typeof handler === "function") {
                handler(message);
            }
        }
    };

    function fireDeviceReady() {
        document.dispatchEvent(new Event("deviceready"));
    }
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", fireDeviceReady);
    } else {
        setTimeout(fireDeviceReady, 0);
    }
})();
