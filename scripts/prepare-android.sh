#!/usr/bin/env bash
# Build step run by Maven (generate-sources): R and the resource APK from Debian's aapt, then the
# classes of each AAR that the dependency plugin copied, into the main or the test class folder.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/generated-sources/r target/classes target/test-classes
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
for aar in target/aar-test/*.aar; do
  dest=target/test-classes
  [ -e "target/aar/$(basename "$aar")" ] && dest=target/classes
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -p "$aar" classes.jar > target/aar-classes.jar
    unzip -qo target/aar-classes.jar -d "$dest"
  fi
done
