#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), builds the
# resource apk with aapt (R for the libraries' packages into target/generated-sources/r), and
# lays out the release server stand-in's folder target/release from stubs/.
set -euo pipefail
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar"
res_args=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$OLDPWD/$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A "$cap/assets" \
    -J "$target/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$extra" -F "$target/resources.ap_"

rm -rf "$target/release" && mkdir -p "$target/release"
cp stubs/release/*.json "$target/release/"
(cd stubs/engine && jar cfM "$OLDPWD/$target/release/engine.zip" .)
(cd stubs/app && jar cfM "$OLDPWD/$target/release/app.apk" .)
