#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs that the dependency plugin copied, puts their classes
# on the main and test class paths, mends three aapt-2-only forms in their res/ for Debian's aapt 1, then runs
# aapt over src/main/res and the AARs' res/ to write R (for the app and every listed package), BuildConfig and
# the resource package that Robolectric reads.
# Usage: android-resources.sh TARGET_DIR APP_PACKAGE EXTRA_R_PACKAGES(colon-separated)
set -euo pipefail
target=$1 app_package=$2 extra_packages=$3
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool is missing: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f $framework ] || { echo "$framework is missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # $1 = folder of .aar files, $2 = where to unpack, $3 = classes folder
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$2/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # A: <id name="x"/> -> <item type="id" name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e 's/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g' {} +
        # B: no format on android: attributes that a declare-styleable names again
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e 's/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)/$1$2/g; s/(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g' {} +
        # C: forward id references in layouts
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$3" -x 'META-INF/*'
    # Kotlin finds top-level functions of a library (e.g. navigation-ui-ktx) only through its META-INF/*.kotlin_module
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$3" 2>/dev/null || true; }
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$3" -x 'META-INF/*'; done
  done
  return 0
}
unpack "$target/aar-files/main" "$target/aar" "$target/classes"
unpack "$target/aar-files/test" "$target/aar-test" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=$extra_packages
for dir in $(ls -d "$target"/aar/*/ | sort); do
  [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="$packages:$package"
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/aapt" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I $framework \
  "${res_args[@]}" "${asset_args[@]}" -J "$target/generated-sources/r" \
  --custom-package "$app_package" --extra-packages "$packages" -F "$target/aapt/resources.ap_"

build_config_dir="$target/generated-sources/r/${app_package//.//}"
cat > "$build_config_dir/BuildConfig.java" <<EOF
package $app_package;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$app_package";
  public static final String FLAVOR = "pt_kja";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=$app_package
EOF
