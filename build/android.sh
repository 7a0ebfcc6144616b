#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class path,
# compiles the resources with aapt into R classes and a resource apk that Robolectric reads,
# and builds the dordevel-pty JNI library. Maven runs it at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native

# 1. AARs: unpack each, main ones' classes into target/classes, androidx.test ones' into test-classes.
res_args=() packages=()
for dir_out in "$T/aars:$T/classes" "$T/test-aars:$T/test-classes"; do
  src=${dir_out%%:*} out=${dir_out#*:}
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    x=${aar%.aar}
    if [ ! -d "$x" ] || [ "$aar" -nt "$x" ]; then
      rm -rf "$x" && unzip -q -o "$aar" -d "$x"
      [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
    fi
    if [ -s "$x/R.txt" ]; then
      if [ -d "$x/res" ]; then   # aapt v1 reads <id name=".."/> only as <item type="id" ..>, and API 29 has no android:lStar
        find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$x/res")
      fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 2. Resources: R for this app and for each AAR whose code reads its own R, plus the resource apk.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/org/dordevel/terminal/R.java   # the hand-written R.java holds the same ids
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
PROPS

# 3. The dordevel-pty JNI library.
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/native/libdordevel-pty.so src/main/c/dordevel_pty.c -lutil
