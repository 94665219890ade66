#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aar/{main,test},
# puts their classes on the main and test class paths, and links the app's and the AARs' resources
# and the app's assets with Debian's aapt into target/app.apk (Robolectric's resource APK). The
# AARs' R classes go to target/generated-sources/aapt; the app's own R.java stays in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
res=(-S src/main/res)
packages=()
for scope in main test; do
    out="$PWD/$T/classes"
    [ "$scope" = test ] && out="$PWD/$T/test-classes"
    for aar in "$T"/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$PWD/$T/aar/x/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
        fi
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/app.apk"
rm -rf "$T/generated-sources/aapt/game"
