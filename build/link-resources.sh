#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (there is no Android Gradle plugin here) and puts
# the AARs' classes on the class path, since Maven puts no AAR on one.
#   build/link-resources.sh        main AARs: classes into target/classes, R for the app and each library
#   build/link-resources.sh test   test-only AARs: classes into target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar-dir dest
    for j in "$1"/classes.jar "$1"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
}

if [ "${1:-}" = test ]; then
    mkdir -p $T/test-classes
    for aar in $T/aars-test/*.aar; do
        [ -f "$aar" ] || continue
        [ -f "$T/aars/$(basename "$aar")" ] && continue
        d=$T/aar-x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        unpack_classes "$d" $T/test-classes
    done
    exit 0
fi

# aapt v1 against the API-29 framework rejects some stock AAR resources; these edits are made on
# the extracted copies only.
patch_res() {
    local res=$1
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
    find "$res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s#<id name="([^"]*)"\s*/>#<item name="$1" type="id"/>#g;
        s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g;
        s#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr $1#g;
        s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;
        s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;
    ' {} +
    find "$res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    # <macro> resources are aapt2 only: inline their values where they are used, then drop them.
    MACROS=$(cat "$res"/values/*.xml | perl -ne 'print "$1\t$2\n" while m#<macro name="([^"]*)">([^<]*)</macro>#g')
    if [ -n "$MACROS" ]; then
        find "$res" -name '*.xml' -exec perl -0pi -e '
            BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
            s#\s*<macro name="[^"]*">[^<]*</macro>##g;
            s#\@macro/([A-Za-z0-9_.]+)#$m{$1}#g;
        ' {} +
    fi
}
export MACROS

rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unpack_classes "$d" $T/classes
    if [ -d "$d/res" ]; then
        patch_res "$d/res"
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(perl -ne 'print $1 and exit if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res_args[@]}" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_

# Robolectric finds the app's resources through this file on the test class path.
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garnotro.weftshare\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
