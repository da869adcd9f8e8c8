cordova.define("zalrevio-plugin-filemanager.FileManager", function (require, exports, module) {
    var exec = require('cordova/exec');

    // zalrevio.FileManager.<action>(success, error, arg0, arg1, ...) runs that action of the
    // native "FileManager" service with [arg0, arg1, ...].
    [
        'exists',
        'type',
        'mkdirs',
        'zipFile',
        'unZipFile',
        'createFile',
        'deleteFile',
        'copyFile',
        'getLength',
        'md5',
        'readFile',
        'appendContent',
        'lzmaFile',
        'unLzmaFile',
        'contentsOfDirectory'
    ].forEach(function (action) {
        exports[action] = function (success, error) {
            exec(success, error, 'FileManager', action, Array.prototype.slice.call(arguments, 2));
        };
    });
});
