#!/usr/bin/env bash
# Explode the AARs that maven-dependency-plugin copied to target/aar/{main,test}/, then run Debian's aapt once
# over our res + every AAR's res to produce R.java (our package + every AAR package) and target/resources.ap_,
# and write the test_config.properties Robolectric reads. Usage: aapt-package.sh <basedir> <target>
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$T/aar/main" "$T/aar/test"

resdirs=(); pkgs=()
[ -d "$BASE/src/main/res" ] && resdirs+=(-S "$BASE/src/main/res")
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  # Debian's framework-res.apk is API 29: it has no android:lStar (API 31). Only androidx.core declares
  # <attr name="android:lStar"/> (in the ColorStateListItem styleable); drop that one line.
  if [ -f "$d/res/values/values.xml" ]; then sed -i '/name="android:lStar"/d' "$d/res/values/values.xml"; fi
  # aapt1 does not know the aapt2-only <id name="x"/> shorthand: rewrite to <item name="x" type="id"/>.
  find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# Poor man's manifest merge for the test APK: add what ui-test-manifest contributes (ComponentActivity, used by
# createComposeRule()) and the example app's <application> entries. resources.ap_ is only used by Robolectric, so the
# main manifest itself stays untouched.
MANIFEST=$T/merged-manifest/AndroidManifest.xml   # aapt insists on this file name
mkdir -p "$T/merged-manifest"
cp "$BASE/src/main/AndroidManifest.xml" "$MANIFEST"
if [ -d "$T/aar/test/androidx.compose.ui.ui-test-manifest" ]; then
  sed -i 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' "$MANIFEST"
fi
if [ -f "$BASE/example/AndroidManifest.xml" ]; then
  sed -n '/<application/,/<\/application>/p' "$BASE/example/AndroidManifest.xml" | sed '1d;$d' > "$T/example-entries.xml"
  sed -i "/<\/application>/e cat $T/example-entries.xml" "$MANIFEST"
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=cn.zalleria.passport.sdk
PROPS
echo "aapt: ${#resdirs[@]} -S args, R for cn.zalleria.passport.sdk + ${#pkgs[@]} extra packages"
