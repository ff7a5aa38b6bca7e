#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put every AAR in target/aar.
# Maven puts no AAR on a class path, so each one's classes.jar (and libs/*.jar) is unpacked into
# target/classes, and its res/ goes to aapt with the app's own. aapt writes the resource table
# (target/app.ap_, which Robolectric loads) and the R class that each AAR's package gets; the app's
# own R.java is the hand-written one in src/main/java.
set -euo pipefail
cd target
rm -rf aar-res generated-sources/aapt && mkdir -p aar-res classes generated-sources/aapt
packages=() resdirs=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar-res/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 doesn't know the <id name=".."/> tag.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resdirs+=(-S "$dir/res")
  fi
done
rm -rf classes/META-INF
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F app.ap_ -J aar-res
# This aapt writes every --extra-packages R to one file, so each AAR's R is a copy of the app's.
for package in "${packages[@]}"; do
  mkdir -p "generated-sources/aapt/${package//.//}"
  sed "s/^package .*;/package $package;/" aar-res/R.java > "generated-sources/aapt/${package//.//}/R.java"
done
