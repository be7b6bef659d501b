#!/usr/bin/env bash
# Run by Maven (generate-sources): brings Capacitor Android from npm, extracts the libraries that
# the dependency plugin copied to target/libs and target/test-libs, and has Debian's aapt make the
# R classes and the resources.ap_ that Robolectric loads.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/assets $t/gen
if [ ! -d $t/capacitor ]; then
    (cd $t && npm pack -q @capacitor/android@8.6.0 >/dev/null && tar xzf capacitor-android-8.6.0.tgz && mv package/capacitor capacitor)
fi

packages=com.getcapacitor.android res=""
for lib in $t/libs/* $t/test-libs/*; do
    out=$t/classes; [[ $lib == $t/test-libs/* ]] && out=$t/test-classes
    [[ $lib == *.jar ]] && { unzip -qo "$lib" -d $out; continue; }
    dir=$t/aar/$(basename "$lib" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ -d "$dir/res" ] && [[ $lib != $t/test-libs/* ]] || continue
    # aapt 1 knows API 29: drop folders for later versions and the attributes and tags it lacks.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
    res="$res -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$package" = androidx.viewpager ] || packages="$packages:$package"
done

cp -r src/main/assets/. $t/capacitor/src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S $t/capacitor/src/main/res $res -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages "$packages" \
    -F $t/resources.ap_
# The committed R stays the only one of its package (androidx.viewpager gets none from aapt).
rm $t/gen/com/garvato/app/R.java

mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
