#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and makes R and target/resources.ap_
# with Debian's aapt from the app's manifest and resources and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf target/aar-x "$out"
mkdir -p target/aar-x target/classes "$out"
res_args=()
packages=()
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither <id name=.../> nor the API-30 attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
    ${extra:+--extra-packages "$extra"}
find "$out" -name R.java | while read -r r; do
    if grep -q 'int ColorStateListItem_lStar' "$r" && ! grep -q 'ColorStateListItem_android_lStar' "$r"; then
        sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\(.*\)$/&\n\1public static \2int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' "$r"
    fi
done
