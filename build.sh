#!/usr/bin/env bash
# Run by Maven (pom.xml, phase generate-sources) with the JDK's home as $1: unpacks the AndroidX
# AARs that dependency:copy put in target/aars and target/test-aars, links the app's and their
# resources with Debian's aapt into every R.java and target/resources.ap_, and builds the native
# stand-in stubs/confessions.c into target/native/libconfessions.so.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native

unpack() { # unpack AAR, class folder: its classes (with META-INF/*.kotlin_module) go to the folder
  local d=$T/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -d "$2"
}

res=() pkgs=()
for a in $T/aars/*.aar; do
  unpack "$a" $T/classes
  d=$T/aar/$(basename "$a" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  v=$d/res/values/values.xml
  [ -f "$v" ] && sed -i -E -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e '/<attr name="android:lStar"\/>/d' "$v"
done
for a in $T/test-aars/*.aar; do unpack "$a" $T/test-classes; done

# Android 10's framework-res knows no "microphone" service type (API 30): aapt links a copy without it.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" stubs/confessions.c \
  -o $T/native/libconfessions.so
