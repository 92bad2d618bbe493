#!/usr/bin/env bash
# Starts the internet's stand-in: setup.sh (once), then the HTTPS stand-in (web.py, 127.0.0.1:443
# and :8080) and the DNS stand-in (dns.py, 127.0.0.1:53), each only when its port is not already
# answering. They keep running in the background (pids in gen/*.pid); `start.sh stop` ends them.
# Needs python3, keytool, openssl and root (ports below 1024).
cd "$(dirname "$0")"
mkdir -p gen
exec 9>gen/.lock; flock 9
if [ "$1" = stop ]; then
  for p in gen/web.pid gen/dns.pid; do [ -f $p ] && kill "$(cat $p)" 2>/dev/null; rm -f $p; done; exit 0
fi
./setup.sh || exit 1
up() { python3 - "$@" <<'PY'
import socket, sys
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM if sys.argv[1] == "udp" else socket.SOCK_STREAM)
s.settimeout(1)
try:
    if sys.argv[1] == "udp":
        s.sendto(b"\0\1\1\0\0\1\0\0\0\0\0\0\0\0\1\0\1", ("127.0.0.1", 53)); s.recv(512)
    else:
        s.connect(("127.0.0.1", int(sys.argv[2])))
except OSError:
    sys.exit(1)
PY
}
up tcp 443 || { setsid nohup python3 web.py >gen/web.log 2>&1 </dev/null 9>&- & echo $! > gen/web.pid; }
up udp || { setsid nohup python3 dns.py >gen/dns.log 2>&1 </dev/null 9>&- & echo $! > gen/dns.pid; }
for i in $(seq 50); do up tcp 443 && up tcp 8080 && up udp && exit 0; sleep 0.1; done
echo "internet stand-in did not start: $(cat gen/web.log gen/dns.log)" >&2; exit 1
