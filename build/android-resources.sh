#!/usr/bin/env bash
# Puts the AARs that Maven copied on the class paths and links the resources with Debian's aapt:
# target/taxi.ap_ (read by Robolectric), the libraries' R classes, and the replacement server's key.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/gen-res/values $T/generated-sources/r

# classes that a stand-in in stubs/android replaces are left out
skip=()
for f in $(cd stubs/android 2>/dev/null && find . -name '*.java'); do
  c=${f#./}; c=${c%.java}; skip+=("$c.class" "$c\$*.class")
done
# $1: folder of copied AARs, $2: where their classes go
unpack() {
  for aar in $(find "$1" -name '*.aar' | sort); do
    n=$(basename "$aar" .aar)
    [ -d "$T/aar/$n" ] && [ "$2" = "$T/test-classes" ] && continue
    rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"
    unzip -qo "$aar" -d "$T/aar/$n"
    for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x "${skip[@]}" 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    echo "$2" > "$T/aar/$n/.scope"
  done
}
rm -rf $T/aar; mkdir -p $T/aar
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

# AAR values in the two forms that only aapt 2 reads are rewritten in the copies
res=() dirs=() pkgs=(com.facebook)
for d in $T/aar/*/; do
  [ "$(cat "$d.scope")" = "$T/classes" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  case "$d" in *places*) continue ;; esac
  find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  res+=(-S "$d/res"); dirs+=("$d/res")
done

# every id the layouts name, so that ids used as @id/ before their definition exist
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '"@\+?id/[A-Za-z0-9_]+"' src/main/res $T/aar/*/res 2>/dev/null | cut -d/ -f2 | tr -d '"' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > $T/gen-res/values/ids.xml

# public.xml pins the ids of R.java
java build/PublicXml.java src/main/java/org/welnedor/android/taxi/R.java $T/gen-res/values/public.xml src/main/res "${dirs[@]}"

rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets -S $T/gen-res -S src/main/res "${res[@]}" \
  -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $T/taxi.ap_ -J $T/generated-sources/r
rm -f $T/generated-sources/r/org/welnedor/android/taxi/R.java

# the replacement server's key, trusted by the test JVM
[ -f $T/stub-keystore.p12 ] || [ ! -f stubs/server/keytool-args.txt ] || keytool $(cat stubs/server/keytool-args.txt) >/dev/null 2>&1
