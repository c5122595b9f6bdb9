#!/usr/bin/env bash
# Run by Maven: unpacks the AARs' classes into target/classes, links the resources into
# target/res.apk for Robolectric and generates R for the app and each library.
set -e
cd target
mkdir -p aar classes/com/android/tools gen
pkgs=com.syrafen.kangbaitest
res=()
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar)
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$d/res" ] || continue
  # forms that Android 10's aapt rejects
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr[^>]*name="android:/s/ format="[^"]*"//' -e '/"android:lStar"/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages "$pkgs" -F res.apk
# core reads this field, which the deleted lines would have made
find gen -name R.java -exec sed -i -E \
  's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn -encoding UTF-8 -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/res.apk" > classes/com/android/tools/test_config.properties
