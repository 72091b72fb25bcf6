#!/bin/sh
# TLS key of the SecRouter stand-in. Writes into the directory given (default target/secrouter):
# secrouter.p12 (key and certificate, SAN localhost and 127.0.0.1, password changeit), the
# certificate as DER in secrouter.der (the client's trustedCert) and the client's trust store
# truststore.p12 with that certificate (javax.net.ssl.trustStore, password changeit).
set -e
dir=${1:-target/secrouter}
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$dir"
rm -f "$dir/secrouter.p12" "$dir/secrouter.der" "$dir/truststore.p12"
$keytool -genkeypair -keyalg RSA -keysize 2048 -alias secrouter -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 365 -storetype PKCS12 \
    -keystore "$dir/secrouter.p12" -storepass changeit
$keytool -exportcert -alias secrouter -keystore "$dir/secrouter.p12" -storepass changeit \
    -file "$dir/secrouter.der"
$keytool -importcert -noprompt -alias secrouter -file "$dir/secrouter.der" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
