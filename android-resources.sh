#!/bin/bash
# Run by Maven in generate-sources: unpacks the AAR dependencies (whose paths the dependency
# plugin wrote to target/aars-*.txt), puts their classes on the class path, links the app's
# resources with theirs through aapt into R.java and target/resources.ap_, and tells Robolectric
# where the manifest and the resources apk are.
set -e
cd "$(dirname "$0")"
FRAMEWORK_RES="$1"
TARGET="$PWD/target"
mkdir -p "$TARGET/aars" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/r"

# unpack AAR OUTPUT_DIR: the AAR's folder under target/aars; its jars go into OUTPUT_DIR
unpack() {
    local dir="$TARGET/aars/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
    AAR_DIR="$dir"
}

MAIN_AARS=$(tr ':' '\n' < "$TARGET/aars-main.txt")
RES_ARGS=()
PACKAGES=()
for aar in $MAIN_AARS; do
    unpack "$aar" "$TARGET/classes"
    if [ -d "$AAR_DIR/res" ]; then RES_ARGS+=(-S "$AAR_DIR/res"); fi
    if [ -s "$AAR_DIR/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AAR_DIR/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(tr ':' '\n' < "$TARGET/aars-test.txt"); do
    if ! grep -qxF "$aar" <<< "$MAIN_AARS"; then unpack "$aar" "$TARGET/test-classes"; fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res "${RES_ARGS[@]}" -J "$TARGET/generated-sources/r" \
    --extra-packages "$EXTRA" -F "$TARGET/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
EOF
