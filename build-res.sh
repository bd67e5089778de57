#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and compiles the resources with Debian's aapt:
# R for the app and for each library package, and the resource table Robolectric loads.
set -euo pipefail
out=${1:-target}
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
res=() pkgs=()
for aar in "$out"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
abs=$(cd "$out" && pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$abs/resources.ap_
android_custom_package=com.lorsalix.petlove
EOT
