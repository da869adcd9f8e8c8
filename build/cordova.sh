#!/usr/bin/env bash
# Fetches Apache Cordova's Android framework (the npm package cordova-android) into <target>/cordova.
# Usage: build/cordova.sh <version> <target dir>
set -euo pipefail
version=$1
out=$2/cordova
if grep -qs "\"version\": \"$version\"" "$out/package/package.json"; then exit 0; fi
rm -rf "$out" && mkdir -p "$out" && cd "$out"
npm pack "cordova-android@$version" --silent >/dev/null
tar xzf cordova-android-*.tgz
