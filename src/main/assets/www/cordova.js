// Page side of the app's Cordova stand-in (stubs/org/apache/cordova): cordova.exec sends a plugin
// call to the bridge object the engine adds to the page, and the app answers through
// cordova.callbackFromNative. Loads the plugin list beside it (cordova_plugins.js) and the scripts
// the list names, then fires "deviceready" on the document once those and the page have loaded.
(function () {
    if (window.cordova) {
        return;
    }
    var callbacks = {};
    var nextId = 1;
    var modules = {};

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
        },
        // Keeps a module's exports; cordova_plugins.js defines the plugin list this way.
        define: function (id, factory) {
            var module = { exports: {} };
            factory(null, module.exports, module);
            modules[id] = module.exports;
        }
    };

    var base = document.currentScript ? document.currentScript.src.replace(/[^\/]*$/, "") : "";
    var pending = 2;
    function loaded() {
        if (--pending === 0) {
            document.dispatchEvent(new Event("deviceready"));
        }
    }
    function load(src, then) {
        var script = document.createElement("script");
        script.src = base + src;
        script.onload = script.onerror = then;
        document.head.appendChild(script);
    }
    load("cordova_plugins.js", function () {
        var plugins = modules["cordova/plugin_list"] || [];
        pending += plugins.length;
        plugins.forEach(function (plugin) {
            load(plugin.file, loaded);
        });
        loaded();
    });
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", loaded);
    } else {
        setTimeout(loaded, 0);
    }
})();
