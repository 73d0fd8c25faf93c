#!/usr/bin/env bash
# Does what Android's Gradle plugin would for this Maven build: installs Capacitor from npm, puts
# each AAR's classes on the class path, makes R.java and the resource package (.ap_) with aapt, and
# writes the config that Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar $T/assets $T/generated-sources/aapt
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/assets $T/generated-sources/aapt
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  out=$T/classes
  case $n in androidx.test*) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp $CAP/assets/native-bridge.js $T/assets/
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evrato.mobile
CONFIG
