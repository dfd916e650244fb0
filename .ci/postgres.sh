#!/usr/bin/env bash
# Installs PostgreSQL from Debian if missing and starts a cluster on loopback for QueryExecutorTest:
# port 54329 (PGPORT), database/user/password "qe". Idempotent.
set -euo pipefail
PORT="${PGPORT:-54329}"
DATA="${PGDATA_DIR:-/var/tmp/qe-pgdata}"
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
  apt-get update && apt-get install -y postgresql
fi
BIN="$(dirname "$(ls -d /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -1)")"
RUN=(runuser -u postgres --)
if ! "$BIN/pg_isready" -q -h 127.0.0.1 -p "$PORT"; then
  if [ ! -f "$DATA/PG_VERSION" ]; then
    mkdir -p "$DATA" && chown postgres:postgres "$DATA" && chmod 700 "$DATA"
    echo postgres > "$DATA.pw" && chown postgres "$DATA.pw"
    "${RUN[@]}" "$BIN/initdb" -D "$DATA" -A scram-sha-256 -U postgres --pwfile="$DATA.pw" >/dev/null
    rm -f "$DATA.pw"
  fi
  "${RUN[@]}" "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $PORT -k /tmp" start >/dev/null
fi
export PGPASSWORD=postgres
PSQL=("$BIN/psql" -q -h 127.0.0.1 -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1)
if [ "$("${PSQL[@]}" -tAc "SELECT 1 FROM pg_roles WHERE rolname='qe'")" != 1 ]; then
  "${PSQL[@]}" -c "CREATE ROLE qe LOGIN PASSWORD 'qe'"
fi
if [ "$("${PSQL[@]}" -tAc "SELECT 1 FROM pg_database WHERE datname='qe'")" != 1 ]; then
  "${PSQL[@]}" -c "CREATE DATABASE qe OWNER qe"
fi
echo "PostgreSQL ready on 127.0.0.1:$PORT (database qe, user qe)"
