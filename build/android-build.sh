#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml from the project's root:
#   resources     unpack the AARs onto the class paths, then aapt makes R and target/resources.ap_
#   native JAVA_HOME   gcc builds the libapkpatch stand-in (stubs/native) into target/native
set -euo pipefail
T="$PWD/target"

case "$1" in
resources)
    # Each AAR into its own folder, its classes.jar (and libs/*.jar) into the class folder.
    for scope in main test; do
        classes=$T/classes
        [ $scope = test ] && classes=$T/test-classes
        mkdir -p "$classes"
        for aar in "$T/aar/$scope"/*.aar; do
            [ -e "$aar" ] || continue
            dir="${aar%.aar}"
            rm -rf "$dir" && mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -e "$j" ] && (cd "$classes" && jar xf "$j")
            done
        done
    done

    # aapt 1 rejects <id name=.../>; the packages that own resources get an R of their own.
    res_args=(-S src/main/res)
    packages=()
    for dir in "$T"/aar/main/*/; do
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    mkdir -p $T/generated-sources/aapt
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A stubs/host/assets \
        --custom-package com.jalvevel.unityplayer --extra-packages "$extra" \
        -J $T/generated-sources/aapt -F $T/resources.ap_

    # Robolectric reads the manifest and the resource package from here.
    mkdir -p $T/test-classes/com/android/tools
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
        "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" \
        > $T/test-classes/com/android/tools/test_config.properties
    ;;
native)
    mkdir -p $T/native
    gcc -shared -fPIC -I"$2/include" -I"$2/include/linux" -I$T/native/include \
        -o $T/native/libapkpatch.so stubs/native/apkpatch.c
    ;;
esac
