#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aars: their classes go to target/classes (test-only ones to target/test-classes), and
# Debian's aapt v1 compiles src/main/res with the libraries' res into target/resources.ap_ and
# writes the libraries' R classes into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$t/test-classes"
    if [ -e "$t/aars/main/$name.aar" ]; then
        out="$t/classes"
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.recyclerview.R is committed under src/main/java
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then packages+=("$package"); fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
done

# aapt v1 does not know three aapt2-only forms used by these libraries
find "$t/aar-unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
find "$t/aar-unpacked" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|"@id/|"@+id/|g' {} +

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package "${packages[0]}" --extra-packages "$extra"
