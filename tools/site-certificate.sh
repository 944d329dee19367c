#!/usr/bin/env bash
# Makes what points the app's own host name at the site stand-in (stubs/site) on this machine:
# a hosts file for jdk.net.hosts.file, the stand-in's key and certificate, and a trust store
# holding that certificate. Nothing of it is committed.
# Usage: site-certificate.sh OUT_DIR HOST PASSWORD
set -euo pipefail
out=$1 host=$2 password=$3
mkdir -p "$out"
printf '127.0.0.1 localhost %s www.%s\n' "$host" "$host" > "$out/hosts"
[ -f "$out/truststore.p12" ] && exit 0
rm -f "$out/site.p12" "$out/site.crt"
keytool -genkeypair -noprompt -alias site -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=$host" -ext "SAN=dns:$host,dns:www.$host" \
  -storetype PKCS12 -keystore "$out/site.p12" -storepass "$password"
keytool -exportcert -alias site -keystore "$out/site.p12" -storepass "$password" -file "$out/site.crt"
keytool -importcert -noprompt -alias site -file "$out/site.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$password"
