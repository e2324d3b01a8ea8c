#!/usr/bin/env bash
# Unpacks the AARs copied to target/aar, puts their classes into target/classes and
# makes R and the resources APK with aapt; Robolectric reads test_config.properties.
set -e
res_apk="$1"
top=$(pwd)
out=target
mkdir -p $out/classes/com/android/tools $out/generated-sources/r
res=(); pkgs=()
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$res_apk" -J $out/generated-sources/r -F $out/resources.ap_ ${extra:+--extra-packages $extra}
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=net.quatavik.android.barcode2win
PROPS
