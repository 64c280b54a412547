#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts their
# classes beside the app's, compiles the app's and the AARs' res/ with Debian's aapt into one resource apk with
# R for each package, and hands that apk to Robolectric through com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
main=$root/src/main
t=$root/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 refuses <id name="x"/>; <item type="id" name="x"/> is the same resource.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=cz.solnenex.amos.renewableenergysources
EOF
