cordova.define("zalrevio-plugin-hotupdate.HotUpdate", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.HotUpdate.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "HotUpdate" service with [arg0, arg1, ...].
    [
        'downloadWebContent'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'HotUpdate', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
