#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks every AAR in target/aar, puts its
# classes into target/classes, and runs Debian's aapt over the manifest and the AARs' resources to
# make the R classes (target/generated-sources/r) and the resource APK that Robolectric reads.
# Usage: android-resources.sh <target dir> <AndroidManifest.xml>
set -euo pipefail
target=$1
manifest=$2
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/test-config/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.example$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.example --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
EOF
