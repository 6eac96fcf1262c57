#!/bin/bash
# The README's build-and-test command: starts the Cassandra server, runs mvn -q package, stops the
# server whatever the outcome and exits with Maven's status.
cd "$(dirname "$0")/.." || exit 1
cassandra/start.sh && mvn -q package
status=$?
cassandra/stop.sh
exit $status
