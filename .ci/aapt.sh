#!/bin/bash
# Unpacks the support library AARs, puts their classes on the build path and links all resources
# with Debian's aapt into R.java and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-res; mkdir -p $t/aar-res $t/classes $t/generated-sources/r $t/test-classes/com/android/tools src/main/assets
res=(-S src/main/res); pkgs=()
for f in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$f" .aar); mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -0 amr -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.velvevel.awing.campursarikoplo\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $t/test-classes/com/android/tools/test_config.properties
