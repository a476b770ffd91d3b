#!/usr/bin/env bash
# Starts the app in Robolectric against the stand-in edge config server in stubs/.
# Usage: ./start.sh [deep link, e.g. 'atocms://open?click_id=c1&utm_source=s1']
set -euo pipefail
cd "$(dirname "$0")"
work="$PWD/target/stub"
rm -rf "$work" && mkdir -p "$work"
keytool -genkeypair -alias edge -keyalg EC -groupname secp256r1 -validity 2 \
    -dname CN=edge-bootstrap.example -ext SAN=dns:edge-bootstrap.example \
    -keystore "$work/server.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
keytool -exportcert -alias edge -keystore "$work/server.p12" -storepass changeit \
    -file "$work/server.cer" 2>/dev/null
keytool -importcert -noprompt -alias edge -file "$work/server.cer" \
    -keystore "$work/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
echo "127.0.0.1 edge-bootstrap.example" > "$work/hosts"

java stubs/edge-config-server/EdgeConfigServer.java stubs/edge-config-server/data \
    "$work/server.p12" changeit &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done

mvn -q test -Dtest=ShellLauncher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dshell.deeplink="${1:-}" \
    -Dshell.jvm.args="-Djdk.net.hosts.file=$work/hosts -Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"
