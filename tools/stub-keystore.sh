#!/bin/sh
# Self-signed certificate for the stand-in backend (stubs/server); the same file is the JVM's
# trustStore. It names every host of stubs/hosts.
# usage: stub-keystore.sh <keystore path> <java.home> <hosts file>
set -eu
KS=$1 JH=$2 HOSTS=$3
# kept while it is newer than the hosts file; made again when a host was added
[ -f "$KS" ] && [ ! "$HOSTS" -nt "$KS" ] && exit 0
rm -f "$KS"
mkdir -p "$(dirname "$KS")"
SAN=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$HOSTS")ip:127.0.0.1
"$JH/bin/keytool" -genkeypair -keystore "$KS" -storetype PKCS12 -storepass changeit \
  -keypass changeit -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=admin.example -ext "SAN=$SAN"
