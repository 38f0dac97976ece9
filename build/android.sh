#!/usr/bin/env bash
# The Android part of the Maven build, run at generate-sources:
# unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the class path
# (target/classes, target/test-classes), compiles src/main/res with each AAR's res through Debian's aapt into
# the R classes (this app's package and every AAR's) and the resource apk, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
res=(-S "$root/src/main/res")
packages=()
for kind in main test; do
    out=$t/classes
    [ "$kind" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t/aar/$kind"/*.aar; do
        d=${aar%.aar}
        [ -d "$d" ] || unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
        if [ "$kind" = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
config=$t/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat > "$config" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obtazo.android.biu
PROPERTIES
