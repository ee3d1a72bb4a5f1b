#!/usr/bin/env bash
# Starts the app on the Robolectric device and answers JS calls read from standard input, one a
# line: `Module.function [JSON array of arguments]`, `back`, `mount NAME N`, `unmount`.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" ru.nornenix.start.StartKt
