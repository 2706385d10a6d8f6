#!/usr/bin/env bash
# Run by the build (generate-sources) with the target folder as its argument. Maven puts no AAR on
# a class path, so this unpacks the AARs that copy-dependencies left in <target>/aar: their classes
# go to target/classes (compile and runtime scope) or target/test-classes (test scope), and their
# resources are linked with the app's by Debian's aapt into the R classes and the resource package
# that Robolectric reads.
set -euo pipefail
t=$1
res=()
pkgs=
for scope in compile runtime test; do
    dest=$t/classes
    if [ "$scope" = test ]; then dest=$t/test-classes; fi
    mkdir -p "$dest"
    for aar in "$t/aar/$scope"/*.aar; do
        if [ ! -e "$aar" ]; then continue; fi
        d=$t/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
        done
        if [ "$scope" != test ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
        fi
    done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs%:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
echo "android_resource_apk=$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
