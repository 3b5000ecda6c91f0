#!/bin/bash
# usage: aapt.sh <basedir> <aar out dir> <framework-res.apk> <extra -I apk> <out apk> <R source dir>
# Compiles the app's res/ (every id of the hand R pinned by a generated public.xml) with the res/ of every AAR
# into one apk, and generates R classes for the AARs' packages (the app's own R is hand-given).
set -euo pipefail
base="$1"; aars="$2"; fw="$3"; fwplus="$4"; apk="$5"; rdir="$6"
# public.xml for every id of the hand-given R, placeholders for what res/ does not define
python3 "$base/tools/gen-public.py" "$base/src/main/java/lina/channel/ldc/app/R.java" "$base/src/main/res" "$aars/generated-res"
args=(-S "$aars/generated-res")
while read -r d; do
  # aapt1 does not know aapt2's <id name=".."/> shorthand
  # nor a format on a reference to a framework attr inside a styleable
  find "$d" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  args+=(-S "$d")
done < "$aars/aapt-args.txt"
mkdir -p "$(dirname "$apk")"; rm -rf "$rdir"; mkdir -p "$rdir"
# R classes for the AARs' packages and for the embedded SDKs' packages, whose resources live in src/main/res
extra=$( (cat "$aars/extra-packages.txt"; echo kr.or.alvivik.openauth; echo org.alvivik.mobile.authenticator; echo org.alvivik.mobile.authenticator.fingerprint) | paste -sd:)
aapt package -f --auto-add-overlay -m \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) -I "$fw" -I "$fwplus" \
  -F "$apk" -J "$rdir" ${extra:+--extra-packages "$extra"} 2> >(grep -v '^ResourceType W' >&2)
# keep aapt's app R for checking only; the hand-given R is the one compiled
mv "$rdir/lina/channel/ldc/app/R.java" "$aars/app-R.generated.java"
