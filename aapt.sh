#!/bin/sh
# Run by Maven before compiling: unpacks the classes of the AARs that Maven copied into
# target/aar, and has Debian's aapt make R and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes
libs="" pkgs="com.bravimex.apps.library"
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$d/res" ] && libs="$libs -S $d/res"
    [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S src/test/res $libs \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/r --custom-package com.bravimex.scanner.core --extra-packages "$pkgs" -F $t/resources.ap_
