#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# puts the AARs' classes on the class path, makes R and the resources package with Debian's aapt,
# and writes the view binding classes with the real binding compiler (tools/ViewBindings.java).
# Arguments: the AAR class path (compile scope), the AAR class path (test scope), the binding
# compiler's class path.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
main_aars=$(cat "$1"); test_aars=$(cat "$2"); binding_cp=$3

unpack_classes() { # aar, destination
    local tmp; tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    rm -rf "$tmp"
}

mkdir -p $target/classes $target/test-classes $target/aar
packages=() res_dirs=()
for aar in ${main_aars//:/ }; do
    unpack_classes "$aar" $target/classes
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    # aapt v1 mends: plain <id/> items, format on android: attrs in styleables, @id/ in layouts
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -nE 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in ${test_aars//:/ }; do
    case ":$main_aars:" in *":$aar:"*) ;; *) unpack_classes "$aar" $target/test-classes ;; esac
done

mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $target/generated-sources/r -F $target/resources.ap_

java -cp "$binding_cp" tools/ViewBindings.java src/main/res $target/generated-sources/binding \
    $target/binding-work de.belsarex.sleepapp
