#!/usr/bin/env bash
# generate-sources step of pom.xml: unpacks the AARs (classes into target/classes), links all
# resources with Debian's aapt into R.java for the app and each library and target/resources.ap_
# (what Robolectric reads), writes BuildConfig (a debug build) and compiles both into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
T=target X=target/aar-x G=target/generated-sources/r C=target/classes
rm -rf "$X" "$G" "$T/lstar"
mkdir -p "$X" "$G/com/fenlenix/master" "$C" "$T/lstar/res/values"

res=() pkgs=()
for aar in "$T"/aars/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$C"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know <id name=".."/> in values files.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# API 29's framework-res lacks android:attr/lStar, which androidx.core uses: a tiny "android"
# package declares it at its real id (aapt's warnings about it are harmless and left out).
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
EOF
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FW" -I "$T/lstar.apk" -J "$G" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | { grep -v 'ResourceType W' || true; }

cat > "$G/com/fenlenix/master/BuildConfig.java" <<'EOF'
package com.fenlenix.master;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
EOF
javac -nowarn -encoding UTF-8 -d "$C" $(find "$G" -name '*.java')
