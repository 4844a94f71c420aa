#!/bin/sh
# generate-sources step. Maven has copied the AARs into target/aar-main and target/aar-test.
# 1. unzip each AAR; its classes.jar (and libs/*.jar) go into target/classes (test AARs: target/test-classes)
# 2. aapt compiles src/main/res plus every AAR's res/ into target/resources.ap_ and R.java files
# 3. test_config.properties tells Robolectric where the manifest and the resource APK are
set -eu
T=target; M=${MANIFEST:-src/main/AndroidManifest.xml}; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
S=""; P=""
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in $T/aar-$scope/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S="$S -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # an R class for each library whose R.txt is not empty; this one is already in src/main/java
    [ -s "$d/R.txt" ] && [ "$pkg" != androidx.lifecycle.viewmodel.ktx ] && P="$P:$pkg"
  done
done
rm -rf $T/aar-main $T/aar-test   # copied afresh by the next build, so no stale versions pile up
# aapt1 knows no <id> tag, and API 29's framework has no android:lStar (API 31)
for v in $T/aar/*/res/values/values.xml; do
  [ -f "$v" ] && sed -i -e 's#<id name=#<item type="id" name=#' -e '/<attr name="android:lStar"\/>/d' "$v"
done
aapt package -f -m --auto-add-overlay -M "$M" -S src/main/res $S -I $FW \
  --extra-packages "${P#:}" -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: give it the slot of its own app:lStar
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kiwi.file.app\n' \
  "$PWD/$M" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
