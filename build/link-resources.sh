#!/usr/bin/env bash
# Part of the Maven build (pom.xml, phase generate-sources). Maven puts no AAR on a class path, so:
# - each AAR copied to $1 (copy-aars) is unpacked there; its classes.jar and libs/*.jar go into the
#   main output directory $2 (AARs under $1/test into the test output directory $3);
# - Debian's aapt links src/main/AndroidManifest.xml, src/main/res, src/main/assets and the AARs' res/
#   against the framework resources $5 into $4/resources.ap_, the resource package Robolectric reads
#   ($4/config/com/android/tools/test_config.properties says where it is), and writes the R classes
#   of the library packages to $4/r (library-r.py). The R.java files under src/main/java stay.
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 out=$4 framework=$5
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # unpack <aar> <classes dir>
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -f "$2/module-info.class"
}
for aar in "$aars"/*.aar; do unpack "$aar" "$classes"; done
for aar in "$aars"/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$test_classes"; done

# Names the framework defines; a library res folder that uses any other android: name is left out,
# but for declarations of such attributes in its styleables (their ids stand in its R.txt).
rm -rf "$out" && mkdir -p "$out/res" "$out/r" "$out/config/com/android/tools"
aapt dump resources "$framework" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:[a-z]*\/\([^:]*\):.*/\1/p' | sort -u > "$out/framework-names"
unknown_names() {
    grep -rhoE 'android:([a-z]+/)?[A-Za-z_][A-Za-z0-9_.]*' "$1" | sed -E 's/^android:([a-z]+\/)?//' | sort -u | comm -23 - "$out/framework-names" || true
}

res_args=(-S "$root/src/main/res") left_out=()
for dir in "$aars"/*/; do
    dir=${dir%/} res=${dir%/}/res
    [ -d "$res" ] || continue
    unknown=$(unknown_names "$res")
    if [ -n "$unknown" ] || grep -rqE '<id name=' "$res"; then
        # aapt's forms: <item type="id"> for <id>; no declarations of attributes it does not know
        cp -r "$res" "$out/res/$(basename "$dir")" && res=$out/res/$(basename "$dir")
        find "$res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        for name in $unknown; do
            find "$res" -name '*.xml' -exec sed -i "/<attr name=\"android:$name\"\/>/d" {} +
        done
        unknown=$(unknown_names "$res")
    fi
    if [ -n "$unknown" ]; then
        left_out+=("$(basename "$dir") ($(echo $unknown | cut -c1-60))")
    else
        res_args+=(-S "$res")
    fi
done
[ ${#left_out[@]} -eq 0 ] || printf 'link-resources: left out (newer than the framework): %s\n' "${left_out[@]}"

asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")
aapt package -f --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
    -I "$framework" -F "$out/resources.ap_" -J "$out" --output-text-symbols "$out"
python3 "$root/build/library-r.py" "$aars" "$out/R.txt" "$out/r" "$root/src/main/java"

cat > "$out/config/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ralvovex.valigate.app
PROPERTIES
