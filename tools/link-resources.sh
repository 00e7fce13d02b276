#!/usr/bin/env bash
# Links the app's resources as an Android build would, with Debian's aapt2:
#   - unpacks the AARs that Maven copied to target/aars (classes.jar into the class output folders),
#   - compiles each library's res/, Capacitor's res/ and the app's res/, and links them lowest
#     priority first into target/app.apk with the merged assets (Capacitor's native-bridge.js, the
#     app's own),
#   - writes the library R classes (Capacitor's and the AARs') to target/generated-sources/r; the
#     app's own R.java is kept as it is, and res/values/public.xml pins its ids,
#   - points Robolectric at the apk and manifest through com/android/tools/test_config.properties.
# Usage: tools/link-resources.sh CAPACITOR_DIR   (run by Maven in generate-sources)
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=target
work=$t/res-build
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$t/generated-sources/r"
mkdir -p "$work/flat" "$work/aar" "$work/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

overlays=() packages=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
      overlays+=(-R "$work/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt2 compile --dir "$cap/src/main/res" -o "$work/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
overlays+=(-R "$work/flat/capacitor.zip" -R "$work/flat/app.zip")
cp -r "$cap/src/main/assets/." "$work/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$work/assets/"

# androidx.core names android:lStar (API 31), which this framework-res (API 29) lacks: a second
# framework apk holds just that attribute at its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt2 compile --dir "$work/lstar/res" -o "$work/lstar.zip"
aapt2 link --manifest "$work/lstar/AndroidManifest.xml" \
  -o "$work/lstar.apk" "$work/lstar.zip"

# aapt2 against API 29 cannot encode foregroundServiceType="specialUse" (API 34): the linked copy
# of the manifest leaves that one attribute out; src/main/AndroidManifest.xml keeps it for a phone.
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$t/app.apk" -I "$framework" -I "$work/lstar.apk" \
  --manifest "$work/AndroidManifest.xml" --warn-manifest-validation -A "$work/assets" --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  --java "$t/generated-sources/r" "${overlays[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/$work/AndroidManifest.xml
android_custom_package=au.galrevan.app
PROPS
