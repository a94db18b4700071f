#!/bin/bash
# Starts what the program needs when it is not up (PostgreSQL with the role and the database sri
# holding the schema; the stand-in server of stubs/), then runs the program with its 12 arguments:
#   ./run.sh accion dir_raiz host puerto base empresa sucursal periodo ambiente codigo clave_acceso tipo_doc
set -e
raiz=$(cd "$(dirname "$0")" && pwd)
estado=$raiz/target/standin
mkdir -p "$estado/correos"

pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
sql() { runuser -u postgres -- psql -qAt "$@"; }
[ "$(sql -c "select 1 from pg_roles where rolname = 'DB_USER'")" = 1 ] ||
    sql -c "create role \"DB_USER\" login password 'DB_PASSWORD'"
if [ "$(sql -c "select 1 from pg_database where datname = 'sri'")" != 1 ]; then
    sql -c 'create database sri owner "DB_USER"'
    PGPASSWORD=DB_PASSWORD psql -q -h 127.0.0.1 -U DB_USER -d sri -f "$raiz/src/main/sql/esquema.sql"
fi

if [ ! -f "$estado/standin.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -dname CN=standin \
        -ext SAN=dns:localhost,dns:celcer.sri.gob.ec,dns:cel.sri.gob.ec,dns:ws.vendor.example \
        -storetype PKCS12 -keystore "$estado/standin.p12" -storepass changeit 2>"$estado/keytool.log"
    keytool -exportcert -alias standin -keystore "$estado/standin.p12" -storepass changeit -file "$estado/standin.crt" 2>>"$estado/keytool.log"
    rm -f "$estado/confianza.p12"
    keytool -importcert -noprompt -alias standin -file "$estado/standin.crt" \
        -storetype PKCS12 -keystore "$estado/confianza.p12" -storepass changeit 2>>"$estado/keytool.log"
fi
if ! { [ -f "$estado/pid" ] && kill -0 "$(cat "$estado/pid")" 2>/dev/null; }; then
    nohup java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$raiz/target/sri.jar" standin.Servidor "$estado/standin.p12" changeit "$estado/correos" \
        </dev/null >"$estado/servidor.log" 2>&1 &
    echo $! >"$estado/pid"
    until grep -q "servidor listo" "$estado/servidor.log"; do
        kill -0 "$(cat "$estado/pid")" || { cat "$estado/servidor.log"; exit 1; }
        sleep 0.2
    done
fi

exec java -Djdk.net.hosts.file="$raiz/stubs/hosts" -Djavax.net.ssl.trustStore="$estado/confianza.p12" \
    -Djavax.net.ssl.trustStorePassword=changeit -jar "$raiz/target/sri.jar" "$@"
