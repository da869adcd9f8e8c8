/*
 * Builds a filtered copy of the Cordova web assets that holds only the injected plugins, and
 * reports the service names those plugins expose. process reads cordova_plugins.js from the www
 * directory, and analyzeCordovaPluginContent keeps only the plugin entries and metadata whose ids
 * are in the injected list. The copy is made in a resource subdirectory by copySrcToDst followed
 * by writeCordovaPluginJs. The injected list is stored in default shared preferences, so the copy
 * is rebuilt only when that list changes.
 */
package com.zalrevio.libwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CordovaResParser {

    /**
     * Subdirectory of the www directory that holds the filtered copy.
     */
    static final String RESOURCE_DIR = "cordova_webview_resources";
    /**
     * Service names added to every result even when no injected plugin declares them.
     */
    private static final String[] def_plugin_services = new String[]{
            "MicCore", "Whitelist"
    };

    static List<String> process(Context context, List<String> injectedClazzNames) {
        File wwwDir = new File(WebUtils.getWwwDir(context));
        File resourceDir = new File(wwwDir, RESOURCE_DIR);
        File cordovaPluginJs = new File(wwwDir, "cordova_plugins.js");
        // A missing or unreadable cordova_plugins.js makes the whole call return null.
        String originalCordovaPluginContent = readCordovaPluginJs(cordovaPluginJs);

        if (originalCordovaPluginContent == null) {
            return null;
        }

        List<String> plugin_services = new ArrayList<>();
        String cordovaPluginContent = analyzeCordovaPluginContent(injectedClazzNames, plugin_services, originalCordovaPluginContent);
        // Null as well when its plugin list or metadata is missing or not valid JSON.
        if (cordovaPluginContent == null) {
            return null;
        }

        // 添加默认必选的插件服务名
        for (String s : def_plugin_services) {
            if (!plugin_services.contains(s)) {
                plugin_services.add(s);
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String oldInjectPlugins = sp.getString("injectPlugins", "");
        // The stored value is the list's toString, so the same names in another order also count
        // as a change and trigger a rebuild.
        if (!injectedClazzNames.toString().equals(oldInjectPlugins)) {
            if (resourceDir.exists()) {
                WebUtils.deleteFile(resourceDir);
            }
        }
        // Copying must come before writing: copySrcToDst copies the unfiltered cordova_plugins.js,
        // and the write then overwrites it with the filtered content.
        if (!resourceDir.exists()) {
            WebUtils.createDirectory(resourceDir);
            copySrcToDst(injectedClazzNames, wwwDir, resourceDir);
            File resCordovaPluginJs = new File(resourceDir, "cordova_plugins.js");
            // A failed write leaves no copy behind, so the next call builds it again.
            if (!writeCordovaPluginJs(resCordovaPluginJs, cordovaPluginContent)) {
                WebUtils.deleteFile(resourceDir);
                return null;
            }
            // Saved only after a successful build, so a later call with an unchanged list reuses
            // the existing directory and only recomputes the service names.
            sp.edit().putString("injectPlugins", injectedClazzNames.toString()).apply();
        }
        return plugin_services;
    }

    private static String readCordovaPluginJs(File cordovaPluginJs) {
        StringBuilder builder = new StringBuilder();
        // Reads with the platform default charset and ends every line with "\n", so the result
        // always ends in a newline; a missing file is an IOException and yields null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cordovaPluginJs)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return builder.toString();
    }

    private static String analyzeCordovaPluginContent(List<String> injectedClazzNames, List<String> plugin_services, String originalCordovaPluginContent) {
        // Both markers are required; the first occurrence of module.exports is used for the plugin
        // list and the metadata marker for the metadata object.
        int exportsIndex = originalCordovaPluginContent.indexOf("module.exports");
        int metadataIndex = originalCordovaPluginContent.indexOf("module.exports.metadata");
        if (exportsIndex < 0 || metadataIndex < 0) {
            return null;
        }
        // Skips one character after the marker, then takes the text from the first '[' to the last
        // ']' as the JSON plugin array.
        String pluginJs = originalCordovaPluginContent.substring(exportsIndex + "module.exports".length() + 1);
        pluginJs = pluginJs.substring(pluginJs.indexOf("["), pluginJs.lastIndexOf("]") + 1);

        String metadataJs = originalCordovaPluginContent.substring(metadataIndex + "module.exports.metadata".length() + 1);
        // The metadata runs from its first '{' to its first '}', so it must be a flat object with
        // no nested braces.
        metadataJs = metadataJs.substring(metadataJs.indexOf("{"), metadataJs.indexOf("}") + 1);

        try {
            JSONArray plugins = new JSONArray(pluginJs.trim());
            JSONArray injectedPlugins = new JSONArray();
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                String pluginId = plugin.getString("pluginId");
                // An entry is kept when its pluginId is one of the injected names; its service
                // names are the last dot segment of each clobbers target, so "cordova.plugins.Foo"
                // yields "Foo", or of its id when clobbers is absent.
                if (injectedClazzNames.contains(pluginId)) {
                    injectedPlugins.put(plugin);

                    JSONArray clobbers = plugin.optJSONArray("clobbers");
                    if (clobbers != null) {
                        for (int j = 0; j < clobbers.length(); j++) {
                            String service = clobbers.optString(j);
                            if (service != null) {
                                plugin_services.add(service.substring(service.lastIndexOf(".") + 1));
                            }
                        }
                    } else {
                        String id = plugin.optString("id");
                        if (!TextUtils.isEmpty(id)) {
                            plugin_services.add(id.substring(id.lastIndexOf(".") + 1));
                        }
                    }
                }
            }
            JSONObject metadata = new JSONObject(metadataJs.trim());
            JSONObject injectedMetadata = new JSONObject();
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Metadata keys are matched the same way, and each kept value is stored as a
                // string.
                if (injectedClazzNames.contains(key)) {
                    injectedMetadata.put(key, metadata.getString(key));
                }
            }
            // The original text segments are replaced in place, leaving the rest of the file
            // untouched; every backslash is removed from the serialized array, which drops the
            // escape org.json puts before '/' in file paths.
            originalCordovaPluginContent = originalCordovaPluginContent.replace(pluginJs, injectedPlugins.toString().replaceAll("\\\\", ""));
            originalCordovaPluginContent = originalCordovaPluginContent.replace(metadataJs, injectedMetadata.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return originalCordovaPluginContent;
    }

    private static void copySrcToDst(List<String> injectedClazzNames, File src, File dst) {
        // Only the Cordova script files, the cordova-js-src directory and the plugins folder are
        // copied; other entries of the www directory are left out.
        File[] files = src.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                switch (name) {
                    case "cordova-js-src":
                    case "cordova.js":
                    case "cordova_plugins.js":
                        File dstFile = new File(dst, name);
                        FileManager.copy(file, dstFile);
                        break;
                    case "plugins":
                        // Only plugin folders whose names are in the injected list are copied into
                        // the destination plugins folder.
                        File[] pluginDirs = file.listFiles((dir, pluginName) -> injectedClazzNames.contains(pluginName));
                        File dstPlugins = new File(dst, name);
                        if (pluginDirs != null) {
                            for (File pluginDir : pluginDirs) {
                                File dstPluginDir = new File(dstPlugins, pluginDir.getName());
                                FileManager.copy(pluginDir, dstPluginDir);
                            }
                        }
                        break;
                }
            }
        }
    }

    private static boolean writeCordovaPluginJs(File cordovaPluginJs, String cordovaPluginContent) {
        // Writes with the platform default charset, the same one used when reading.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cordovaPluginJs)))) {
            writer.write(cordovaPluginContent);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


}
