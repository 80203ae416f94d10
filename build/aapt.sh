#!/usr/bin/env bash
# Makes R.java for the app and for every unpacked AAR's package, and the resource APK Robolectric reads,
# with Debian's aapt: src/main/res first, then each support-era AAR's res overlaid.
# Usage: aapt.sh <unpacked AARs folder> <generated sources folder> <resource APK>
set -euo pipefail
aars=$1 gen=$2 apk=$3
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for dir in "$aars"/*/; do
    # AndroidX's parts come only with the vision library; their res would clash with the support library's.
    case $(basename "$dir") in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$apk"
