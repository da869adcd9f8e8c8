cordova.define("zalrevio-plugin-baidumaplocation.BaiduMapLocation", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.BaiduMapLocation.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "BaiduMapLocation" service with [arg0, arg1, ...].
    [
        'getCurrentPosition'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'BaiduMapLocation', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
