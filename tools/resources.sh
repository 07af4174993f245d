#!/usr/bin/env bash
# Called by the pom at generate-sources with the resolved AARs: unpacks each into target/aar, puts
# its classes into target/classes (so they are on both class paths), and packages the app's
# resources and assets with Debian's aapt into target/resources.ap_ for Robolectric, writing an R
# class for each library package into target/r. The app's own R stays the hand-written one.
set -eu
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=() packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt (API 29) knows neither <id> in values nor the attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id /<item type="id" /g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm target/r/app/zalvario/tv/R.java
