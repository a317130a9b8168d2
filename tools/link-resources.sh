#!/bin/sh
# Run by Maven (exec-maven-plugin) after the AARs are copied to target/aar: puts each AAR's classes
# in target/classes, links the app's resources with theirs through Debian's aapt into
# target/resources.ap_, compiles the AARs' R classes, and points Robolectric at the result.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/gen
mkdir -p $T/classes $T/gen $T/aar-unpacked $T/test-classes/com/android/tools
res="" pkgs=""
for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        # aapt 1 rejects aapt2's <id name="…"/> shorthand
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen --extra-packages "$pkgs" \
    -F $T/resources.ap_
# the committed R.java is the app's R
rm $T/gen/com/tortelio/restauEm/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
