#!/usr/bin/env bash
# Run by Maven (generate-sources): stages src/main/java less build/excluded-sources.txt, unpacks the AARs
# that maven-dependency-plugin copied to target/aar, and runs aapt once per program (R classes, .ap_ and
# Robolectric's test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# 1. Sources less the exclusions (first field of each line; '#' starts a comment).
rm -rf "$T/staged-src"; mkdir -p "$T/staged-src" "$T/classes"
sed -e 's/#.*//' -e 's/[[:space:]].*//' -e 's#^src/main/java/##' build/excluded-sources.txt | grep -v '^$' \
  | sed 's#^#./#' > "$T/excluded.tar-list"
tar -C src/main/java --exclude-from="$T/excluded.tar-list" -cf - . | tar -C "$T/staged-src" -xf -

# 2. The AARs: classes onto the class path, res and package name kept per program.
#    Program B takes the support library (com.android.support, android.arch) and the groups in
#    build/program-b-aar-groups.txt; program A every other AAR.
declare -A PKGS RES
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$T/aar-unpacked/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    # aapt 1 reads no <id name=".."/> in values: the same id as an item.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  prog=a
  case "$name" in com.android.support.*|android.arch.*) prog=b ;; esac
  while read -r g; do [ -n "$g" ] && [[ "$name" == "$g".* ]] && prog=b; done < <(sed 's/#.*//' build/program-b-aar-groups.txt 2>/dev/null || true)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS[$prog]="${PKGS[$prog]:-}:$pkg"
  [ -d "$dir/res" ] && RES[$prog]="${RES[$prog]:-} -S $dir/res"
done

# 3. One aapt run per program: src/main/<program>/{AndroidManifest.xml,res,assets,r-packages.txt}.
mkdir -p "$T/generated-sources/r"
for spec in a:shhcdvcam b:hdcardvr; do
  prog=${spec%%:*}; app=${spec#*:}; base=src/main/$app
  [ -f "$base/AndroidManifest.xml" ] || continue
  own=$(sed 's/#.*//' "$base/r-packages.txt" 2>/dev/null | tr -s ' \n' ':' | sed 's/^://;s/:$//')
  extra=$(echo "$own${PKGS[$prog]:-}" | tr ':' '\n' | grep -v '^$' | sort -u | paste -sd:)
  args=(package -f -m --auto-add-overlay --no-version-vectors -M "$base/AndroidManifest.xml" -S "$base/res")
  [ -d "$base/assets" ] && args+=(-A "$base/assets")
  # shellcheck disable=SC2206
  args+=(${RES[$prog]:-} -I "$FW" -J "$T/generated-sources/r" -F "$T/$app.ap_" --extra-packages "$extra")
  aapt "${args[@]}"
  mkdir -p "$T/robolectric-$prog/com/android/tools"
  mpkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/AndroidManifest.xml" | head -1)
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$PWD/$T/$app.ap_" "$PWD/$base/AndroidManifest.xml" "$mpkg" > "$T/robolectric-$prog/com/android/tools/test_config.properties"
done

# 4. Native stand-ins (stubs/native/<library>.c, see README): one shared library each in target/native,
#    on the tests' java.library.path.
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
