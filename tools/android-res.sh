#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, runs
# Debian's aapt once over the app's and every AAR's res (the resource apk and every R class, so
# their ids match), compiles the R classes, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/res-aar $t/gen && mkdir -p $t/res-aar $t/gen $t/classes $t/test-classes/com/android/tools

# Each AAR's classes.jar goes onto the class path (test-only AARs onto the test class path).
for f in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/res-aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case $f in $t/aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
done

# Forms that aapt v1 rejects: <id name=".."/>, android: attrs redeclared with a format, and
# forward @id/ references in layouts.
find $t/res-aar -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]+" name="android:#<attr name="android:#g' {} +
find $t/res-aar -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

res=() pkgs=()
for d in $t/res-aar/*/; do
  case $d in $t/res-aar/monitor-*|$t/res-aar/espresso-*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -A src/main/assets "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/gen -name R.java)

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.gallabex.sql
EOF
