#!/usr/bin/env bash
# Makes, at run time, the stub server's key and certificate and the files that point a JVM at it:
# target/stub/server.p12 (key), trust.p12 (its certificate, for javax.net.ssl.trustStore) and hosts
# (the stubbed host names on 127.0.0.1, for jdk.net.hosts.file). Nothing here is committed.
set -euo pipefail
dir=target/stub
mkdir -p "$dir"
names="family-backend.example relay.example alphacephei.com huggingface.co"
printf '127.0.0.1 %s localhost\n' "$names" > "$dir/hosts"
[ -f "$dir/trust.p12" ] && [ "$(cat "$dir/names" 2>/dev/null)" = "$names" ] && exit 0
rm -f "$dir/server.p12" "$dir/server.cer" "$dir/trust.p12"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass h24stub \
  -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname "CN=H24-24 stub server" \
  -ext "SAN=$(printf 'dns:%s,' $names)ip:127.0.0.1"
keytool -exportcert -keystore "$dir/server.p12" -storepass h24stub -alias stub -file "$dir/server.cer" >/dev/null
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass h24stub \
  -alias stub -file "$dir/server.cer" >/dev/null
printf '%s' "$names" > "$dir/names"
