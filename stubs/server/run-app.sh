#!/bin/bash
# Starts the backend stand-in (BackendStandIn.java, on port $PORT, 8080 by default) and runs the
# app in Robolectric against it with the actions given as arguments (AppRun under src/test), e.g.
#   bash stubs/server/run-app.sh 'tap:Island Voices' 'tap:id/btnOnDemandPlayStopPodcast' 'wait:5'
# The stand-in's log goes to target/backend.log, the screens to target/screens.
set -e
cd "$(dirname "$0")/../.."
PORT=${PORT:-8080}
mkdir -p target
java stubs/server/BackendStandIn.java "$PORT" stubs/server/data > target/backend.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
ACTIONS=$(IFS=';'; echo "$*")
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false "-Dserver=http://localhost:$PORT" "-Dactions=$ACTIONS"
