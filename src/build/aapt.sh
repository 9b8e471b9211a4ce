#!/bin/bash
# Compile app + AAR resources with Debian's aapt (v1). Args: manifest app-res aar-dir gen-dir apk-out [assets]
set -euo pipefail
manifest=$1 appres=$2 aars=$3 gen=$4 apk=$5 assets=${6:-}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
S=() P=()
# explode each .aar (copied by maven-dependency-plugin) next to itself: core-1.15.0.aar -> core-1.15.0/
while IFS= read -r -d '' a; do
  x=${a%.aar}; [ "$x" -nt "$a" ] || { rm -rf "$x"; mkdir -p "$x"; (cd "$x" && jar xf "$a"); }
done < <(find "$aars" -name '*.aar' -print0)
while IFS= read -r -d '' m; do
  d=$(dirname "$m")
  if [ -d "$d/res" ]; then
    # aapt1 lacks the <id name=".."/> shorthand; API-29 framework-res lacks android:lStar (API 31)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)"); fi
done < <(find "$aars" -name AndroidManifest.xml -not -path '*/res/*' -print0 | sort -z)
rm -rf "$gen" && mkdir -p "$gen" "$(dirname "$apk")"
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" -S "$appres" "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$gen" -F "$apk" ${assets:+-A "$assets"}
