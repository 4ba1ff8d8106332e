#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR dependency to $OUT/aar/.
#  1. unzips each AAR to $OUT/aar/<name>/ and its classes.jar (+ libs/*.jar) into $OUT/classes
#  2. runs Debian's aapt: R.java for the library and every AAR package, plus a
#     resource apk (resources.ap_) for Robolectric's binary resource mode.
# Usage: android-res.sh <project basedir> <project build dir> <framework-res.apk>
set -euo pipefail
BASE=$1 OUT=$2 FRAMEWORK=$3
AAR=$OUT/aar
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$OUT/classes" "$OUT/generated-sources/aapt"
shopt -s nullglob
for f in "$AAR"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
done
for jar in "$AAR"/*/classes.jar "$AAR"/*/libs/*.jar; do
  (cd "$OUT/classes" && jar xf "$jar")
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"

res=(-S "$BASE/src/main/res")
for d in "$AAR"/*/res; do res+=(-S "$d"); done
assets=()
[ -d "$BASE/src/main/assets" ] && assets+=(-A "$BASE/src/main/assets")
for d in "$AAR"/*/assets; do assets+=(-A "$d"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AAR"/*/AndroidManifest.xml | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$pkgs" \
  -J "$OUT/generated-sources/aapt" -F "$OUT/resources.ap_"
