#!/usr/bin/env bash
# Unpacks each AAR in $1: its classes into $2 (the class output, so that they are on the compile
# and test class paths) and its res/ and manifest into $1/<name>/ for aapt. Debian's aapt 1 reads
# three forms in these res/ folders wrongly, so they are rewritten in the unpacked copy:
# <id name=".."/>, a format on an android: attr in a declare-styleable, and @id/x used before @+id/x.
set -euo pipefail
aars=$1 classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$aars/$name/.done" ] && continue
  rm -rf "$aars/$name"; mkdir -p "$aars/$name"
  unzip -q -o "$aar" -d "$aars/$name" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
  for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$aars/$name/res" ]; then
    find "$aars/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' {} +
    find "$aars/$name/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
  touch "$aars/$name/.done"
done
