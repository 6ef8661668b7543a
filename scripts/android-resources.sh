#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied and links the app's resources with Debian's aapt.
#   android-resources.sh TARGET        AARs of the app: classes into TARGET/classes, R classes into
#                                      TARGET/generated-sources/r, resources into TARGET/resources.ap_
#   android-resources.sh TARGET test   AARs of the tests: classes into TARGET/test-classes
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
scope=${2:-main}
classes="$target/classes"
[ "$scope" = test ] && classes="$target/test-classes"
mkdir -p "$classes"

res_args=()
packages=()
for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ "$scope" = main ]; then
        # this aapt does not know the <id name=.../> tag; <item type="id" .../> means the same
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "$scope" = test ] && exit 0

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# where Robolectric finds the manifest and the linked resources
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tortario.signalchecklite
CONFIG
