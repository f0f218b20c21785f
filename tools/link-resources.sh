#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, and links the
# app's resources with theirs through Debian's aapt: R.java for the app and every library package, the
# resource table Robolectric loads, and Robolectric's test_config.properties.
# Usage: tools/link-resources.sh [output dir, default target]. Any other output dir only links (a check).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "${1:-$top/target}" && cd "${1:-$top/target}" && pwd)
aars="$top/target/aar"
unpacked="$aars/unpacked"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

if [ "$out" = "$top/target" ]; then
  rm -rf "$unpacked" && mkdir -p "$unpacked" "$out/classes"
  for aar in "$aars"/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    # aapt v1 does not read <id name="x"/> in values files.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  done
  # AARs only the tests use (androidx.test, espresso): their classes go to target/test-classes.
  for aar in "$aars"/test/*.aar; do
    [ -f "$aars/$(basename "$aar")" ] && continue
    unzip -qo "$aar" classes.jar -d "$out/test-aar" && unzip -qo "$out/test-aar/classes.jar" -d "$out/test-classes"
  done
fi
[ -d "$unpacked" ] || { echo "AARs are not unpacked yet: run mvn -B generate-sources first" >&2; exit 1; }

resdirs=() packages=(github.com.st235.lib_expandablebottombar com.google.android.gms.oss.licenses)
[ -d "$top/stubs/res" ] && resdirs+=(-S "$top/stubs/res")
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelvotia.AnimeChart\n' \
  "$top/src/main/AndroidManifest.xml" "$out/resources.ap_" > "$config/test_config.properties"
