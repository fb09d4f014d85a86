#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run in generate-sources:
# unpacks the AAR libraries (classes into target/classes, res for aapt), runs Debian's aapt over
# the app's, the stand-ins' and the libraries' res to make the R classes and the resource apk,
# writes Robolectric's test_config.properties and makes the replacement server's keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/aar-unpacked" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
for d in stubs/*/res; do
    [ -d "$d" ] && res_args+=(-S "$d")
done
packages=(com.roughike.bottombar)
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
        # aapt v1 rejects the <id name="x"/> shorthand of newer AARs.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # androidx.cardview.R is the first commit's own file.
        [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$T/generated-sources/r/androidx/cardview"

here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.lorderel.app
EOF

if [ -f stubs/server/keystore.sh ] && [ ! -f "$T/stubserver.jks" ]; then
    bash stubs/server/keystore.sh "$T/stubserver.jks"
fi
