#!/usr/bin/env bash
# Packages src/main/res and src/main/assets with Debian's aapt into target/resources.ap_, giving
# every resource the id that src/main/java/.../R.java holds (aapt 1 honours <public> declarations),
# and points Robolectric at the package through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
OUT=${1:-$PWD/target}
R=src/main/java/com/talrivel/pointless/R.java
RES=src/main/res
GEN=$OUT/generated-res/values
mkdir -p "$GEN" "$OUT/test-classes/com/android/tools"

# "type name" of every resource that res/ defines (styles keep their dotted names).
defined() {
  for d in "$RES"/*/; do
    t=$(basename "$d"); t=${t%%-*}
    [ "$t" = values ] && continue
    for f in "$d"*; do [ -f "$f" ] && n=$(basename "$f") && echo "$t ${n%%.*}"; done
  done
  cat "$RES"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|dimen|style|bool|attr|integer)[^>]* name="[^"]+"' \
    | sed -E 's/<([a-z]+)[^>]* name="([^"]+)"/\1 \2/' || true
}

# "type name id" of every entry of R.java.
awk '/public static final class/ {t=$5} /public static final int [A-Za-z0-9_]+ = 0x/ {gsub(/;/,""); print t, $5, $7}' "$R" > $OUT/r-ids.txt

{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '$1 == "id" {printf "  <item type=\"id\" name=\"%s\"/>\n", $2}' $OUT/r-ids.txt
  defined | sort -u | awk 'NR == FNR {id[$1 " " $2] = $3; next}
    {r = $2; gsub(/\./, "_", r); k = $1 " " r; if (k in id) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, id[k]}' $OUT/r-ids.txt -
  awk '$1 == "id" {printf "  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", $2, $3}' $OUT/r-ids.txt
  echo '</resources>'
} > "$GEN/public.xml"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S "$RES" -S $OUT/generated-res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $OUT/resources.ap_

cat > $OUT/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.talrivel.pointless
EOP
