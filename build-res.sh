#!/bin/bash
set -e
T=$PWD/target
rm -rf "$T/aar/x" "$T/gen"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/gen" "$T/assets" "$T/aar/x"
RES=() PKGS=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$name dest=$T/test-classes
  unzip -qo "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then
    dest=$T/classes
    if [ -d "$dir/res" ]; then
      sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir"/res/values*/*.xml 2>/dev/null || true
      RES+=(-S "$dir/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/gen" -F "$T/fluent.ap_"
rm "$T/gen/com/evdatra/fluent/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/fluent.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.evdatra.fluent
P
