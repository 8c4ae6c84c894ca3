#!/usr/bin/env bash
# Stops the stand-in server that stubs/start.sh started (its pid is in target/stubs/standin.pid).
set -u
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
PIDFILE="$ROOT/target/stubs/standin.pid"
[ -f "$PIDFILE" ] || { echo "stand-in server not running"; exit 0; }
PID="$(cat "$PIDFILE")"
# Only that process, and only if it is the stand-in.
if [ -n "$PID" ] && grep -q "standin.py" "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID" 2>/dev/null
  for _ in $(seq 1 20); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.25
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
  echo "stand-in server stopped (pid $PID)"
else
  echo "stand-in server not running"
fi
rm -f "$PIDFILE"
