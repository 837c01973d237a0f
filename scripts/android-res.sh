#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes) and links the
# Android resources with aapt2, writing R.java and Robolectric's test_config.properties.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
packages=()
links=()
for aar in $T/aar-main/*.aar $T/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes
  case "$aar" in $T/aar-test/*)
    [ -e "$T/aar-main/$name.aar" ] && continue
    out=$T/test-classes;;
  esac
  dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd $out && jar xf "../../$jar")
  done
  if [ -d "$dir/res" ] && [ "$out" = $T/classes ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    links+=(-R $T/flat/$name.zip)
    if [ -s "$dir/R.txt" ]; then
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FRAMEWORK \
  "${links[@]}" -R $T/flat/app.zip --auto-add-overlay --java $T/generated-sources/r --non-final-ids \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.torletec.dbsekycapi
PROPS
