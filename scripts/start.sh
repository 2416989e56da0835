#!/usr/bin/env bash
# The start: builds the app, brings up the track server replacement from stubs/ with the sample
# data (it starts Debian's mosquitto as the broker), then runs the app's launcher under
# Robolectric for SECONDS (default 120), printing the main slip each time it changes.
#   bash scripts/start.sh [SECONDS] [DATAFILE]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" trackserver.TrackServer "${2:-stubs/trackserver/sample-track.json}" &
SERVER=$!
trap 'kill $SERVER' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null; do
  kill -0 $SERVER || exit 1
  sleep 0.2
done
java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.dalribex.dragbsl.Start "${1:-120}"
