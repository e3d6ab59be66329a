#!/usr/bin/env bash
# Turns the unpacked AARs into something javac, the JVM and Robolectric can use.
# Usage: android-prep.sh <project.basedir> <project.build.directory> <java.home>
set -euo pipefail
BASE=$1; OUT=$2; JHOME=$3
FW=/usr/share/android-framework-res/framework-res.apk
AARS=$OUT/aars            # compile-scope AARs (copied there by maven-dependency-plugin)
TEST_AARS=$OUT/test-aars  # test-scope AARs (androidx.test:monitor, ...)
GEN=$OUT/generated-sources/r
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$GEN" "$OUT/native"

# 0. unzip each x.aar to x/
for a in "$AARS"/*.aar "$TEST_AARS"/*.aar; do
  [ -f "$a" ] && rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
done

# 1. each AAR's classes.jar (and libs/*.jar) -> target/classes or target/test-classes
unpack_classes() { # <aar-root> <dest>
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
unpack_classes "$AARS" "$OUT/classes"
[ -d "$TEST_AARS" ] && unpack_classes "$TEST_AARS" "$OUT/test-classes"

# 2. one aapt call: app res first (wins), then every AAR's res; an R class for
#    the app package and for each library package that has an R (non-empty R.txt)
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then res_args+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "${d}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/resources.ap_"

# 3. tell Robolectric where the binary resources are
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=jp.co.solritec.vscamera
PROPS

# 4. the app's JNI library, built for the host JVM
g++ -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$OUT/native/libnative-lib.so" "$BASE"/src/main/cpp/native-lib.cpp
