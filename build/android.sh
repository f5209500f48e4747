#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource steps: unpacks each AAR that Maven copied,
# puts its classes on the class path, and has Debian's aapt make R (for the app and each library
# package) and the resource package that Robolectric loads.
# Usage: android.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
top=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$aars/unpacked
mkdir -p "$classes" "$rdir" "$unpacked"

# A class in stubs/lib stands in for the library's class of that name (and its inner classes):
# that one is left out of the library's classes, the others stay.
stubs=()
while IFS= read -r source; do
  stub=${source#"$top/stubs/lib/"}; stubs+=("${stub%.java}")
done < <(find "$top/stubs/lib" -name '*.java')

res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ ! -f "$jar" ]; then continue; fi
      listing=$(unzip -Z1 "$jar") excluded=()
      for stub in "${stubs[@]}"; do
        if grep -qxF "$stub.class" <<<"$listing"; then excluded+=("$stub.class"); fi
        if grep -qF "$stub\$" <<<"$listing"; then excluded+=("$stub\$*"); fi
      done
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' "${excluded[@]}"
    done
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview keeps the R.java given in src/main/java; res/values/public.xml gives its ids.
  if [ -n "$package" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done

# The SDK (src/main/java/com/lanmezo) keeps its resources in src/main/res too.
packages+=(com.lanmezo.universal)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_args[@]}" \
  -A "$top/src/main/assets" \
  -I "$framework" \
  -J "$rdir" -F "$apk" \
  --extra-packages "$extra"
