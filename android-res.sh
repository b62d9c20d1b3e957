#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR into target/aars/.
# 1) puts each AAR's classes.jar + libs/*.jar onto the class path (unzipped into target/classes)
# 2) links app res + every AAR's res with Debian's aapt (aapt1) -> R.java for app + library packages, resource apk
# 3) writes com/android/tools/test_config.properties for Robolectric's binary resource mode
# 4) generates the kotlinx.android.synthetic view accessors from res/layout
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
res_args=(-S src/main/res -S stubs/res); extra=()
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}/; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  # aapt2-only syntax that aapt1 rejects: <id name=".."/>, format= on android: attrs in declare-styleable,
  # and forward @id/ references in layouts (aapt1 needs @+id/ there)
  if [ -d "$d"res ]; then
    find "$d"res -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' {} +
    find "$d"res -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
  fi
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  # the support library is there for dexter's classes only; its res clash with androidx core's
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] && [[ $aar != */support-compat-* ]]; then
    res_args+=(-S "${d}res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
  [ -d "$d"assets ] && cp -r "$d"assets/. "$T/assets/"
done
rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$PKG
PROPS
rm -rf "$T/generated-sources/synthetic"
java tools/SyntheticViews.java src/main/res/layout "$T/generated-sources/synthetic" "$PKG"
