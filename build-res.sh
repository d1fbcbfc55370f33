#!/bin/sh
# Unpacks the aar libraries that Maven copied to target/aar and target/aar-test: their classes go
# to target/classes (target/test-classes for the test ones), their resources into aapt, which
# writes R for the app and each library and packs target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        dir=exploded/$1/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar")
        for lib in "$dir"/libs/*.jar; do
            if [ -f "$lib" ]; then (cd "$2" && jar xf "$OLDPWD/$lib"); fi
        done
    done
}
unpack aar classes
unpack aar-test test-classes
rm -rf classes/META-INF test-classes/META-INF
res="" packages=""
for dir in exploded/aar/*; do
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res="$res -S $dir/res"; fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$package"
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J generated-sources/r \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
