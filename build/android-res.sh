#!/bin/bash
# Called by pom.xml (generate-sources). Input: target/aar-main.txt and target/aar-test.txt,
# class-path lists of AAR files written by maven-dependency-plugin:build-classpath.
# 1. unpacks every AAR; its classes.jar (+ libs/*.jar) goes into target/classes (main AARs)
#    or target/test-classes (test-only AARs), so kotlinc, javac and surefire see them;
# 2. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against API-29
#    framework-res.apk into target/resources.ap_, generating the libraries' R.java files;
# 3. tells Robolectric (binary resources mode) where the apk and manifest are.
set -euo pipefail
command -v aapt >/dev/null || { echo "android-res.sh needs: apt-get install aapt android-framework-res" >&2; exit 1; }
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target MANIFEST=src/main/AndroidManifest.xml GEN=target/generated-sources/aapt
APP_PKG=$(grep -o 'package="[^"]*"' $MANIFEST | head -1 | cut -d'"' -f2)
rm -rf target/aar $GEN $T/classes $T/test-classes && mkdir -p target/aar $GEN $T/classes $T/test-classes/com/android/tools
# Pin every resource that src/main/res defines to its id in the checked-in R.java (aapt v1 honours
# <public>; each public id must also be declared as an id item).
mkdir -p $T/res-public/values
python3 - src/main/java/${APP_PKG//.//}/R.java src/main/res $T/res-public/values/public.xml <<'PY'
import re, sys, os, glob
rjava, res, out = sys.argv[1:]
ids = {}
kind = None
for line in open(rjava):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+) = (-?\d+);', line)
    if m: ids[(kind, m.group(1))] = int(m.group(2)) & 0xffffffff
defined, used_ids = set(), set()
for f in glob.glob(res + '/*/*'):
    folder, name = f.split('/')[-2].split('-')[0], os.path.basename(f).split('.')[0]
    text = open(f, errors='replace').read()
    if folder == 'values':
        for t, n in re.findall(r'<(string|color|dimen|style|string-array|array|integer|bool)\s+name="([^"]+)"', text):
            defined.add(({'string-array': 'array'}.get(t, t), n.replace('.', '_')))
    else:
        defined.add((folder, name))
    used_ids.update(re.findall(r'"@\+id/(\w+)"', text))
defined |= {('id', i) for i in used_ids}
with open(out, 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (k, n), v in sorted(ids.items()):
        if (k, n) not in defined: continue
        if k == 'id': o.write(f'  <item type="id" name="{n}" />\n')
        name = n
        if k == 'style':   # style names keep their dots: Theme_MitetroPeer is Theme.MitetroPeer
            name = next(m for m in re.findall(r'<style\s+name="([^"]+)"', ''.join(open(x).read() for x in glob.glob(res + '/values*/*.xml'))) if m.replace('.', '_') == n)
        o.write(f'  <public type="{k}" name="{name}" id="0x{v:08x}" />\n')
    o.write('</resources>\n')
PY
res=(-S src/main/res -S $T/res-public) n=0
for scope in main test; do
  [ $scope = main ] && out=$T/classes || out=$T/test-classes
  IFS=: read -ra aars < <(cat $T/aar-$scope.txt; echo)
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    d=target/aar/$((n++))-$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = main ] || continue
    if [ -d "$d/res" ]; then   # aapt2-era value syntax -> the aapt v1 equivalent (same meaning)
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
  done
done
# R classes for the packages whose R the AAR classes or our sources use (e.g. androidx.appcompat.R)
rpkgs() {
  for j in target/aar/*/classes.jar; do unzip -p "$j"; done | grep -aoE '[A-Za-z0-9_]+(/[A-Za-z0-9_]+)+/R\$[a-z]+' || true
  grep -rhoE '\b([a-z0-9_]+\.)+R\.[a-z]+\.' src/main/java || true
}
pkgs=$(rpkgs | sed -E 's#[/.]R[$.].*##' | tr / . | sort -u | grep -vx -e android -e "$APP_PKG" | paste -sd:)
# aapt v1 knows the API-29 framework only. androidx.core >= 1.7 references android:lStar (API 31):
# declare it at its public id (android.R.attr.lStar) in a tiny extra "android" package.
mkdir -p $T/fw-extra/res/values
echo '<manifest package="android"/>' > $T/fw-extra/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/fw-extra/res/values/values.xml
aapt package -f -x -M $T/fw-extra/AndroidManifest.xml -S $T/fw-extra/res -F $T/fw-extra.apk
# app res first = highest priority; then libraries in Maven's dependency order.
# (aapt's "ResourceType W ... 0x01010647" notes about the extra package are expected: filtered)
aapt package -f --auto-add-overlay --non-constant-id -M $MANIFEST "${res[@]}" -I "$FW" -I $T/fw-extra.apk \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  --extra-packages "$pkgs" \
  -m -J $GEN -F $T/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
rm -f $GEN/${APP_PKG//.//}/R.java          # the checked-in R.java is compiled instead
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_merged_assets=$PWD/src/main/assets
android_custom_package=$APP_PKG
PROPS
