#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in
# target/aars (classes into target/classes) and target/test-aars (into target/test-classes),
# then has aapt make R for galbeza.framework and each library package, and the resource
# package that Robolectric reads (target/resources.ap_).
set -euo pipefail
target=$1
android_jar=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for dir in aars test-aars; do
    [ "$dir" = aars ] && classes="$target/classes" || classes="$target/test-classes"
    for aar in "$target/$dir"/*.aar; do
        [ -e "$aar" ] || continue
        out="$target/unpacked/$(basename "$aar" .aar)"
        rm -rf "$out" && mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        if [ "$dir" = aars ] && [ -d "$out/res" ]; then
            res_args+=(-S "$out/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$android_jar" \
    -A "$base/src/main/assets" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
