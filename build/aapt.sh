#!/usr/bin/env bash
# Compiles src/main/res with the unpacked AARs' res/ into target/resources.ap_ (Debian's aapt 1
# against API-29 framework-res), writes the library R classes into target/generated-sources/r and
# Robolectric's test_config.properties. The committed R classes of the app and of
# androidx.recyclerview stay the source of truth: res/values/public.xml pins their ids.
set -euo pipefail
base=$1 target=$base/target aars=$base/target/aars
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --non-constant-id -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
rm -f "$gen/com/garlevan/android/mikrotikhome/R.java" "$gen/androidx/recyclerview/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garlevan.android.mikrotikhome
PROPS
