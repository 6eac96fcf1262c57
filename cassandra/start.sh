#!/bin/bash
# Starts a single-node Cassandra (org.apache.cassandra:cassandra-all, see pom.xml) on 127.0.0.1:9042
# in the background, with its data, log and pid under cassandra/data, and waits until it listens.
# Stop it with stop.sh.
cd "$(dirname "$0")" || exit 1
mkdir -p data
if [ -f data/cassandra.pid ] && kill -0 "$(cat data/cassandra.pid)" 2>/dev/null; then
	echo "Cassandra already running, pid $(cat data/cassandra.pid)"
	exit 0
fi
if [ ! -s data/classpath.txt ]; then
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=data/classpath.txt || exit 1
fi
# The module flags of Cassandra's own jvm17 server options
JVM17="--add-exports java.base/jdk.internal.misc=ALL-UNNAMED --add-exports java.base/jdk.internal.ref=ALL-UNNAMED
 --add-exports java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.rmi/sun.rmi.registry=ALL-UNNAMED
 --add-exports java.rmi/sun.rmi.server=ALL-UNNAMED --add-exports java.sql/java.sql=ALL-UNNAMED
 --add-exports java.base/java.lang.ref=ALL-UNNAMED --add-exports jdk.unsupported/sun.misc=ALL-UNNAMED
 --add-opens java.base/java.lang.module=ALL-UNNAMED --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
 --add-opens java.base/jdk.internal.ref=ALL-UNNAMED --add-opens java.base/jdk.internal.reflect=ALL-UNNAMED
 --add-opens java.base/jdk.internal.math=ALL-UNNAMED --add-opens java.base/jdk.internal.module=ALL-UNNAMED
 --add-opens java.base/jdk.internal.util.jar=ALL-UNNAMED --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED
 --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED
 --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED
 --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED
 --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED
 --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.net=ALL-UNNAMED"
java -Xms256m -Xmx1g $JVM17 -Djdk.attach.allowAttachSelf=true \
	-Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra-foreground=true \
	-Dcassandra.storagedir="$PWD/data" -Dcassandra.logdir="$PWD/data" \
	-cp "$(cat data/classpath.txt)" org.apache.cassandra.service.CassandraDaemon > data/cassandra.log 2>&1 &
echo $! > data/cassandra.pid
for i in $(seq 1 180); do
	if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
		echo "Cassandra listening on 127.0.0.1:9042, pid $(cat data/cassandra.pid)"
		exit 0
	fi
	if ! kill -0 "$(cat data/cassandra.pid)" 2>/dev/null; then
		echo "Cassandra exited, see cassandra/data/cassandra.log"; tail -20 data/cassandra.log
		exit 1
	fi
	sleep 1
done
echo "Cassandra did not open 127.0.0.1:9042, see cassandra/data/cassandra.log"
exit 1
