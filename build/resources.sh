#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test}: their classes
# go to target/classes (test-only AARs to target/test-classes), their res is linked with the app's
# by aapt, which writes R for the app and every library (androidx.recyclerview.R is in src/main/java).
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar/x
RES="-S src/main/res"
PKGS=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -f "$T/aar/main/$name.aar" ] && continue; out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    dir=$T/aar/x/$name
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's <id name="..."/> tag.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +
        RES="$RES -S $dir/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && PKGS="$PKGS:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK $RES \
    --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
