#!/usr/bin/env bash
# Installs what the build, the tests and the stand-in servers need: Debian's aapt and framework resources,
# the Zinnia library and models, kanjidic2 and a RADKFILE, and the npm package with the stroke paths.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y aapt android-framework-res libzinnia0 tegaki-zinnia-japanese tegaki-zinnia-simplified-chinese \
    kanjidic-xml gjiten python3 maven
command -v npm >/dev/null || apt-get install -y npm
[ -d stubs/node_modules/hanzi-writer-data ] || npm install --prefix stubs --no-save hanzi-writer-data@2.0.1
