#!/usr/bin/env bash
# Stops the local stand-in for the app maker's servers by the PID that start.sh wrote
# (SIGTERM -> clean shutdown); with --with-postgres also its private PostgreSQL cluster.
# Usage: ./stop.sh [--with-postgres]
set -uo pipefail
cd "$(dirname "$0")"
if [ -f server.pid ]; then
  PID=$(cat server.pid)
  kill -TERM "$PID" 2>/dev/null
  # Once it exits, an orphaned process can stay a zombie until PID 1 reaps it: treat Z as gone.
  for _ in $(seq 1 100); do
    st=$(ps -o stat= -p "$PID" 2>/dev/null | tr -d ' ')
    { [ -z "$st" ] || [ "${st#Z}" != "$st" ]; } && break
    sleep 0.1
  done
  rm -f server.pid
  echo "server (pid $PID) stopped"
fi
if [ "${1:-}" = --with-postgres ] && [ -f .pg/data/postmaster.pid ]; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PWD/.pg/data" -m fast -w stop
fi
