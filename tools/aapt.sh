#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied (their classes onto the class path) and runs
# Debian's aapt once: R for the app and the support libraries, and the resource APK Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars/x && mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/aapt $T/aapt
res=() pkgs=()
for aar in $T/aars/main/*.aar; do
  d=$T/aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$p")
  fi
done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  d=$T/aars/x/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/test-classes; done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_
