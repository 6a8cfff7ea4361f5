#!/usr/bin/env bash
# Gathers what the compilers see: src/main/java and stubs/ (the stand-ins), less the files that
# pom.xml's uncompiled.sources lists (one "path #issue" a line, relative to src/main/java).
# usage: sources.sh <basedir> <outDir> <list>
set -euo pipefail
BASE=$1; OUT=$2; LIST=${3:-}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
if [ -d "$BASE/stubs" ]; then cp -r "$BASE/stubs/." "$OUT/"; fi
find "$OUT" -type f ! -name '*.kt' ! -name '*.java' -delete
while read -r path _; do
  if [ -n "$path" ]; then rm -f "$OUT/$path"; fi
done <<< "$LIST"
