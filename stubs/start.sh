#!/usr/bin/env bash
# Start command: builds the app, starts the drone stand-in in its namespace (needs root), then
# runs the app under Robolectric from its launcher against it (src/test/java/com/valbetec/AppRun.java)
# and prints what the flight screen shows. Usage: bash stubs/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${1:-20}
mvn -B -q test-compile
bash stubs/drone-netns.sh $((RUN + 90)) > target/drone.log 2>&1 &
DRONE=$!
# ends what the namespace script started (the stand-in), then the script removes its namespace
trap 'pkill -P $DRONE || true; wait $DRONE 2>/dev/null || true' EXIT
sleep 2
mvn -B test -Dtest=AppRun -Dhn.device.ip=10.77.0.2 -Dapp.run.seconds="$RUN" -Dsurefire.failIfNoSpecifiedTests=false
echo "--- drone stand-in log (target/drone.log)"
grep -v "^\[drone\] bad" target/drone.log | tail -20
