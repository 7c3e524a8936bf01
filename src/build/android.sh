#!/usr/bin/env bash
# generate-sources step of the Maven build (see shared/build-notes.md): unpacks the AAR libraries,
# puts their classes on the class path, compiles the resources with Debian's aapt into R classes
# and an apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=$PWD/target; A=$T/android; R=$T/generated-sources/r
mkdir -p "$A/aar" "$T/classes" "$T/test-classes/com/android/tools" "$R"
main=$(tr ':' '\n' < "$A/main-aars.txt")
ax=(); res=(); extra=(); declare -A slim=()
for f in $(tr ':' '\n' < "$A/test-aars.txt"); do
  d=$A/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { unzip -qo "$f" -d "$d"; find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true; }
  out=$T/test-classes; grep -qxF "$f" <<< "$main" && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*' > /dev/null 2>&1; done
  [ "$out" = "$T/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then case "$f" in */com/android/support/*) ;; */androidx/*) ax+=(-S "$d/res");; *) res+=(-S "$d/res");; esac; fi
  if [ -f "$d/R.txt" ]; then slim[$pkg]+=" $d/R.txt"; else extra+=("$pkg"); fi
done
args=(); [ ${#extra[@]} -gt 0 ] && args=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${ax[@]}" "${res[@]}" -A src/main/assets \
  --custom-package com.gartalin.app.tectotrak "${args[@]}" -J "$R" --output-text-symbols "$A" -F "$A/resources.ap_" \
  2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$A/resources.ap_" ]
# a slim R for each library package: its own symbols, with the app's values, plus the app's ids
for pkg in "${!slim[@]}"; do
  dir=$R/${pkg//.//}; mkdir -p "$dir"
  awk -v pkg="$pkg" 'FNR==NR { v[$2" "$3]=$0; if ($2=="id") want[$2" "$3]=1; next }
    { want[$2" "$3]=1 }
    END { print "package " pkg ";\npublic final class R {";
      for (k in want) if (k in v) { split(v[k], p, " "); t=p[2];
        val=v[k]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val); gsub(/[{}]/, "", val);
        line[t]=line[t] "    public static " p[1] " " p[3] " = " (p[1]=="int[]" ? "{" val "}" : val) ";\n" }
      for (t in line) print "  public static final class " t " {\n" line[t] "  }";
      print "}" }' "$A/R.txt" ${slim[$pkg]} > "$dir/R.java"
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.gartalin.app.tectotrak\n' \
  "$PWD/src/main/AndroidManifest.xml" "$A/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
