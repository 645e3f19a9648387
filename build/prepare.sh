#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, stages the source list,
# runs Debian's aapt to make R and the resource package, and writes Robolectric's test config.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t="$top/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# 1. AARs: classes (and bundled jars) onto the class path, res/ and package to aapt
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*'; done
    # Debian's aapt reads ids only in their long form
    grep -rlZ '<id name=' "$d/res" 2>/dev/null | xargs -0 -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' || true
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done

# 2. The staged source list: only what build/sources.txt names is compiled
rm -rf "$t/staged-src"; mkdir -p "$t/staged-src"
cd "$top/src/main/java"
grep -v '^\s*\(#\|$\)' "$top/build/sources.txt" | while read -r p; do
  case "$p" in
    stubs/java/*) (cd "$top/stubs/java" && cp -r --parents ${p#stubs/java/} "$t/staged-src/");;
    *) cp -r --parents $p "$t/staged-src/";;
  esac
done
cd "$top"

# 3. R and the resource package
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.tortefen.mykara | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.tortefen.mykara
P

# 4. The native engine's stand-in (stubs/native), on surefire's java.library.path
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$t/native"
gcc -O2 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libliveEffect.so" stubs/native/liveEffect.c -lm
