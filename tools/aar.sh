#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR (transitively) to
# target/aar/main/*.aar (compile/runtime scope) and target/aar/test/*.aar (all scopes; only the test-only ones are used).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test-only AARs)
#  2. aapt2 compile: every main AAR's res/ and src/main/res
#  3. aapt2 link against framework-res.apk -> target/app.ap_ (read by Robolectric), ids of the app's
#     own resources pinned to the values in the committed src/main/java/<pkg>/R.java (--stable-ids)
#  4. R.java for every library package (--extra-packages) -> target/generated-sources/r;
#     the generated app-package R.java is deleted (the committed one stays the app's R)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
APP_R=src/main/java/${PKG//.//}/R.java
GEN=$T/generated-sources/r
A=$T/aapt
rm -rf "$A" "$GEN"; mkdir -p "$T/classes" "$T/test-classes" "$A/flat" "$GEN"

# 0. unzip each copied AAR (target/aar/<kind>/<groupId>.<artifactId>.aar) into a directory of the same name
for f in "$T"/aar/*/*.aar; do
  rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"
done

# 1. classes
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for d in "$T/aar/$kind"/*/; do
    [ $kind = test ] && [ -d "$T/aar/main/$(basename "$d")" ] && continue   # already in target/classes
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
done

# 2. compile resources; collect library packages that have an R class (non-empty R.txt)
overlays=(); pkgs=()
for d in "$T"/aar/main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$A/flat/$n.zip"
    overlays+=(-R "$A/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir "$RES" -o "$A/flat/app.zip"

# 3. stable ids from the committed R.java, whose ids are decimal ("pkg:type/name = 0x7f......").
#    R field names have '.' turned into '_': map them back using the dotted names found in res/values*.
grep -rhoE 'name="[^":]*\.[^"]*"' "$RES"/values*/ 2>/dev/null | sed 's/^name="//; s/"$//' | sort -u > "$A/dotted.txt" || true
awk -v pkg="$PKG" '
  FILENAME == ARGV[1] { m = $0; gsub(/\./, "_", m); dotted[m] = $0; next }
  { line = $0
    if (match(line, /class[ \t]+[A-Za-z_]+/)) { t = substr(line, RSTART, RLENGTH); sub(/class[ \t]+/, "", t); type = t }
    if (type == "styleable") next
    while (match(line, /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*[0-9]+/)) {
      s = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
      sub(/^int[ \t]+/, "", s); gsub(/[ \t]/, "", s); split(s, kv, "=")
      name = (kv[1] in dotted) ? dotted[kv[1]] : kv[1]
      printf "%s:%s/%s = 0x%08x\n", pkg, type, name, kv[2] + 0
    }
  }' "$A/dotted.txt" "$APP_R" > "$A/stable-ids.txt"

# 4. link
IFS=: extra="${pkgs[*]}"; unset IFS
aapt2 link -o "$T/app.ap_" -I "$FW" --manifest "$MANIFEST" --auto-add-overlay \
  --stable-ids "$A/stable-ids.txt" --java "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$A/R.txt" \
  "${overlays[@]}" -R "$A/flat/app.zip"
rm -f "$GEN/${PKG//.//}/R.java"
