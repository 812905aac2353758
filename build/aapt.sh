#!/usr/bin/env bash
# Run by Maven (initialize phase): unpacks the AARs the project depends on, puts their classes
# on the class path, and links the app's resources with theirs through Debian's aapt.
#   $1 framework-res.apk   $2 main AARs (space separated)   $3 test-only AARs
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"; main_aars="$2"; test_aars="${3:-}"
out=target; aars=$out/aars
rm -rf "$aars" "$out/generated-sources/r"
mkdir -p "$aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

res_dirs=(); packages=(com.zenvavo.bosch calculated.mobile.notes)
unpack() { # $1 aar, $2 classes dir
    local name dir
    name=$(basename "$1" .aar); dir=$aars/$name
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects <id name=".."/> and format="" on android: attributes in styleables.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $main_aars; do unpack "$aar" "$out/classes"; done
for aar in $test_aars; do unpack "$aar" "$out/test-classes"; done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
