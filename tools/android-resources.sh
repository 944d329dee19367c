#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (it puts none on a class path), adds their classes to the
# class path, and packs the app's and the AARs' resources with Debian's aapt into the resources
# apk that Robolectric loads, with R classes for the AARs' packages.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
aar=$target/aar
rm -rf "$aar/main-x" "$aar/test-x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack DIR-OF-AARS OUT CLASSES-DIR
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
unpack "$aar/main" "$aar/main-x" "$target/classes"
unpack "$aar/test" "$aar/test-x" "$target/test-classes"

res=() packages=()
for d in "$aar"/main-x/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own R is committed; the generated copy is dropped.
rm -f "$target/generated-sources/r/ru/galtaria/app/R.java"
