#!/bin/bash
# Runs Debian's aapt once: R for the app and for every AAR package, and the resource APK Robolectric loads.
# $1 = app module dir, $2 = its target dir
set -e
app=$1; out=$2; aars=$app/../aars/target/aar
res=(-S "$app/../src/main/res"); pkgs=()
for d in "$aars"/*/; do
    case $(basename "$d") in com.android.support.*) continue;; esac
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$out/generated-sources/r"
assets=(); [ -d "$app/../src/main/assets" ] && assets=(-A "$app/../src/main/assets")
aapt package -f -m --auto-add-overlay -M "$app/../src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.oblevan.app\n' \
    "$(cd "$app/../src/main" && pwd)/AndroidManifest.xml" "$(cd "$out" && pwd)/resources.ap_" \
    > "$out/test-classes/com/android/tools/test_config.properties"
