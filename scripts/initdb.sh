#!/bin/sh
# Creates the database of the np server and fills it: user and database (if missing), extension
# orafce, then src/main/resources/db/schema.sql, the stand-in Oracle dictionary views of
# stubs/db/oracle_dictionary.sql and data.sql. Safe to run again.
#
# Settings (environment): NP_DB_NAME (np), NP_DB_USER (np), NP_DB_PASSWORD (np),
# NP_DB_HOST (localhost), NP_DB_PORT (5432). The administrative steps run as the PostgreSQL
# superuser: with "runuser -u postgres -- psql" when this script runs as root, else with
# "psql -U ${PGADMINUSER:-postgres}" (PGPASSWORD etc. as psql reads them).
set -e
DB=${NP_DB_NAME:-np}
DBUSER=${NP_DB_USER:-np}
DBPASS=${NP_DB_PASSWORD:-np}
HOST=${NP_DB_HOST:-localhost}
PORT=${NP_DB_PORT:-5432}
export PGOPTIONS="-c client_min_messages=warning"
DIR=$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/db

if [ "$(id -u)" = 0 ] && [ -z "$PGADMINUSER" ]; then
	admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -p "$PORT" "$@"; }
else
	admin() { psql -v ON_ERROR_STOP=1 -q -h "$HOST" -p "$PORT" -U "${PGADMINUSER:-postgres}" "$@"; }
fi

admin -d postgres -v u="$DBUSER" -v p="$DBPASS" <<'SQL'
select format('create role %I login password %L', :'u', :'p')
 where not exists (select 1 from pg_roles where rolname = :'u') \gexec
select format('alter role %I login password %L', :'u', :'p') \gexec
SQL
admin -d postgres -v d="$DB" -v u="$DBUSER" <<'SQL'
select format('create database %I owner %I encoding ''UTF8'' template template0', :'d', :'u')
 where not exists (select 1 from pg_database where datname = :'d') \gexec
SQL
admin -d "$DB" -c "create extension if not exists orafce"
# orafce's Oracle functions and dual (schema oracle) come before pg_catalog's namesakes
admin -d postgres -c "alter database \"$DB\" set search_path = \"\$user\", public, oracle, pg_catalog"

PGPASSWORD="$DBPASS" psql -v ON_ERROR_STOP=1 -q -h "$HOST" -p "$PORT" -U "$DBUSER" -d "$DB" -f "$DIR/schema.sql"
PGPASSWORD="$DBPASS" psql -v ON_ERROR_STOP=1 -q -h "$HOST" -p "$PORT" -U "$DBUSER" -d "$DB" -f "$DIR/../../../../stubs/db/oracle_dictionary.sql"
PGPASSWORD="$DBPASS" psql -v ON_ERROR_STOP=1 -q -h "$HOST" -p "$PORT" -U "$DBUSER" -d "$DB" -f "$DIR/data.sql"
echo "database $DB ready (user $DBUSER)"
