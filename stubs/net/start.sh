#!/usr/bin/env bash
# Starts the internet's stand-in: setup.sh (once), then the HTTPS stand-in (web.py, 127.0.0.1:443
# and :8080) and the DNS stand-in (dns.py, 127.0.0.1:53), each only when its port is not already
# answering. They keep running in the background (pids and logs in the machine's folder G, shared
# by every checkout); `start.sh stop` ends them. Needs python3, keytool, openssl and root (ports below 1024).
cd "$(dirname "$0")"
G=/var/tmp/fpsmanager-net
mkdir -p $G
exec 9>$G/.lock; flock 9
stop() { for p in $G/web.pid $G/dns.pid; do [ -f $p ] && kill "$(cat $p)" 2>/dev/null; rm -f $p; done; }
if [ "$1" = stop ]; then stop; exit 0; fi
./setup.sh || exit 1
[ $G/server.pem -nt $G/web.pid ] && stop && sleep 0.5   # made anew: the running one has the old certificate
[ -f $G/web.pid ] && readlink /proc/$(cat $G/web.pid)/cwd | grep -q deleted && stop && sleep 0.5   # its checkout is gone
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
up tcp 443 || { setsid nohup python3 web.py >$G/web.log 2>&1 </dev/null 9>&- & echo $! > $G/web.pid; }
up udp || { setsid nohup python3 dns.py >$G/dns.log 2>&1 </dev/null 9>&- & echo $! > $G/dns.pid; }
for i in $(seq 50); do up tcp 443 && up tcp 8080 && up udp && exit 0; sleep 0.1; done
echo "internet stand-in did not start: $(cat $G/web.log $G/dns.log)" >&2; exit 1
