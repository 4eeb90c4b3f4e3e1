#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:build-classpath wrote
# target/deps.cp. Does the AAR handling Maven cannot do:
#  1. unpack every .aar listed in target/deps.cp (from ~/.m2) into target/aar/<g>__<a>__<v>/
#  2. rewrite the few aapt2-only constructs aapt v1 rejects (in the unpacked copy only)
#  3. aapt package: R.java for the app and every library package -> target/generated-sources/r,
#     resources -> target/resources.ap_
#  4. unzip every AAR's classes.jar (+ libs/*.jar) into target/classes
#  5. write com/android/tools/test_config.properties into target/test-classes for Robolectric
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
M2=${M2:-$HOME/.m2/repository}
FW=${FW:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

fix_res() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<font name="([^"]+)">([^<]*)</font>#<item type="font" name="\1">\2</item>#g'
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
}

mkdir -p "$T/aar"
resargs=(-S "$BASE/src/main/res"); pkgs=(); jars=()
IFS=':' read -r -a files < "$T/deps.cp" || true
for f in "${files[@]}"; do
  [[ "$f" == *.aar ]] || continue
  rel=${f#"$M2"/}
  v=$(basename "$(dirname "$rel")"); a=$(basename "$(dirname "$(dirname "$rel")")")
  g=$(dirname "$(dirname "$(dirname "$rel")")" | tr / .)
  d="$T/aar/${g}__${a}__${v}"
  if [ ! -f "$d/.done" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q -o "$f"); fix_res "$d"; touch "$d/.done"; fi
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
done

# 3. resources (first -S wins on a clash: app, then AARs in Maven's dependency order)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${resargs[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

# 4. every AAR's classes into target/classes: the compiler plugin puts its output directory first on
#    javac's class path and surefire puts it on the test class path, so no system-scope dependency is
#    needed (a system-scope jar made here would be too late: Maven resolves it before this script runs)
if [ ! -f "$T/classes/.aar-classes" ] || [ "$T/deps.cp" -nt "$T/classes/.aar-classes" ]; then
  mkdir -p "$T/classes"
  for j in "${jars[@]}"; do unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes"; done
  touch "$T/classes/.aar-classes"
fi

# 5. Robolectric's binary-resources config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=pt.pelnonex.move_me3
EOF
echo "prepare.sh: ${#jars[@]} AAR jars unzipped, ${#pkgs[@]} R packages, $(( ${#resargs[@]} / 2 )) res dirs"
