#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes on the
# class path (target/classes), links the app's res with theirs through aapt into target/resources.ap_
# with the libraries' R classes, and tells Robolectric where the manifest and the resources are.
set -euo pipefail
target="$PWD/target"
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -m -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The hand-written R.java is the app's R.
rm -f "$target/generated-sources/r/com/dalvorix/staff/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dalvorix.staff
EOF
