#!/bin/sh
# Starts the server in the foreground from the distribution root, with the version named in
# bin/version; the arguments go on to it (for example -port:8081). TERM stops it. Its pid goes to
# bin/pid (for bin/upgrade.sh).
cd "$(dirname "$0")/.." || exit 1
version=$(cat bin/version)
echo $$ > bin/pid
exec java --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED $JAVA_OPTS \
    -cp "$version/lib/*" kd.bos.olap.server.OlapWebServerMain "$@"
