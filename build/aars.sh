#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/$1 (main or test):
# their classes go into target/classes (main) or target/test-classes (test). For main, aapt then
# writes R for the app and for each library's package, and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1
aars=target/aars/$kind
classes=target/classes
[ "$kind" = test ] && classes=target/test-classes
mkdir -p "$classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
[ "$kind" = test ] && exit 0
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
