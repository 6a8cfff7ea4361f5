#!/usr/bin/env bash
# Gathers what the compilers see: src/main/java and stubs/ (the stand-ins).
# usage: sources.sh <basedir> <outDir>
set -euo pipefail
BASE=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
if [ -d "$BASE/stubs" ]; then cp -r "$BASE/stubs/." "$OUT/"; fi
find "$OUT" -type f ! -name '*.kt' ! -name '*.java' -delete
