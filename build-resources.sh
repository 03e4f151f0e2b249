#!/bin/bash
# Unpacks the support library AARs, compiles the app's resources beside theirs with Debian's aapt
# into R classes and target/resources.ap_, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PACKAGES=()
for aar in "$T"/aar/*.aar; do
  dir=${aar%.aar}
  unzip -q -o "$aar" -d "$dir"
  case $(basename "$dir") in
    androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$T/test-classes" ;;
    *) unzip -q -o "$dir/classes.jar" -d "$T/classes" ;;
  esac
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    RES+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  [ -d src/main/assets ] && echo "android_merged_assets=$PWD/src/main/assets"
  true
} > "$T/test-classes/com/android/tools/test_config.properties"
