#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths, makes R with Debian's aapt
# for the app and every library package, writes BuildConfig, and builds the resource package and config
# that Robolectric reads. Arguments: framework-res.apk, PANEL_URL, DEFAULT_USER_AGENT.
set -euo pipefail
framework=$1
panel_url=${2:-}
user_agent=${3:-}
t=target
x=$t/aar/x

# AAR classes: main ones into target/classes, test-only ones into target/test-classes.
if [ ! -f $t/aar/extracted ] || [ pom.xml -nt $t/aar/extracted ]; then
    rm -rf $x
    mkdir -p $x $t/classes $t/test-classes
    for aar in $t/aar/all/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$x/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'module-info.class' 'META-INF/versions/*' || true; }
        done
        # aapt 1 knows neither <id name="x"/> nor android:lStar.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar" ?\/>/d' {} +
        fi
    done
    touch $t/aar/extracted
fi

res=(-S src/main/res)
packages=()
for dir in $x/*; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r $t/generated-sources/buildconfig/com/example/myapplication1
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r

# BuildConfig: the Maven properties are the defaults; a run may point them elsewhere with -Dpanel.url=...
cat > $t/generated-sources/buildconfig/com/example/myapplication1/BuildConfig.java <<JAVA
package com.example.myapplication1;

public final class BuildConfig {
    public static final String DEFAULT_USER_AGENT = System.getProperty("default.user.agent", "$user_agent");
    public static final String PANEL_URL = System.getProperty("panel.url", "$panel_url");
}
JAVA
find $t/generated-sources/r $t/generated-sources/buildconfig -name '*.java' > $t/aar/java-files
javac -nowarn -encoding UTF-8 -d $t/classes @$t/aar/java-files

# Robolectric: the app's manifest plus the activity createComposeRule launches, packed with all resources.
mkdir -p $t/robolectric $t/test-classes/com/android/tools
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    src/main/AndroidManifest.xml > $t/robolectric/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $t/robolectric/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$t/robolectric/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.myapplication1
PROPS
