cordova.define("zalrevio-plugin-qrcode.QRCode", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.QRCode.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "QRCode" service with [arg0, arg1, ...].
    [
        'scanQRCode',
        'generateQRCode'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'QRCode', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
