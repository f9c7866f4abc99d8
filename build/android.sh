#!/usr/bin/env bash
# Run by the pom before compiling: unpacks the AARs and jars that the dependency plugin copied into
# target/aar (their classes into target/classes, test ones into target/test-classes), then makes R
# and the resource table target/app.ap_ with Debian's aapt from the manifest and every AAR's res/.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() packages=()
for scope in main test; do
    out=target/classes; [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for f in target/aar/$scope/*; do
        case $f in
            *.jar) unzip -qo "$f" -d $out ;;
            *.aar)
                d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
                [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
                if [ $scope = main ] && [ -d "$d/res" ]; then
                    # aapt reads neither aapt2's <id name=…/> nor API 31's android:lStar.
                    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
                        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                        -e '/<attr name="android:lStar"\s*\/>/d' {} +
                    res+=(-S "$d/res")
                    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
                fi ;;
        esac
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/app.ap_ --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
javac -nowarn -d target/classes $(find target/generated-sources/r -name R.java)
