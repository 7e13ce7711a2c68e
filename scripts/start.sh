#!/usr/bin/env bash
# Starts the app: the station server on localhost, then the launcher activity in Robolectric.
# Usage: bash scripts/start.sh ["TAP;TAP;..."]   (see AppStart.java for the taps)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STATION_PORT:-8000}
mkdir -p target
java stubs/StationServer.java "$port" > target/station.log 2>&1 &
station=$!
sleep 1
kill -0 $station 2>/dev/null || { cat target/station.log; exit 1; }
trap 'kill $station' EXIT
mvn -B -o -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtaps="${1:-}" \
  -DtrimStackTrace=false -Dsurefire.useFile=false -DredirectTestOutputToFile=false \
  | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^Intent = \|^\[Robolectric\]\|^Invalid ID' | sed -n '/^== /,/^\[INFO\] Tests run/p; /^\[ERROR\]/p'
