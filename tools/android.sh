#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, compiles
# src/main/res with the AARs' res into target/resources.ap_ with Debian's aapt,
# writes the libraries' R classes and BuildConfig, and points Robolectric at the result.
# Usage: tools/android.sh TARGET_DIR VERSION_NAME VERSION_CODE
set -euo pipefail
target=$1 version_name=$2 version_code=$3
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/android
work=$target/aar-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        # the test copy holds every scope: the main AARs stay in main
        [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
        dir=$work/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"; rm -f "$classes/META-INF/MANIFEST.MF"
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 reads neither <id name=...> shorthand nor the lStar attribute
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e '/android:lStar/d' -e 's/ android:lStar="[^"]*"//g' {} +
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
            [ -n "$pkg" ] && packages+=("$pkg")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework-res predates API 31: aapt gets the manifest without the attributes it lacks
sed -e '/android:dataExtractionRules=/d' -e '/android:localeConfig=/d' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$work/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$extra" --version-name "$version_name" --version-code "$version_code" \
    --min-sdk-version 26 --target-sdk-version 34
# The app's own R class is src/main/java/com/alderex/app/R.java (its ids are pinned by res/values/public.xml).
rm -f "$gen/com/alderex/app/R.java"

mkdir -p "$gen/com/alderex/app"
cat > "$gen/com/alderex/app/BuildConfig.java" <<EOF
package com.alderex.app;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.alderex.app";
    public static final String VERSION_NAME = "$version_name";
    public static final int VERSION_CODE = $version_code;
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.alderex.app
EOF
