#!/usr/bin/env bash
# Does, for a Maven build, what the Android Gradle plugin would do with the AARs
# that maven-dependency-plugin copied to target/aars (and the android-all 14
# resource table it unpacked to target/android-fw):
#   1. unpacks each AAR and unzips its classes.jar (+ libs/*.jar) into target/classes,
#      which is on every class path (compile, kapt, test) Maven builds;
#   2. links the app's res/ over all AAR res/ dirs with Debian's aapt2 into
#      target/resources.ap_ (the resource APK Robolectric loads);
#   3. compiles the R classes of every library package into target/classes
#      (the app's own R stays the hand-written one in src/main/java, and is
#      checked against what aapt2 assigned);
#   4. writes com/android/tools/test_config.properties for Robolectric.
# Usage: bash android-res.sh <app package>      (run from the module's basedir)
# Without src/main/res and src/main/AndroidManifest.xml it still unpacks the AARs and
# builds the libraries' R classes (enough to compile; not enough to inflate app layouts).
set -euo pipefail
APP_PKG=$1
T=target
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
HAND_R=src/main/java/${APP_PKG//.//}/R.java
if [ ! -f "$MANIFEST" ]; then
  mkdir -p "$T" && MANIFEST=$T/stub-AndroidManifest.xml
  echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$APP_PKG\"/>" > "$MANIFEST"
fi

rm -rf "$T/aar" "$T/res-flat" "$T/r-gen"
mkdir -p "$T/aar" "$T/res-flat" "$T/r-gen" "$T/classes"

# Framework resources to link against: android-all 14's resources.arsc (Debian's
# framework-res.apk is API 29 and lacks attrs such as android:lStar; aapt2 from
# Debian cannot parse android-all 15's table).
(cd "$T/android-fw" && jar cfM0 ../android-fw.apk resources.arsc AndroidManifest.xml)

EXTRA_PKGS=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  # Debian's aapt2 (Android 10) knows no <macro> (Material >= 1.9): inline them.
  v=$d/res/values/values.xml
  if [ -f "$v" ] && grep -q '<macro ' "$v"; then
    sed -nE 's|.*<macro name="([^"]*)">([^<]*)</macro>.*|s#@macro/\1\\b#\2#g|p' "$v" > "$d/macros.sed"
    sed -i '/<macro /d' "$v"
    grep -rl '@macro/' "$d/res" | xargs -r sed -i -f "$d/macros.sed"
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$(basename "$d").zip"
  fi
  # Library code uses its own R class (e.g. com.google.android.material.R).
  if [ -s "$d/R.txt" ]; then
    EXTRA_PKGS+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# The app's resources go last: with -R (overlay) the last definition wins.
[ -d "$RES" ] && aapt2 compile --dir "$RES" -o "$T/res-flat/zzz-app.zip"
OVERLAYS=()
for z in "$T"/res-flat/*.zip; do OVERLAYS+=(-R "$z"); done
if ! aapt2 link -I "$T/android-fw.apk" --manifest "$MANIFEST" --auto-add-overlay --warn-manifest-validation \
    "${OVERLAYS[@]}" -o "$T/resources.ap_" --java "$T/r-gen" \
    --extra-packages "$(IFS=:; echo "${EXTRA_PKGS[*]}")" > "$T/aapt2-link.log" 2>&1; then
  grep -v ' W ' "$T/aapt2-link.log" >&2; exit 1
fi

# Every id of the hand-written R that res/ defines must be what aapt2 assigned (public.xml pins them).
GEN_R=$T/r-gen/${APP_PKG//.//}/R.java
ids() { awk '/ class [A-Za-z_]+ *\{/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
             match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." s }' "$1" | sort -t= -k1,1; }
if [ -f "$HAND_R" ] && [ -d "$RES" ]; then
  BAD=$(join -t= <(ids "$HAND_R") <(ids "$GEN_R") | awk -F= '$2 != $3')
  [ -z "$BAD" ] || { echo "hand-written R ids not assigned by aapt2 (pin them in public.xml):" >&2; echo "$BAD" >&2; exit 1; }
fi
rm -f "$GEN_R"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-gen" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
