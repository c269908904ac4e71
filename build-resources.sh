#!/usr/bin/env bash
# Run by Maven before compiling: fetches the npm asset, puts the AARs' classes on the class paths, links
# their res with the app's through aapt into one resource package with every R, and tells Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aars" "$t/assets" "$t/r"
mkdir -p "$t/aars" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"

npm ci --no-audit --no-fund --silent
cp -r src/main/assets "$t/assets"
mkdir -p "$t/assets/js"
cp node_modules/artplayer-plugin-danmuku/dist/artplayer-plugin-danmuku.js "$t/assets/js/"

res=(-S src/main/res)
packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aars/$name
  unzip -qo "$aar" -d "$dir"
  # Test-only AARs (Robolectric's) give only their classes, to the test class path.
  classes=$t/test-classes
  if [ -e "$t/aar/main/$name.aar" ]; then
    classes=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects three forms that newer tools write.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" -J "$t/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=peltelin.app
PROPS
