#!/bin/bash
# Called by pom.xml: unpacks the AAR libraries (classes into the class folders), then makes R and
# the resource apk with aapt and writes Robolectric's test_config.properties.
# Arguments: aar folder, framework-res.apk, R folder, resource apk, classes, test-classes.
set -e
AAR=$1 FRAMEWORK=$2 RDIR=$3 APK=$4 CLASSES=$5 TESTCLASSES=$6
BASE=$(cd "$(dirname "$0")" && pwd)
RES=() PACKAGES=()
for scope in main test; do
  OUT=$CLASSES; [ $scope = test ] && OUT=$TESTCLASSES
  mkdir -p "$OUT"
  for aar in "$AAR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$OUT" -x 'META-INF/*'
    done
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      RES+=(-S "$dir/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" \
  "${RES[@]}" -I "$FRAMEWORK" -J "$RDIR" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F "$APK"
mkdir -p "$TESTCLASSES/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cytelin.antennapointer\n' \
  "$APK" "$BASE/src/main/AndroidManifest.xml" > "$TESTCLASSES/com/android/tools/test_config.properties"
