#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX/Material AARs, makes the word-list
# assets, links the resources with Debian's aapt into R.java and target/resources.ap_, builds
# libnative-lib.so with g++ and writes Robolectric's test_config.properties.
# Usage: build/android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
T=$1
JH=$2
B=$(cd "$(dirname "$0")/.." && pwd)
M=$B/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/assets" "$T/native" "$T/generated-sources/r" "$T/test-config/com/android/tools"

# 1. AARs: classes into target/classes, res patched for aapt 10
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    [ -d "$d" ] && continue
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
            -e 's#"@id/#"@+id/#g' {} +
    fi
done

# 2. assets: the project's own and the word lists
cp -r "$M/assets/." "$T/assets/"
java "$B/build/Dictionaries.java" "$T/assets"

# 3. resources: R.java and the resource APK (with the assets)
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find "$M/res" "$M/assets" "$M/AndroidManifest.xml" -newer "$T/resources.ap_" | head -1)" ]; then
    res=()
    for d in "$T"/aar/*/res; do res+=(-S "$d"); done
    rm -rf "$T/generated-sources/r"
    mkdir -p "$T/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M "$M/AndroidManifest.xml" -S "$M/res" "${res[@]}" \
        -A "$T/assets" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
    app_r=$T/generated-sources/r/com/minovel/duplikat/R.java
    sed -i 's/public static final class/public static class/' "$app_r"
    # each library reads its own R: a small one whose nested classes extend the app's
    for d in "$T"/aar/*; do
        [ -s "$d/R.txt" ] || continue
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ "$pkg" = com.minovel.duplikat ] && continue
        f=$T/generated-sources/r/${pkg//.//}/R.java
        [ -f "$f" ] && continue
        mkdir -p "$(dirname "$f")"
        { echo "package $pkg;"
          echo "public final class R {"
          for t in $(cut -d' ' -f2 "$d/R.txt" | sort -u); do
              echo "    public static final class $t extends com.minovel.duplikat.R.$t {}"
          done
          echo "}"; } > "$f"
    done
fi

# 4. the native engine
so=$T/native/libnative-lib.so
if [ ! -f "$so" ] || [ -n "$(find "$M/cpp" -newer "$so" | head -1)" ]; then
    g++ -std=c++17 -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" "$M"/cpp/*.cpp -o "$so"
fi

# 5. Robolectric's view of the app
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.minovel.duplikat
EOF
