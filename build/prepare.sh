#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes R with aapt, writes
# Robolectric's test_config.properties and builds the kyauth-jni stand-in.
#   $1 the build directory, $2 framework-res.apk to link against, $3 java.home (JNI headers)
set -euo pipefail
T=$1; shift
rm -rf "$T/maven-status"  # javac compiles the closure of the includes each time
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
unpack() {  # $1 folder of AARs, $2 where their classes go
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$1/$n"
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes
res=(); pkgs=()
for d in $T/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$1" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=kr.welvilin.kyauth
P
gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" stubs/kyauth-jni/kyauth-jni.c -o $T/native/libkyauth-jni.so
