#!/bin/sh
# Makes the version folder $1 current: stops the server that bin/start.sh started from this root,
# writes $1 into bin/version and starts the server again in the background (output: upgrade.log).
cd "$(dirname "$0")/.." || exit 1
[ -n "$1" ] && [ -d "$1/lib" ] || { echo "usage: bin/upgrade.sh <version folder>" >&2; exit 1; }
exec >>upgrade.log 2>&1 </dev/null
pid=$(cat bin/pid 2>/dev/null)
if [ -n "$pid" ] && grep -qs OlapWebServerMain "/proc/$pid/cmdline"; then
    kill "$pid"
    while grep -qs OlapWebServerMain "/proc/$pid/cmdline"; do sleep 1; done
fi
echo "$1" > bin/version
bin/start.sh &
