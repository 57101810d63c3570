#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that target/aar holds on the class path
# (target/classes, or target/test-classes for the test-only androidx.test ones) and makes R with Debian's aapt
# from src/main/res, the AARs' res/ folders and the manifest. An apklib (ViewPagerIndicator) is unpacked whole:
# its src/ is a source root (pom.xml), its res/ goes to aapt.
set -euo pipefail
target=${1:-target}
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=(com.valnelin)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$target/classes"
  case "$name" in androidx.test*) out="$target/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for apklib in "$target"/aar/*.apklib; do
  [ -e "$apklib" ] || continue
  dir="$target/aar-x/$(basename "$apklib" .apklib)"
  unzip -q -o "$apklib" 'src/*' 'res/*' AndroidManifest.xml -d "$dir"
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"
