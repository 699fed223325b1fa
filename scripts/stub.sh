#!/bin/bash
# Starts one stand-in of the stubs/ module from the command line (see README, "Stand-ins").
# usage: scripts/stub.sh <class> [args...]    e.g. scripts/stub.sh jp.co.sysarex.stubs.modbus.ModbusTcpSlave 5020 hr:1:0=100,200
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
cd "$ROOT"
JAR=stubs/target/xcc-stubs-1.0.0.jar
[ -f "$JAR" ] || mvn -B -q -Dstyle.color=never package -DskipTests -pl stubs -am
CP_FILE=stubs/target/classpath.txt
[ -f "$CP_FILE" ] || mvn -B -q -Dstyle.color=never -pl stubs dependency:build-classpath -Dmdep.outputFile="$ROOT/$CP_FILE" >/dev/null
exec java -cp "$JAR:$(cat "$CP_FILE")" "$@"
