#!/bin/sh
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied into target/aar/<scope>/,
# puts their classes beside the app's (test ones beside the tests) and compiles the resources with aapt.
set -e
cd target/aar
res= packages=
for aar in */*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  case $aar in
    test/*) classes=../test-classes ;;
    *) classes=../classes
       [ ! -d "$dir/res" ] || res="$res -S target/aar/$dir/res"
       packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")" ;;
  esac
  unzip -qo "$dir/classes.jar" -d "$classes"
done
# aapt1 does not know <id name="x"/>.
sed -i 's/<id name=/<item type="id" name=/g' */*/res/values/values.xml
cd ../..
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J target/generated-sources/aapt -F target/resources.ap_
# The app's own R.java is committed.
rm target/generated-sources/aapt/com/welvinex/welvinex/R.java
