#!/usr/bin/env bash
# Starts the stand-in server (stubs/server/standin.py) that replaces the app's outside hosts:
# the operator backend, OpenALPR, Datadog and PubNub. Tests and local runs only.
#
# Makes, under target/stubs/ of the repository:
#   server-key.pem, server-cert.pem  a fresh self-signed key and certificate whose SANs list every
#                                    host name the code calls
#   truststore.p12                   PKCS12 trust store (password changeit) holding that certificate
#   hosts                            those names and this machine's host name mapped to 127.0.0.1
# then starts the server in the background on 127.0.0.1:443 (pid in target/stubs/standin.pid,
# log in target/stubs/standin.log) and waits until it answers. Binding port 443 needs root.
# The app's JVM then needs:
#   -Djdk.net.hosts.file=target/stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
# Stop it with stubs/stop.sh.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
OUT="$ROOT/target/stubs"
PIDFILE="$OUT/standin.pid"
mkdir -p "$OUT"

# Host names the code calls: ServerCalls.initUrls, Environment.kt, PPLogback, DebugConfig,
# core/BuildConfig, ServerCalls.sendLogs/uploadDB, OpenAlprService, DataDogService, and PubNub's
# origin in pubnub-gson 4.20.0 (ps.pndsn.com, or psN.pndsn.com with cache busting).
HOSTS=(
  api-us.example api-ca.example api-eu.example
  mobile.staging.example mobile.us-east-1.staging.example mobile.us-east-1.dev.example
  mobile.dev.parking-ops.example mobile.us-east-1.dev.ops-backend.example
  prod.parking-ops.example staging.parking-ops.example ca.parking-ops.example uk.parking-ops.example
  logs.example
  api.openalpr.com api.datadoghq.com
  ps.pndsn.com
)
for n in $(seq 1 20); do HOSTS+=("ps$n.pndsn.com"); done

# Debian packages the server uses: openssl (key, certificate, AES for the Datadog key) and
# tesseract-ocr (OpenALPR's plate reading). keytool comes with the JDK.
missing=()
command -v openssl >/dev/null 2>&1 || missing+=(openssl)
command -v tesseract >/dev/null 2>&1 || missing+=(tesseract-ocr)
if [ ${#missing[@]} -gt 0 ]; then
  echo "stubs/start.sh: installing ${missing[*]}"
  apt-get update -qq >/dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
command -v keytool >/dev/null 2>&1 || { echo "stubs/start.sh: keytool (JDK) not found" >&2; exit 1; }
command -v python3 >/dev/null 2>&1 || { echo "stubs/start.sh: python3 not found" >&2; exit 1; }

# A server of an earlier start still running: stop it first.
"$ROOT/stubs/stop.sh" >/dev/null 2>&1 || true

# Key and certificate.
SAN="IP:127.0.0.1"
for h in "${HOSTS[@]}"; do SAN="$SAN,DNS:$h"; done
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 \
  -keyout "$OUT/server-key.pem" -out "$OUT/server-cert.pem" \
  -subj "/CN=standin.local/O=stand-in server for tests" \
  -addext "subjectAltName=$SAN" -addext "extendedKeyUsage=serverAuth" >/dev/null 2>&1

# Trust store holding the certificate.
rm -f "$OUT/truststore.p12"
keytool -importcert -noprompt -alias standin -file "$OUT/server-cert.pem" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1

# Hosts file: it replaces DNS in the JVM that uses it, so localhost and this machine's own name
# are in it too.
{
  echo "127.0.0.1 localhost"
  echo "127.0.0.1 $(hostname)"
  fqdn="$(hostname -f 2>/dev/null || true)"
  if [ -n "$fqdn" ] && [ "$fqdn" != "$(hostname)" ]; then echo "127.0.0.1 $fqdn"; fi
  for h in "${HOSTS[@]}"; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"

# Start the server.
nohup python3 "$ROOT/stubs/server/standin.py" --host 127.0.0.1 --port 443 \
  --cert "$OUT/server-cert.pem" --key "$OUT/server-key.pem" > "$OUT/standin.log" 2>&1 &
echo $! > "$PIDFILE"

# Wait until it answers over TLS with that certificate.
for _ in $(seq 1 60); do
  if python3 - "$OUT/server-cert.pem" <<'EOF' >/dev/null 2>&1
import socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[1])
with socket.create_connection(("127.0.0.1", 443), timeout=2) as raw:
    with ctx.wrap_socket(raw, server_hostname="api-us.example") as s:
        s.sendall(b"GET /standin/health HTTP/1.1\r\nHost: api-us.example\r\nConnection: close\r\n\r\n")
        sys.exit(0 if s.recv(64).startswith(b"HTTP/1.1 200") else 1)
EOF
  then
    echo "stand-in server running (pid $(cat "$PIDFILE")), log: $OUT/standin.log"
    exit 0
  fi
  if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then break; fi
  sleep 0.5
done
echo "stubs/start.sh: the stand-in server did not start; its log:" >&2
tail -n 30 "$OUT/standin.log" >&2 || true
exit 1
