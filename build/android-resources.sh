#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class paths and compiles the resources with Debian's aapt.
# Usage: android-resources.sh <target dir>
# - <target>/aars, <target>/aars-test: the AARs, in repository layout (two share a file name).
# - Each AAR's classes.jar and libs/*.jar are unzipped into classes (test AARs into test-classes).
# - src/main/res and each AAR's res/ go to aapt, which writes R for the app and for every AAR's
#   package into generated-sources/r, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_dirs=() packages=()

unpack() { # aar, class dir
  local aar=$1 dir=$work/$(echo "$1" | md5sum | cut -c1-12)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # exit code 11: the jar holds nothing but META-INF
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
  done
  [ "$2" = "$target/classes" ] || return 0
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  local pkg
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
}

while IFS= read -r aar; do unpack "$aar" "$target/classes"; done < <(find "$target/aars" -name '*.aar' | sort)
while IFS= read -r aar; do
  [ -f "$target/aars/${aar#"$target/aars-test/"}" ] || unpack "$aar" "$target/test-classes"
done < <(find "$target/aars-test" -name '*.aar' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
