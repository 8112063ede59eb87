#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks every AAR into target/classes (jetifying the ones still built on android.support),
# links the app's res with every AAR's res through Debian's aapt, writes R for the app and
# each library package plus resources.ap_, and the test_config.properties Robolectric reads.
# $1: jetifier's class path (from the exec plugin).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [[ "$name" != androidx.* ]]; then
      hits=$( { [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -c 'android/support' ; } || true)
      res=$( { [ -d "$dir/res" ] && grep -rc 'android.support' "$dir/res" | grep -vc ':0$' ; } || true)
      if [ "${hits:-0}" != 0 ] || [ "${res:-0}" != 0 ]; then
        "$JAVA" -cp "$1" buildtools/Jetify.java "$aar" "$T/aar-x/$name.jetified.aar"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$T/aar-x/$name.jetified.aar" -d "$dir"
      fi
    fi
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g; s{(<attr name="android:[^"]+")\s+format="[^"]*"}{$1}g' {} +
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
    touch "$dir"
  fi
done
args=(-S src/main/res)
pkgs=()
for dir in "$T"/aar-x/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS
