#!/usr/bin/env bash
# Starts the connector launcher, which plays the platform's part (see README, "Start").
#   ./launch.sh CONFIG_FILE scan [MODE] | fetch URI | introspect QUERYCLASS [KEY=VALUE...] | scratch
set -e
root="$(cd "$(dirname "$0")" && pwd)"
mvn -q -B -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/cp.txt" >&2
exec java -cp "$root/target/classes:$(cat "$root/target/cp.txt")" com.dalvaza.connectors.server.ConnectorLauncher "$@"
