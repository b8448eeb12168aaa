#!/usr/bin/env bash
# Stand-in for the AQ server: starts a throwaway PostgreSQL on a free port of 127.0.0.1, loads
# stubs/aq-server.sql and the project's payload types, exports AQ_JDBC_URL (for the stand-in
# JDBC driver in stubs/java), runs the command it is given, stops the server and exits with the
# command's status.  Usage: bash stubs/aq-server.sh COMMAND...
set -eu
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; fi
as_postgres initdb -A trust -U postgres -D "$dir/data" >/dev/null
as_postgres pg_ctl -D "$dir/data" -o "-h 127.0.0.1 -p $port -k $dir" -l "$dir/log" -w start >/dev/null
trap 'as_postgres pg_ctl -D "$dir/data" -m fast stop >/dev/null; rm -rf "$dir"' EXIT
psql -q -X -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U postgres -f stubs/aq-server.sql -f src/main/resources/aq_jms_types.sql
export AQ_JDBC_URL="jdbc:aqstub://127.0.0.1:$port/postgres?user=postgres"
"$@"
