#!/bin/bash
# Puts the support library AARs on the class path and compiles the app's resources with theirs.
# Maven copies the AARs to TARGET/aar; this unzips each, puts its classes in TARGET/classes
# (androidx.test's AARs, which Robolectric brings, in TARGET/test-classes), runs Debian's aapt
# once over the app's and the AARs' resources (R in TARGET/generated-sources/r, the resource
# package in TARGET/resources.ap_) and tells Robolectric where both are.
set -e
TARGET=$(cd "$1" && pwd)
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$TARGET/aars" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"
res=()
pkgs=()
for aar in "$TARGET"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$TARGET/aars/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        out="$TARGET/classes"
        case "$name" in androidx.test.*) out="$TARGET/test-classes";; esac
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" -A "$BASE/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
EOF
