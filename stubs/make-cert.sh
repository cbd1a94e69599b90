#!/usr/bin/env bash
# Self-signed certificate for the stand-in backend (stubs/): keystore for the server, truststore for
# the JVMs that talk to it (surefire's argLine and README's commands point javax.net.ssl.trustStore here).
set -euo pipefail
T=target
[ -f "$T/stub-truststore.p12" ] && exit 0
mkdir -p "$T"
rm -f "$T/stub-keystore.p12" "$T/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$T/stub-keystore.p12" -storepass changeit -file "$T/stub.cer"
keytool -importcert -noprompt -alias stub -file "$T/stub.cer" -storetype PKCS12 -keystore "$T/stub-truststore.p12" -storepass changeit
