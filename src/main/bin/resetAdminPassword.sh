#!/bin/sh
# Asks for a new admin password and stores its hash in conf/shiro.ini; stop the server first.
cd "$(dirname "$0")/.." || exit 1
version=$(cat bin/version)
exec java --add-exports java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED -cp "$version/lib/*" kd.bos.olap.server.OlapResetAdminPasswordMain
