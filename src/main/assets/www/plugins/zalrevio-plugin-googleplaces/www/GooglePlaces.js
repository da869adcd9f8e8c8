cordova.define("zalrevio-plugin-googleplaces.GooglePlaces", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.GooglePlaces.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "GooglePlaces" service with [arg0, arg1, ...].
    [
        'getCurrentPosition'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'GooglePlaces', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
