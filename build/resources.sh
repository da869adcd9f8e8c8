#!/usr/bin/env bash
# Android's resource step, done with Debian's aapt 1 (packages aapt, android-framework-res):
# puts the classes of the unpacked AARs in one folder, merges the web assets (with Cordova's cordova.js),
# generates the R classes of the app, its modules and each AAR, packs the resources Robolectric loads,
# and writes Robolectric's test_config.properties.
# Usage: build/resources.sh <target dir>   (run from the project root; <target>/aars.txt lists the AARs)
set -euo pipefail
target=$(realpath "$1")
root=$(pwd)
aars=$target/aars
gen=$target/generated-sources/r
# Up to date: nothing that goes into the resource package changed since it was made.
if [ -f "$target/app.ap_" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/assets" "$root/src/main/AndroidManifest.xml" \
        "$root/build/resources.sh" -newer "$target/app.ap_" | head -1)" ]; then
    exit 0
fi
rm -rf "$gen" "$target/aar-classes" "$target/aar-res" "$target/merged-assets" "$target/robolectric-config"
mkdir -p "$aars" "$gen" "$target/aar-classes" "$target/aar-res" "$target/merged-assets"
tr ':' '\n' < "$target/aars.txt" | while read -r aar; do
    dir=$aars/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

res_args=(-S "$root/src/main/res")
packages=com.zalrevio.core:com.zalrevio.libqrcode:com.zalrevio.libwebview
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
    done
    [ -f "$dir"AndroidManifest.xml ] || continue
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -1)
    if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
        # aapt 1 does not read three forms that newer AARs use: rewrite them in a copy.
        cp -r "$dir"res "$target/aar-res/$name"
        find "$target/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
        find "$target/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$target/aar-res/$name")
    fi
done

cp -r "$root/src/main/assets/." "$target/merged-assets/"
cp "$target/cordova/package/templates/project/assets/www/cordova.js" "$target/merged-assets/www/cordova.js"

aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$target/merged-assets" -F "$target/app.ap_"

mkdir -p "$target/robolectric-config/com/android/tools"
cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=com.zalrevio.yunke.qdzs
PROPS
