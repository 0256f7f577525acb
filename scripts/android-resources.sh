#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on Maven's class paths and makes R and the resource
# package with Debian's aapt. Run by Maven in generate-sources (see pom.xml); needs bash, unzip,
# jar and aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar-unpacked"
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"
res_args=()
packages=()
unpack() { # $1: folder of AARs, $2: classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    mkdir -p "$work/$name"
    (cd "$work/$name" && jar xf "$aar")
    for j in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
      [ -e "$j" ] && (cd "$2" && jar xf "$j")
    done
    rm -rf "$2/META-INF/MANIFEST.MF"
    if [ -d "$work/$name/res" ] && [ "$2" = "$target/classes" ]; then
      res_args+=(-S "$work/$name/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"
rm -rf "$target/aar-files" "$target/aar-test-files"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
