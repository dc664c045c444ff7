#!/usr/bin/env bash
# Setup of the real PostgreSQL 15 that the real parse-server (index.js) stores its data in; part of
# the local stand-in for the app maker's servers. Run as root on Debian 12, idempotent: installs
# postgresql-15 if missing, makes a private cluster (initdb, as the postgres user) in .pg/ here
# (git-ignored), listening only on 127.0.0.1:$PGPORT, starts it with pg_ctl and makes the login
# role and database for parse-server. Running it again only re-checks.
# Stop: ./stop.sh --with-postgres
set -euo pipefail
cd "$(dirname "$0")"

PGVER=15
PGBIN="/usr/lib/postgresql/$PGVER/bin"
as_pg() { runuser -u postgres -- "$@"; }
BASE="$PWD/.pg"                  # data/ , run/ (socket) and postgres.log
# a checkout the postgres user cannot reach (a parent folder not searchable) keeps its data with postgres
id postgres >/dev/null 2>&1 && ! as_pg test -x "$PWD" && BASE=/var/lib/postgresql/pocketterco-stub
PGDATA_DIR="$BASE/data"
PGSOCK_DIR="$BASE/run"
PGLOG="$BASE/postgres.log"
PGPORT="${PGPORT:-54320}"        # not 5432: Debian's own cluster may hold that port
PARSE_DB=parse
PARSE_DB_USER=parse
PARSE_DB_PASS=parse

export DEBIAN_FRONTEND=noninteractive
if [ ! -x "$PGBIN/postgres" ]; then
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "postgresql-$PGVER" >/dev/null
fi


mkdir -p "$BASE" "$PGSOCK_DIR"
chown postgres:postgres "$BASE" "$PGSOCK_DIR"
chmod 0755 "$BASE"

if [ ! -s "$PGDATA_DIR/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PGDATA_DIR" -U postgres -E UTF8 --locale=C.UTF-8 \
        --auth-local=peer --auth-host=scram-sha-256 >/dev/null
fi
# Our settings live in parse.conf, included from postgresql.conf; rewritten every run.
cat > "$PGDATA_DIR/parse.conf" <<CONF
listen_addresses = '127.0.0.1'
port = $PGPORT
unix_socket_directories = '$PGSOCK_DIR'
CONF
chown postgres:postgres "$PGDATA_DIR/parse.conf"
grep -q "^include_if_exists = 'parse.conf'" "$PGDATA_DIR/postgresql.conf" ||
  echo "include_if_exists = 'parse.conf'" >> "$PGDATA_DIR/postgresql.conf"

if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
  touch "$PGLOG"; chown postgres:postgres "$PGLOG"
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$PGLOG" -w -t 60 start >/dev/null
fi
as_pg "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"

psql_su() { as_pg "$PGBIN/psql" -X -q -v ON_ERROR_STOP=1 -h "$PGSOCK_DIR" -p "$PGPORT" "$@"; }
psql_su -d postgres <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '${PARSE_DB_USER}') THEN
    CREATE ROLE "${PARSE_DB_USER}" LOGIN PASSWORD '${PARSE_DB_PASS}';
  END IF;
END \$\$;
SELECT 'CREATE DATABASE "${PARSE_DB}" OWNER "${PARSE_DB_USER}"'
  WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = '${PARSE_DB}') \gexec
SQL

echo "postgres up on 127.0.0.1:$PGPORT (pid $(head -1 "$PGDATA_DIR/postmaster.pid"))"
