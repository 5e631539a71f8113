#!/usr/bin/env bash
# Starts the app: the stand-in Shoutcast server of stubs/ on port 8000, then the launcher under
# Robolectric through LauncherExample (prints the stations it lists, saves target/launcher.png).
set -euo pipefail
cd "$(dirname "$0")"
java stubs/ShoutcastStub.java 8000 "$@" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 50); do
    curl -s -o /dev/null http://localhost:8000/7.html && break
    sleep 0.2
done
mvn -B -q test -Dtest=LauncherExample -Dsurefire.failIfNoSpecifiedTests=false
