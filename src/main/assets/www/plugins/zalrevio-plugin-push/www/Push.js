cordova.define("zalrevio-plugin-push.Push", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.Push.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "Push" service with [arg0, arg1, ...].
    [
        'getBindInfo',
        'addEventListener',
        'clearPushBadgeNumber',
        'setPushBadgeNumber',
        'requestNotificationPermission',
        'isNotificationEnabled',
        'openNotificationSetting',
        'createNotificationChannel'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'Push', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
