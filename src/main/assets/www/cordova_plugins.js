cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [
    {
      "id": "zalrevio-plugin-filemanager.FileManager",
      "file": "plugins/zalrevio-plugin-filemanager/www/FileManager.js",
      "pluginId": "zalrevio-plugin-filemanager",
      "clobbers": [
        "zalrevio.FileManager"
      ]
    },
    {
      "id": "zalrevio-plugin-qrcode.QRCode",
      "file": "plugins/zalrevio-plugin-qrcode/www/QRCode.js",
      "pluginId": "zalrevio-plugin-qrcode",
      "clobbers": [
        "zalrevio.QRCode"
      ]
    },
    {
      "id": "zalrevio-plugin-statusbar.StatusBar",
      "file": "plugins/zalrevio-plugin-statusbar/www/StatusBar.js",
      "pluginId": "zalrevio-plugin-statusbar",
      "clobbers": [
        "zalrevio.StatusBar"
      ]
    },
    {
      "id": "zalrevio-plugin-hotupdate.HotUpdate",
      "file": "plugins/zalrevio-plugin-hotupdate/www/HotUpdate.js",
      "pluginId": "zalrevio-plugin-hotupdate",
      "clobbers": [
        "zalrevio.HotUpdate"
      ]
    },
    {
      "id": "zalrevio-plugin-push.Push",
      "file": "plugins/zalrevio-plugin-push/www/Push.js",
      "pluginId": "zalrevio-plugin-push",
      "clobbers": [
        "zalrevio.Push"
      ]
    },
    {
      "id": "zalrevio-plugin-baidumaplocation.BaiduMapLocation",
      "file": "plugins/zalrevio-plugin-baidumaplocation/www/BaiduMapLocation.js",
      "pluginId": "zalrevio-plugin-baidumaplocation",
      "clobbers": [
        "zalrevio.BaiduMapLocation"
      ]
    },
    {
      "id": "zalrevio-plugin-googleplaces.GooglePlaces",
      "file": "plugins/zalrevio-plugin-googleplaces/www/GooglePlaces.js",
      "pluginId": "zalrevio-plugin-googleplaces",
      "clobbers": [
        "zalrevio.GooglePlaces"
      ]
    }
  ];
  module.exports.metadata = {
    "zalrevio-plugin-filemanager": "1.0.9",
    "zalrevio-plugin-qrcode": "1.0.9",
    "zalrevio-plugin-statusbar": "1.0.9",
    "zalrevio-plugin-hotupdate": "1.0.9",
    "zalrevio-plugin-push": "1.0.9",
    "zalrevio-plugin-baidumaplocation": "1.0.9",
    "zalrevio-plugin-googleplaces": "1.0.9"
  };
});
