#!/usr/bin/env bash
# Makes R (for com.eltalio.pooleno, ir.beltetra.android.sdk and each AndroidX library with resources)
# and the binary resources that Robolectric loads, with Debian's aapt. Called by Maven at
# generate-sources with the runtime class path as its only argument.
set -euo pipefail
cd "$(dirname "$0")/.."
GEN=target/generated-sources/r
OUT=target/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$GEN" "$OUT"
args=(); pkgs=(ir.beltetra.android.sdk)
IFS=: read -ra entries <<<"${1:-}"
for jar in "${entries[@]}"; do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  dir=$OUT/$(basename "${aar%.aar}")
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true)
    rm -rf "$dir"/res/*-v3[0-9]*
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    args+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" -J "$GEN" -F target/resources.ap_
