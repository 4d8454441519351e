#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in the initialize phase):
# puts the classes of each AAR in target/aar on the class path (target/classes), links the
# resources with aapt, and builds the engine stand-in library with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

for aar in "$T"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$T/classes" && jar xf "../aar/$(basename "$dir")/classes.jar")
    fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"

# The AndroidX R classes whose ids ComponentActivity uses; the app's own R stays the committed one.
libs=(activity lifecycle-runtime lifecycle-viewmodel savedstate)
args=()
for lib in "${libs[@]}"; do
    # Debian's aapt predates the <id name=".."/> tag these AARs use.
    sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' "$T/aar/$lib/res/values/values.xml"
    args+=(-S "$T/aar/$lib/res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/valvozo/godhand/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valvozo.godhand
PROPS

JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$T/native/libgodhand_android.so" stubs/native/godhand_android.c -liso9660 -lm
