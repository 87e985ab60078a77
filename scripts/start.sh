#!/usr/bin/env bash
# Starts the app in Robolectric (the manifest's launcher activity) for a person at the terminal,
# with the PC stand-in running on its own host behind the veth link (stubs/pc-standin.sh, as root).
# Arguments go to the stand-in, e.g. --name "My PC" --version 3 --deny.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null </dev/null
bash stubs/pc-standin.sh --link-only
bash stubs/pc-standin.sh "$@" > target/pc-standin.log 2>&1 < <(sleep infinity) &
standin=$!
trap 'kill $standin 2>/dev/null; pkill -f pc_standin.py 2>/dev/null || true' EXIT
echo "PC stand-in running; what it receives goes to target/pc-standin.log"
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore zennoren.cursorr.AppConsole
