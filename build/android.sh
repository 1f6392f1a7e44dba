#!/bin/bash
# Build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar
# (their classes.jar into target/classes), builds the resource table with Debian's aapt from the
# app's res and the libraries' res, compiles the libraries' R classes with the ids of that table,
# and writes the test_config.properties through which Robolectric finds manifest and resources.
set -euo pipefail
target=$1
work=$target/android
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work/assets" "$classes" "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    # aapt 1 reads ids only in the long form, and its framework has no android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$work/gen"
mkdir -p "$work/gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -F "$work/resources.ap_" -J "$work/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# This aapt writes one R.java however many packages it is given: each library package gets a copy.
base=$(find "$work/gen" -name R.java | head -1)
mv "$base" "$work/R.java.base"
rm -rf "$work/gen"
for pkg in "${packages[@]}"; do
  mkdir -p "$work/gen/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$work/R.java.base" > "$work/gen/${pkg//.//}/R.java"
done
# The app keeps its own R.java (src/main/java): one R class.
rm -f "$work/gen/pe/evmedex/imou/piloto/R.java"
find "$work/gen" -name R.java > "$work/r-sources"
javac -nowarn -d "$classes" @"$work/r-sources"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=pe.evmedex.imou.piloto
PROPS
