// The plugins' page-side modules, in Cordova's plugin list form: www/cordova.js loads the file of
// each entry before "deviceready", and DpsPluginJSInterceptor serves those files from the app's www/
// assets, reading one "file" entry a line. The plugins of res/xml/config.xml have no page-side
// module: a page calls them with cordova.exec(success, fail, service, action, args).
cordova.define("cordova/plugin_list", function (require, exports, module) {
    module.exports = [];
});
