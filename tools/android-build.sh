#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AAR files into
# target/aar/{main,test}/. Does what AGP would: put AAR classes on the classpath, run aapt over
# app + library res/, generate library R classes, and write Robolectric's test_config.properties.
set -euo pipefail
BASE=$1; T=$2; FRAMEWORK=$3
APP_PKG=com.welneria.fitnessgym
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need aapt + $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/android" "$T/generated-sources/aapt-r"

# 0. explode each AAR copied by maven-dependency-plugin into target/aar/<scope>/<artifact>/
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
done

# 1. AAR classes.jar (+ libs/*.jar) -> output dirs (kotlinc/javac/surefire all see target/classes and target/test-classes)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for jar in "$T"/aar/$scope/*/classes.jar "$T"/aar/$scope/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]   # 11 = exclude pattern not matched
  done
done

# 2a. make library res/ digestible for aapt1 (Debian's aapt is the old AOSP 10 aapt; framework-res.apk is API 29)
for d in "$T"/aar/main/*/res; do
  [ -d "$d" ] || continue
  # aapt1 rejects the <id name=".."/> shorthand written by newer AGP
  { grep -rlZ '<id ' "$d" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  # android:lStar (API 31) is not in the API 29 framework-res.apk: declare a local attr whose R field has the same
  # name (ColorStateListItem_android_lStar), so androidx.core's R references still link
  { grep -rlZ 'name="android:lStar"' "$d" --include='*.xml' || true; } | xargs -0 -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
done

# 2. aapt (v1): app res first (wins), library res as overlays; R.java for app package + every library with resources
args=(-S "$BASE/src/main/res" -A "$BASE/src/main/assets"); pkgs=()
for d in "$T"/aar/main/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# "merged" manifest = app manifest + what ui-test-manifest contributes (createComposeRule() launches
# androidx.activity.ComponentActivity). Robolectric reads activities from the binary manifest inside the apk,
# so it has to go through aapt -M, not only into test_config.properties.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"
rm -rf "$T/android/r" && mkdir -p "$T/android/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/android/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/android/r" -F "$T/android/resources.apk"
# the app's own R is hand-written (src/main/java); check its ids against aapt's (pinned by res/values/public.xml) ...
APP_R=${APP_PKG//.//}/R.java
sed -n 's/.*int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1=\2/p' "$BASE/src/main/java/$APP_R" | while read -r kv; do
  grep -q "int $kv;" "$T/android/r/$APP_R" || { echo "hand-written R id $kv differs from aapt's (check public.xml)" >&2; exit 1; }
done
# ... and compile only the library R classes
rm -rf "$T/generated-sources/aapt-r" && cp -r "$T/android/r" "$T/generated-sources/aapt-r"
rm -f "$T/generated-sources/aapt-r/$APP_R"

# 3. Robolectric (RobolectricTestRunner reads /com/android/tools/test_config.properties: keys android_merged_manifest,
#    android_resource_apk, android_custom_package)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/android/AndroidManifest.xml
android_resource_apk=$T/android/resources.apk
android_custom_package=$APP_PKG
PROPS
