#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs, puts their classes on the class path,
# links the app's res with every AAR's res through Debian's aapt into R.java and the resource APK,
# and writes the test_config.properties that tells Robolectric where they are.
set -euo pipefail
T=$1
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d=${a%.aar}/
  unzip -qo "$a" -d "$d"
  case "$(basename "$d")" in
    monitor*|tracing*) unzip -qo "$d"classes.jar -x 'META-INF/*' -d "$T/test-classes"; continue;;
  esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solsarix.osmplayer
PROPS
