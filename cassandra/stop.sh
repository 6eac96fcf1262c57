#!/bin/bash
# Stops the Cassandra that start.sh started, by the pid it kept.
cd "$(dirname "$0")" || exit 1
[ -f data/cassandra.pid ] || { echo "Cassandra not started"; exit 0; }
PID=$(cat data/cassandra.pid)
kill "$PID" 2>/dev/null
for i in $(seq 1 30); do
	kill -0 "$PID" 2>/dev/null || break
	sleep 1
done
kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
rm -f data/cassandra.pid
echo "Cassandra stopped"
