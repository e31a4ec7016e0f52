#!/usr/bin/env bash
# Runs the tests against the stand-in meeting server in stubs/: makes its TLS certificate, the test
# JVM's truststore and hosts file (in target/stub), starts it, runs Maven's tests and stops it.
# Extra arguments go to Maven, e.g. bash test.sh -Dtest=SignalingTest
set -euo pipefail
cd "$(dirname "$0")"
gen=target/stub
rm -rf "$gen" && mkdir -p "$gen"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=selvozo-stub \
  -addext "subjectAltName=DNS:signal.example,DNS:app.example" \
  -keyout "$gen/key.pem" -out "$gen/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$gen/cert.pem" -keystore "$gen/trust.jks" \
  -storetype JKS -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 signal.example app.example localhost $(hostname)" > "$gen/hosts"
(cd stubs && npm ci --silent --no-audit --no-fund)
node stubs/server.js "$gen" &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 100); do
  curl -sk -o /dev/null --resolve app.example:443:127.0.0.1 https://app.example/th/api && break
  sleep 0.1
done
mvn -B test "$@"
