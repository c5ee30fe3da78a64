#!/usr/bin/env bash
# Build step (generate-sources): Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in <target>/aars has its classes (and libs/*.jar) unpacked into
# <target>/classes; then Debian's aapt compiles src/main/res with every AAR's res into R
# (<target>/generated-sources/r) and the resource apk that Robolectric reads through
# com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null
    done
    # androidx.core (for the DFU library) redeclares support-compat's attributes, which aapt
    # refuses; its R is made from the support library's resources of the same names.
    case $(basename "$dir") in
        androidx.*) ;;
        *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.telnoria.inpeakmanager
PROPS
