#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and links the resources with Debian's aapt:
# the AARs' classes go to target/classes, R classes to target/generated-sources/r,
# the linked resources to target/resources.ap_ (read by Robolectric).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aapt" "$target/classes" "$target/generated-sources/r" "$target/aar-res"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "../../$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # this aapt is older than the AARs: rewrite what it cannot read
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\/>/d'
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res is API 29, which has no "microphone" service type (API 30): aapt links a copy
# without it; Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/foregroundServiceType="microphone|location"/foregroundServiceType="location"/' \
  src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" "${res[@]}" \
  -A src/main/assets ${extra:+--extra-packages "$extra"} -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
