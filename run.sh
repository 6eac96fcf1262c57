#!/usr/bin/env bash
# Starts one server from its home folder, e.g. ./run.sh servers/dc1 (build first: mvn -q package).
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" com.adventnet.wms.servercommon.WMSServer "$@"
