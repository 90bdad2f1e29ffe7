#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the .aar libraries that copy-dependencies put
# in target/aars, puts their classes on the build path (target/classes), and packages their
# resources with the app's own through aapt into target/resources.ap_, which Robolectric reads.
# aapt also writes the libraries' R classes; the app keeps its own R in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
target=target
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$target/classes" "$gen"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's R is src/main/java/org/telbenor/rokucontrol/R.java; public.xml pins its values.
rm "$gen/org/telbenor/rokucontrol/R.java"

config=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat > "$config" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=org.telbenor.rokucontrol
EOF
