#!/usr/bin/env bash
# Starts the backend stand-in of stubs/ on this machine, then opens Ig1BuzoneoApplication and
# MainActivity in Robolectric against it; what the screen shows is saved as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile
mvn -q org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test \
    -Dexec.mainClass=es.lorvevio.buzoneo.host.BackendStubKt -Dexec.args=8089 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; do kill -0 $server; sleep 1; done
mvn -q surefire:test -Dtest=AppLauncher
echo "Pantalla: target/screen.png"
