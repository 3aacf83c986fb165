#!/usr/bin/env bash
# Build step run by Maven (generate-sources): explodes the support library AARs, puts their classes
# on the class path, and runs aapt to make R (final ids) and the resource apk that Robolectric loads.
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/test-aar-classes" "$T/test-config" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"
res=(-S src/main/res) pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  d="$T/aar-x/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
done
assets=(); [ -d src/main/assets ] && assets+=(-A src/main/assets)
[ -d "$T/jar-assets/assets" ] && assets+=(-A "$T/jar-assets/assets")
aapt package -f -m --auto-add-overlay -0 tflite -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valbetec
P
