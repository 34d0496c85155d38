#!/bin/bash
# Unpacks the AARs that the pom copies to target/aar: their classes go to target/classes (so they are
# on the compile and test class path), and Debian's aapt makes R and the resource APK that Robolectric
# reads from src/main/res together with their res.
set -e
cd "$(dirname "$0")/.."
T=target
res=()
pkgs=()
mkdir -p $T/classes $T/generated-sources/r
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
