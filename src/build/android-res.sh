#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for; pom.xml runs this in generate-sources.
# Maven copies the AARs under target/aar/main (the app's) and target/aar/test (test-only).
# This unpacks them, puts their classes on the class path (target/classes, target/test-classes),
# links the resources with Debian's aapt into target/resources.apk, writes every R class and
# tells Robolectric where the APK and the manifest are.
set -euo pipefail
base=$1
target=$base/target
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
res_args=(-S "$base/src/main/res")
packages=()

for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$kind/*/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds the app's AARs too: only the test-only ones are taken from it.
    [ "$kind" = test ] && [ -d "$target/aar/main/$(basename "$(dirname "$aar")")" ] && continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -oq "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -oq "$jar" -d "$classes"
    done
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 1 takes ids declared in values.xml only as <item type="id">.
      find "$dir/res" -name 'values*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.apk" \
  ${extra:+--extra-packages "$extra"}

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.qualador.smartcab
PROPS
