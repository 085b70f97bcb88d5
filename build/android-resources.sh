#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml): unpacks the AARs that maven-dependency-plugin copied into
# target/aars, puts their classes on the class paths, builds the library R classes and the resources apk with
# Debian's aapt, checks that aapt kept every id of the committed R.java, and writes Robolectric's test config.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
unpacked=$target/aar-unpacked
rm -rf "$gen" "$unpacked"
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Android 10's aapt rejects the <id name="x"/> shorthand and knows no android:lStar (API 31).
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr[^>]*name="android:lStar"/d' -e 's#android:lStar="[^"]*"##g' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -nE 's/.*<manifest[^>]*package="([^"]+)".*/\1/p; s/^[[:space:]]*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -m -J "$gen" --extra-packages "$extra" \
    --non-constant-id --rename-manifest-package ru.vremyadel.agent -F "$target/resources.apk"

# The committed R.java stays the app's R class; res/values/public.xml pins its ids, and any other id fails here.
app_r=$gen/ru/fentaro/kids/agent/R.java
ids() {
    local type="" line name value
    while IFS= read -r line; do
        if [[ $line =~ class\ ([a-z]+)\  ]]; then type=${BASH_REMATCH[1]}
        elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ *=\ *([0-9a-fA-Fx]+) ]]; then
            name=${BASH_REMATCH[1]}; value=${BASH_REMATCH[2]}
            echo "$type.$name $((value))"
        fi
    done < "$1" | sort
}
missing=$(comm -23 <(ids "$base/src/main/java/ru/fentaro/kids/agent/R.java") <(ids "$app_r"))
if [ -n "$missing" ]; then
    echo "aapt gave other ids than the committed R.java for:" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$app_r"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=ru.fentaro.kids.agent
PROPS
