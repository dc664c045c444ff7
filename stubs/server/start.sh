#!/usr/bin/env bash
# Starts the local stand-in for the app maker's servers on 127.0.0.1:1337 (the real parse-server
# at /parse, the app's API replacement at /api, files at /files): PostgreSQL (pg-setup.sh,
# idempotent), then the server in the background, waits until it answers, seeds an empty database
# (seed.js). Writes the server PID to server.pid; ./stop.sh stops it by that PID.
# Works as root on a fresh Debian 12 machine with Node.js 20 (installs PostgreSQL and node_modules
# when missing).
set -euo pipefail
cd "$(dirname "$0")"

./pg-setup.sh
[ -d node_modules ] || npm ci --no-audit --no-fund

PORT="${PORT:-1337}"
alive() { local st; st=$(ps -o stat= -p "$1" 2>/dev/null | tr -d ' '); [ -n "$st" ] && [ "${st#Z}" = "$st" ]; }
if [ -f server.pid ] && alive "$(cat server.pid)"; then
  echo "already running: pid $(cat server.pid)"; exit 0
fi
nohup node index.js >> server.log 2>&1 &
echo $! > server.pid
up=
for _ in $(seq 1 240); do
  if curl -fsS "http://127.0.0.1:$PORT/parse/health" >/dev/null 2>&1; then up=1; break; fi
  alive "$(cat server.pid)" || break
  sleep 0.25
done
if [ -z "$up" ]; then echo "server did not come up"; tail -50 server.log; exit 1; fi
node seed.js
echo "server up on http://127.0.0.1:$PORT (pid $(cat server.pid))"
