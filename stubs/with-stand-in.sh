#!/usr/bin/env bash
# Runs a command with the stand-in for the app's web service (web_services.php), its FTP upload server and its
# photo server (which can't be had here) listening on 127.0.0.1: HTTP 80, HTTPS 443, FTP 21.
#
# Usage, from the repo root:  bash stubs/with-stand-in.sh <command...>
#   e.g. bash stubs/with-stand-in.sh mvn -B test
#
# What it does, every time (clean data set each run):
#   .stand-in/hosts      127.0.0.1 for the app's host names, localhost and this machine's name
#                        (client JVM: -Djdk.net.hosts.file=<repo>/.stand-in/hosts)
#   .stand-in/stub.p12   fresh self-signed key for HTTPS, store password changeit
#                        (client JVM: -Djavax.net.ssl.trustStore=<repo>/.stand-in/stub.p12
#                                     -Djavax.net.ssl.trustStorePassword=changeit)
#   builds stubs/service (mvn -q package dependency:copy-dependencies; log .stand-in/build.log), then starts
#     java -cp stubs/service/target/classes:stubs/service/target/dependency/* \
#       com.briviro.dengueta.lk.standin.StandIn --keystore .stand-in/stub.p12 --storepass changeit \
#       --ftp-home .stand-in/ftp
#   in the background (log: .stand-in/stand-in.log), waits up to 60 s for ports 80, 443 and 21,
#   runs the command, stops the stand-in by its PID on exit, and exits with the command's exit code.
#   FTP: user FTP_USER_PLACEHOLDER, password FTP_PASSWORD_PLACEHOLDER, home .stand-in/ftp; uploads to
#   public_html/dengue/upload/public/x.jpg are served at http://<host>/dengue/upload/public/x.jpg.
#   Seed data (GN divisions, MOH/PHI areas, admin user): stubs/service/src/main/resources/seed.txt.
set -u

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
STATE="$ROOT/.stand-in"
SERVICE="$ROOT/stubs/service"
PORTS=(80 443 21)

if [ $# -eq 0 ]; then
  echo "usage: bash stubs/with-stand-in.sh <command...>" >&2
  exit 2
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

for p in "${PORTS[@]}"; do
  if port_open "$p"; then
    echo "with-stand-in: port $p on 127.0.0.1 is already in use (an old stand-in?)" >&2
    exit 1
  fi
done

mkdir -p "$STATE"
rm -rf "$STATE/ftp"
echo "127.0.0.1 localhost webservice.example api.example reports.example dengue-host.example dengue-service.example $(hostname)" >"$STATE/hosts"

rm -f "$STATE/stub.p12"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -keystore "$STATE/stub.p12" -storetype PKCS12 \
  -storepass changeit -dname CN=api.example \
  -ext SAN=dns:api.example,dns:webservice.example,dns:reports.example,dns:dengue-host.example,dns:dengue-service.example,dns:localhost,ip:127.0.0.1 \
  >"$STATE/keytool.log" 2>&1 || { cat "$STATE/keytool.log" >&2; echo "with-stand-in: keytool failed" >&2; exit 1; }

mvn -B -q -f "$SERVICE/pom.xml" package dependency:copy-dependencies -DincludeScope=runtime >"$STATE/build.log" 2>&1 \
  || { cat "$STATE/build.log" >&2; echo "with-stand-in: building the stand-in failed" >&2; exit 1; }

java -cp "$SERVICE/target/classes:$SERVICE/target/dependency/*" com.briviro.dengueta.lk.standin.StandIn \
  --keystore "$STATE/stub.p12" --storepass changeit --ftp-home "$STATE/ftp" >"$STATE/stand-in.log" 2>&1 &
PID=$!

stop_stand_in() {
  if kill -0 "$PID" 2>/dev/null; then
    kill "$PID" 2>/dev/null
    for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
    kill -9 "$PID" 2>/dev/null
  fi
  wait "$PID" 2>/dev/null
}
trap stop_stand_in EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

for _ in $(seq 120); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "with-stand-in: the stand-in stopped at start; its log:" >&2
    cat "$STATE/stand-in.log" >&2
    exit 1
  fi
  up=1
  for p in "${PORTS[@]}"; do port_open "$p" || { up=0; break; }; done
  [ "$up" = 1 ] && break
  sleep 0.5
done
if [ "$up" != 1 ]; then
  echo "with-stand-in: the stand-in did not open ports ${PORTS[*]} within 60 s; its log:" >&2
  cat "$STATE/stand-in.log" >&2
  exit 1
fi

"$@"
exit $?
