#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the AARs' classes on the class paths, links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ (which Robolectric loads), generates the
# androidx R classes, and checks that the app's ids match the first commit's R.java.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "aars.sh: needs Debian's aapt and android-framework-res (see README)" >&2; exit 1; }

# Classes: each AAR's classes.jar and libs/*.jar, main AARs into target/classes, test-only ones into
# target/test-classes. Resources and manifests go to target/aar/res/<name>.
unpack() { # aar, class folder
  local name work
  name=$(basename "$1" .aar)
  work=$t/aar/res/$name
  [ -d "$work" ] && return 0
  mkdir -p "$work" "$2"
  unzip -qo "$1" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  rm -rf "$work"/classes.jar "$work"/libs
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# aapt v1 (Android 10) reads neither <id name="x"/> nor android:lStar: rewrite both in the copies.
res_args=() packages=()
for work in "$t"/aar/res/*/; do
  [ -d "$work/res" ] || continue
  find "$work/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  find "$work/res" -name '*.xml' -exec sed -i -E 's#android:lStar="[^"]*"##g' {} +
  res_args+=(-S "$work/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
done

gen=$t/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"

# The first commit's R.java stays the app's R: every id it names must come out of aapt unchanged.
ours=$base/src/main/java/app/mirabex/gateway/R.java
made=$gen/app/mirabex/gateway/R.java
python3 - "$ours" "$made" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 0)
    return out
ours, made = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"R.{c}.{n}: R.java {v:#x}, aapt {made[(c, n)]:#x}" for (c, n), v in ours.items()
       if (c, n) in made and made[(c, n)] != v]
if bad: sys.exit("aars.sh: resource ids differ from R.java:\n" + "\n".join(bad))
PY
rm "$made"

# Robolectric finds the resource package through this file.
config=$t/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=app.mirabex.gateway
EOF
