#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths, compiles the resources
# with Debian's aapt (ids pinned to the values of src/main/java/com/evlavo/mfstream/R.java), writes
# Robolectric's test_config.properties and the stand-in servers' TLS certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $T/aar-x $T/aar-res $T/gen-res/values $T/generated-sources/r

# 1. AAR classes: main AARs into target/classes, test-only AARs into target/test-classes.
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar); x=$T/aar-x/$name
  case "$aar" in */test/*) [ -f $T/aar/main/$name.aar ] && continue; out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -d "$x" ]; then
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  fi
done

# 2. The main AARs' res folders, rewritten for aapt v1.
SRES=(); PKGS=()
for aar in $T/aar/main/*.aar; do
  name=$(basename "$aar" .aar); x=$T/aar-x/$name
  [ -d "$x/res" ] || continue
  r=$T/aar-res/$name
  if [ ! -d "$r" ]; then
    cp -r "$x/res" "$r"
    find "$r" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  SRES+=(-S "$r")
  if [ -s "$x/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

run_aapt() {
  rm -rf $T/generated-sources/r/*
  aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FW --custom-package com.evlavo.mfstream --extra-packages "$EXTRA" \
    -S $T/gen-res -S src/main/res "${SRES[@]}" -J $T/generated-sources/r -F $T/resources.ap_
}

# 3. Pin the ids: a first pass lists the names that exist, public.xml pins those of R.java.
R=src/main/java/com/evlavo/mfstream/R.java
awk '/static final class/{t=$5} /public static int/{gsub(/;/,""); print t, $4, $6}' $R > $T/r-ids.txt
{ echo '<resources>'; awk '$1=="id"{print "  <item type=\"id\" name=\""$2"\"/>"}' $T/r-ids.txt; echo '</resources>'; } > $T/gen-res/values/ids.xml
rm -f $T/gen-res/values/public.xml
run_aapt
APP_R=$T/generated-sources/r/com/evlavo/mfstream/R.java
sed -n -E 's/.*static final class ([a-z]+).*/class \1/p; s/.*public static int ([A-Za-z0-9_]+) *=.*/\1/p' $APP_R |
  awk '$1=="class"{t=$2; next} {print t, $1}' | sort -u > $T/r-defined.txt
{
  echo '<resources>'
  awk 'NR==FNR{d[$1" "$2]=1; next} ($1" "$2) in d {print "  <public type=\""$1"\" name=\""$2"\" id=\""$3"\"/>"}' $T/r-defined.txt $T/r-ids.txt
  echo '</resources>'
} > $T/gen-res/values/public.xml
run_aapt
rm -f $APP_R

# 4. Robolectric's resource configuration.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evlavo.mfstream
EOF

# 5. The stand-in servers' TLS certificate (stubs/), trusted by the test JVM.
if [ ! -f $T/stub-tls.p12 ]; then
  SAN="dns:media.example,dns:browser-sync.example,dns:diag.example,dns:downloads.example,dns:tvapp.example,dns:localhost,ip:127.0.0.1"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=media.example -ext "san=$SAN" \
    -keystore $T/stub-key.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $T/stub-key.p12 -storepass stubpass -file $T/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
fi
