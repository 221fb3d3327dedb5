#!/usr/bin/env bash
# Run by `mvn` (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes in target/classes, and compiles the app's and the AARs' resources with Debian's aapt
# into target/resources.ap_ and the libraries' R classes. The app's own R.java in src/main/java stays.
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 reads <id name=".."/> in values only as <item type="id" name=".."/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J target/generated-sources/r -F target/resources.ap_
# The app's R is src/main/java/.../R.java; public.xml pins its ids.
rm target/generated-sources/r/com/example/mickeyexcellencycalculator/R.java
