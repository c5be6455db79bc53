#!/bin/bash
# Android resources for the Maven build: unpacks the AARs that Maven copied into
# target/aars, puts their classes on the class path (target/classes, or target/test-classes
# for the test-only ones), runs Debian's aapt once over the app's res and every AAR's res to
# make R (the app's and each library's) and the resource apk that Robolectric reads, and
# writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aars/unpacked"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$unpacked"

unpack() { # aar, folder for its classes
  local name; name="$(basename "$1" .aar)"
  if [ ! -d "$unpacked/$name" ]; then
    unzip -q -o "$1" -d "$unpacked/$name"
    if [ -d "$unpacked/$name/res" ]; then
      # Debian's aapt reads neither <id name=".."/> nor attributes newer than its framework.
      find "$unpacked/$name/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$unpacked/$name/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  for jar in "$unpacked/$name/classes.jar" "$unpacked/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -f "$2/module-info.class"
  return 0
}

packages=()
resdirs=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"

# The framework that aapt knows has no android:lStar, so the styleables lack it; AndroidX reads the
# colour lists' lightness through the lStar attribute of its own instead.
grep -rl "int ColorStateListItem_lStar = " "$target/generated-sources/r" | while read -r r; do
  sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=jp.gartador.kobeshoes
PROPS
