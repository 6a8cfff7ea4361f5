#!/usr/bin/env bash
# Gradle-free stand-in for the Android Gradle plugin's library and resource steps.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# (build-classpath, includeTypes=aar) wrote the resolved AAR files, in resolution order, to
#   target/aar/main.txt (compile+runtime scope) and target/aar/all.txt (+ test scope).
#  1. unzips each AAR to target/aar/exploded/<name>/ and extracts its classes.jar and
#     libs/*.jar into target/classes (main AARs) or target/test-classes (test-only AARs):
#     that puts them on kotlinc's, javac's and surefire's class paths; build/Jetify.java then
#     rewrites the old support library's names in those classes and the AARs' XML to AndroidX;
#  2. runs Debian's aapt ONCE over the app's res + every main AAR's res: R.java for the app
#     package and for each library package (--extra-packages) with the SAME ids, plus the
#     compiled resource apk (target/android/resources.ap_) that Robolectric loads;
#  3. writes BuildConfig.java for the app (manifest) package.
# usage: android-resources.sh <basedir> <buildDir> <minSdk> <targetSdk> <versionCode> <versionName> <flavor> <extraRPackages a:b> [debug=true]
set -euo pipefail
BASE=$1; OUT=$2; MIN_SDK=$3; TARGET_SDK=$4; VERSION_CODE=$5; VERSION_NAME=$6; FLAVOR=$7; APP_R_PACKAGES=$8; DEBUG=${9:-true}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
EXPLODED=$OUT/aar/exploded
GEN=$OUT/generated-sources/android
APKDIR=$OUT/android

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "no $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
APP_PKG=$(manifest_package "$MANIFEST")

rm -rf "$GEN" "$APKDIR" "$EXPLODED"
mkdir -p "$GEN" "$APKDIR" "$EXPLODED" "$OUT/classes" "$OUT/test-classes"

mapfile -t MAIN_AARS < <(read_list "$OUT/aar/main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aar/all.txt")

explode() { # $1 = aar file, $2 = classes dir; prints the exploded dir
  local n d j
  n=$(basename "$1" .aar); d=$EXPLODED/$n
  mkdir -p "$d"; (cd "$d" && jar xf "$1")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  echo "$d"
}

S_ARGS=(-S "$BASE/src/main/res")   # first -S wins: the app overrides its libraries
EXTRA=()
IFS=: read -r -a EXTRA <<< "$APP_R_PACKAGES"   # the app's own code imports R from these packages too
for f in "${MAIN_AARS[@]}"; do
  d=$(explode "$f" "$OUT/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  p=$(manifest_package "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then EXTRA+=("$p"); fi
done
for f in "${ALL_AARS[@]}"; do   # test-only AARs (e.g. androidx.test:monitor from Robolectric)
  case " ${MAIN_AARS[*]} " in *" $f "*) continue ;; esac
  explode "$f" "$OUT/test-classes" >/dev/null
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"
# libraries built on the old support library: point their classes and layouts at AndroidX
java -cp "$OUT/tools/asm.jar:$OUT/tools/asm-commons.jar" "$BASE/build/Jetify.java" "$OUT/classes" "$OUT/test-classes" "$EXPLODED"

# "merge" the manifest: inject what build.gradle's defaultConfig would (uses-sdk, versions)
# unless the manifest has it already. Robolectric reads targetSdkVersion from the TEXT
# manifest (test_config.properties android_merged_manifest), not from the apk: without a
# targetSdkVersion there the app runs with a wrong targetSdk.
MERGED=$APKDIR/AndroidManifest.xml
cp "$MANIFEST" "$MERGED"
if ! grep -q '<uses-sdk' "$MERGED"; then
  sed -z -i "s#\(<manifest[^>]*>\)#\1\n    <uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />#" "$MERGED"
fi
grep -q 'android:versionCode' "$MERGED" || sed -z -i "s#<manifest#<manifest android:versionCode=\"$VERSION_CODE\"#" "$MERGED"
grep -q 'android:versionName' "$MERGED" || sed -z -i "s#<manifest#<manifest android:versionName=\"$VERSION_NAME\"#" "$MERGED"
sed -i "s#\${applicationId}#$APP_PKG#g" "$MERGED"   # AGP manifest placeholder

ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA_ARG=()
[ ${#EXTRA[@]} -gt 0 ] && EXTRA_ARG=(--extra-packages "$(printf '%s\n' "${EXTRA[@]}" | awk '!seen[$0]++' | paste -sd: -)")

set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MERGED" -I "$FRAMEWORK_RES" \
  "${S_ARGS[@]}" "${ASSETS[@]}" \
  -J "$GEN" "${EXTRA_ARG[@]}" \
  -F "$APKDIR/resources.ap_"
{ set +x; } 2>/dev/null

PKG_DIR=$GEN/$(echo "$APP_PKG" | tr . /)
mkdir -p "$PKG_DIR"
cat > "$PKG_DIR/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = $DEBUG;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String FLAVOR = "$FLAVOR";
  public static final String BUILD_TYPE = "$([ "$DEBUG" = true ] && echo debug || echo release)";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA
