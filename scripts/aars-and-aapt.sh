# Run by Maven (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin
# copied the AARs to target/aar-files/main (compile scope) and target/aar-files/all (test scope).
#  1. unzips each AAR to target/aars/<name>/ (main) or target/aars-test/<name>/ (test-only)
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#     which Maven already has on the compile / test class paths
#  3. runs Debian's aapt (v1) over src/main/res + every main AAR's res:
#     R.java for the app package and every AAR package (--extra-packages) into
#     target/generated-sources/aapt, and target/app-res.apk (compiled resources) for Robolectric
set -euo pipefail
BASEDIR="$1"; TARGET="$2"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$TARGET/aars" "$TARGET/aars-test"
mkdir -p "$TARGET/aars" "$TARGET/aars-test" "$TARGET/classes" "$TARGET/test-classes"
for f in "$TARGET"/aar-files/all/*.aar; do
  [ -f "$f" ] || continue
  name=$(basename "$f" .aar)
  if [ -f "$TARGET/aar-files/main/$name.aar" ]; then dir="$TARGET/aars/$name"; cls="$TARGET/classes"
  else dir="$TARGET/aars-test/$name"; cls="$TARGET/test-classes"; fi
  unzip -q -o "$f" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$cls"; fi
  done
done

RES_ARGS=(-S "$BASEDIR/src/main/res")       # the app's res first: it wins over the overlays after it
PKGS=()
for dir in "$TARGET"/aars/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "${dir}res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

GEN="$TARGET/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$TARGET/app-res.apk"
