#!/usr/bin/env bash
# Starts the app in Robolectric (the manifest's launcher activity) for a person at the terminal.
# The console starts the PC stand-in on its own host behind the veth link (stubs/pc-standin.sh, as
# root) and ends it on leaving. Arguments go to the stand-in, e.g. --name "My PC" --version 3 --deny.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null </dev/null
bash stubs/pc-standin.sh --link-only
java -Drobolectric.usePreinstrumentedJars=false -Dstandin.args="$(printf '%s\n' "$@")" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore zennoren.cursorr.AppConsole
