cordova.define("zalrevio-plugin-statusbar.StatusBar", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.StatusBar.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "StatusBar" service with [arg0, arg1, ...].
    [
        '_ready',
        '_height',
        'overlaysWebView',
        'styleDefault',
        'styleLightContent',
        'setBackgroundColor',
        'hide',
        'show'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'StatusBar', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
