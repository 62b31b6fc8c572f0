#!/usr/bin/env bash
# Puts the AAR dependencies (appcompat-v7 and the support libraries it needs, androidx.test:monitor)
# on the class paths and makes their R classes and resource package with Debian's aapt.
# Called by maven-antrun-plugin with the build directory; see README.md.
set -euo pipefail
T="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"
ress=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case "$name" in
    androidx.test*) dest="$T/aar-test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    ress+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" "${ress[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/aar-test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.daltenix
PROPS
