#!/usr/bin/env bash
# Starts the stand-in for the OceanBase connector: a scratch PostgreSQL server (Debian's package, run as the
# postgres user) on 127.0.0.1:$PG_PORT with the user, database and schema of example/obtest.properties, and in
# front of it stubs/ObConnector.java on that file's obconnector.port. Run again while both run, it does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."
conf() { sed -n "s/^$1=//p" example/obtest.properties | tr -d '[:space:]'; }
PORT=$(conf obconnector.port) DB_USER=$(conf pgsql.user) DB_PASSWORD=$(conf pgsql.password)
PG_PORT=${PG_PORT:-55432} DATA=${PG_DATA:-/tmp/obtest-pgdata}
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_postgres() { runuser -u postgres -- "$@"; }

if [ ! -f "$DATA/PG_VERSION" ]; then
    mkdir -p "$DATA" && chown postgres "$DATA"
    as_postgres "$BIN/initdb" -D "$DATA" -U postgres --auth-local=peer --auth-host=scram-sha-256 >/dev/null
fi
if ! as_postgres "$BIN/pg_ctl" -D "$DATA" status >/dev/null; then
    as_postgres "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $DATA" start >/dev/null
fi
as_postgres "$BIN/psql" -h "$DATA" -p "$PG_PORT" -d postgres -q <<SQL
select format('create role %I login password %L', '$DB_USER', '$DB_PASSWORD')
  where not exists (select from pg_roles where rolname = '$DB_USER') \gexec
select format('create database %I owner %I', '$DB_USER', '$DB_USER')
  where not exists (select from pg_database where datname = '$DB_USER') \gexec
SQL
PGPASSWORD=$DB_PASSWORD PGOPTIONS="-c client_min_messages=warning" "$BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U "$DB_USER" -q -f stubs/schema.sql

if ! listening "$PORT"; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    nohup java -cp "$(cat target/classpath.txt)" stubs/ObConnector.java "$PORT" "$PG_PORT" "$DB_USER" \
        "$DB_PASSWORD" < /dev/null > target/obconnector.log 2>&1 &
    for i in $(seq 100); do listening "$PORT" && break; sleep 0.2; done
fi
listening "$PORT" && echo "stand-in for the OceanBase connector listening on 127.0.0.1:$PORT"
