#!/usr/bin/env bash
# The README's start command: builds, then runs org.dordevel.terminal.Start (MainActivity under
# Robolectric) on this script's standard input. Maven gets none of it, as it would read some.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  --add-opens=java.base/jdk.internal.access=ALL-UNNAMED -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.dordevel.terminal.Start
