#!/usr/bin/env bash
# Makes the Android parts that Maven can't: unpacks the AARs' classes into target/classes, packages
# src/main/res with the libraries' res through Debian's aapt (generating the R classes), and tells
# Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/generated-sources/r $T/classes $T/aar-x $T/aar-res $T/test-classes/com/android/tools $T/assets
res=(); pkgs=(com.caltefen.appresources com.galnevik.internal.baseui)
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar); x=$T/aar-x/$n
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    case "$n" in com.android.support.*|android.arch.*) out=$T/support-classes;; *) out=$T/classes;; esac
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
  fi
  # support 28: classes only, for javac; the pom removes them again before the tests (process-classes)
  case "$n" in com.android.support.*|android.arch.*) continue;; esac
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    [ -d $T/aar-res/$n ] || python3 build/fixres.py "$x" $T/aar-res/$n >/dev/null
    res+=(-S $T/aar-res/$n/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1))
  fi
done
cp -r $T/support-classes/. $T/classes/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -I $FW -F $T/resources.ap_
# the R classes are compiled here, so that they replace src/main/java/androidx/cardview/R.java (left out:
# its ids are not the ones aapt gives, and the classes must match the packaged table)
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn -d $T/classes @$T/r-sources.txt
B=$(pwd)/$T
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.sellanor.sellanor\n' \
  "$B/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" "$B/assets" > $T/test-classes/com/android/tools/test_config.properties
