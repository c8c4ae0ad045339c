#!/usr/bin/env bash
# Android build helpers for the Maven build (called by pom.xml in generate-sources):
# unpacks the aars' classes, builds the resources with Debian's aapt2 (resources.ap_ and the
# libraries' R classes) and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target

# 1. aar classes onto the classpath; their res compiled for aapt2, R.txt read
rm -rf "$t/aar"; mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
res_args=(); packages=()
for scope in compile test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # API 29's framework-res knows no android:lStar (API 31)
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      aapt2 compile --dir "$d/res" -o "$d/res.zip"
      res_args+=(-R "$d/res.zip")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 2. resources.ap_ and the R classes (aapt2: aapt v1 keeps type 0x01 for attr, R.java has anim there)
gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$t/assets"
aapt2 compile --dir "$base/src/main/res" -o "$t/app-res.zip"
aapt2 link --auto-add-overlay --no-version-vectors \
  --manifest "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -R "$t/app-res.zip" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --java "$gen" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -o "$t/resources.ap_"
# the checked-in R.java (ids pinned by public.xml) is the app's R
rm -f "$gen/com/zendano/scanking/R.java"
# androidx.core reads ColorStateListItem_android_lStar: put the attr back (0x01010647, after alpha)
find "$gen" -name R.java -exec perl -0pi -e '
  s/(int\[\] ColorStateListItem\s*=\s*\{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(int ColorStateListItem_(?!android_color|android_alpha)\w+\s*=\s*)(\d+)/$1.($2+1)/ge;
  s/(int ColorStateListItem_android_alpha\s*=\s*1;)/$1\n    public static final int ColorStateListItem_android_lStar=2;/' {} +

# 3. Robolectric's binary resources
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.zendano.scanking
PROPS
