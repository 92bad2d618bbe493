#!/usr/bin/env python3
"""Stand-in for the internet's HTTPS servers the app calls, on 127.0.0.1:443 and :8080 (the
speed-test servers' port). The host names are mapped to 127.0.0.1 by hosts and the
certificate is server.pem, both made by setup.sh in the machine's folder /var/tmp/fpsmanager-net. Each endpoint does its work from the request:

  speed.cloudflare.com   GET /__down?bytes=N  -> N bytes;  POST /__up -> takes the body, 200
  cp.cloudflare.com, www.gstatic.com  /generate_204 -> 204
  cachefly / hetzner / ovh  GET /<size><unit>.<ext> (100mb.test, 100MB.bin, 100Mb.dat) -> that many bytes
  www.speedtest.net      /api/js/servers?limit=N -> N servers server-<id>.prod.hosts.ooklaserver.net:8080
  server-<id>...:8080    GET /download?size=N -> N bytes; POST /upload -> takes the body, 200
  fast.com               / names its script /app-<v>.js, whose text carries this run's token
  api.fast.com           /netflix/speedtest/v2?token=T&urlCount=N -> 403 for another token, else
                         N targets on *.oca.nflxvideo.net; there GET /speedtest/range/A-B -> B-A+1 bytes
  ipwho.is               GET /<ip> -> country and ISP from geo.tsv (success false when not listed)
  patch-server.example   POST /endpoint {"model": M} -> a file generated from M, with Content-Length
  license.example        GET /api/config -> {} (the licence's discovery names no other server)
Usage: web.py   (ports from NET_PORTS, default "443 8080")
"""
import hashlib, ipaddress, json, os, re, secrets, socket, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN = secrets.token_urlsafe(24)          # fast.com's token for this run
APP_JS = "/app-" + secrets.token_hex(4) + ".js"
OOKLA = [("21001", "Cairo", "Example Telecom"), ("21002", "Alexandria", "Example Net"),
         ("21003", "Dubai", "Example Gulf"), ("21004", "Riyadh", "Example Desert"),
         ("21005", "Frankfurt", "Example Transit"), ("21006", "Milan", "Example Alps"),
         ("21007", "Paris", "Example Seine"), ("21008", "London", "Example Thames")]
NFLX = [("ipv4-c001-cai001-ix.1.oca.nflxvideo.net", "Cairo", "EG"),
        ("ipv4-c002-dxb001-ix.1.oca.nflxvideo.net", "Dubai", "AE"),
        ("ipv4-c003-fra001-ix.1.oca.nflxvideo.net", "Frankfurt", "DE")]
BLOCK = os.urandom(65536)
UNITS = {"kb": 1000, "mb": 1 << 20, "gb": 1 << 30}


def geo():
    rows = []
    for ln in open(os.path.join(HERE, "geo.tsv"), encoding="utf-8"):
        if ln.strip() and not ln.startswith("#"):
            net, country, cc, city, isp, asn = ln.rstrip("\n").split("\t")
            rows.append((ipaddress.ip_network(net), country, cc, city, isp, int(asn)))
    return rows


class Web(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=b"", ctype="application/json", extra=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        for k, v in extra:
            self.send_header(k, v)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if code != 204:
            self.wfile.write(body)

    def stream(self, n, extra=()):
        self.send_response(200)
        for k, v in extra:
            self.send_header(k, v)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(n))
        self.end_headers()
        while n > 0:
            k = min(n, len(BLOCK))
            self.wfile.write(BLOCK[:k])
            n -= k

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def route(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        return (self.headers.get("Host") or "").split(":")[0].lower(), u.path, q

    def do_GET(self):
        host, path, q = self.route()
        if host == "speed.cloudflare.com" and path == "/__down":
            return self.stream(int(q.get("bytes", "0")), [("cf-meta-colo", "LCL"), ("cf-meta-city", "Loopback")])
        if host == "license.example" and path == "/api/config":
            return self.send(200, {})
        if path == "/generate_204":
            return self.send(204)
        m = re.fullmatch(r"/(?:files/)?(\d+)([kmg]b)\.\w+", path, re.I)
        if m and host in ("cachefly.cachefly.net", "fsn1-speed.hetzner.com", "proof.ovh.net"):
            return self.stream(int(m.group(1)) * UNITS[m.group(2).lower()])
        if host == "www.speedtest.net" and path == "/api/js/servers":
            n = min(int(q.get("limit", "10")), len(OOKLA))
            return self.send(200, [{"id": i, "name": city, "sponsor": sp, "country": "",
                                    "host": "server-%s.prod.hosts.ooklaserver.net:8080" % i,
                                    "url": "http://server-%s.prod.hosts.ooklaserver.net:8080/speedtest/upload.php" % i}
                                   for i, city, sp in OOKLA[:n]])
        if host.endswith(".prod.hosts.ooklaserver.net") and path == "/download":
            return self.stream(int(q.get("size", "0")))
        if host == "fast.com" and path == "/":
            return self.send(200, '<html><script src="%s"></script></html>' % APP_JS, "text/html")
        if host == "fast.com" and path == APP_JS:
            return self.send(200, 'var c={token:"%s",urlCount:5};' % TOKEN, "application/javascript")
        if host == "api.fast.com" and path == "/netflix/speedtest/v2":
            if q.get("token") != TOKEN:
                return self.send(403, {"message": "invalid token"})
            n = min(int(q.get("urlCount", "5")), len(NFLX))
            return self.send(200, {"client": {"ip": "127.0.0.1"}, "targets": [
                {"name": "https://%s/speedtest?c=%s&n=1&v=1&e=0&t=%s" % (h, cc.lower(), TOKEN[:8]),
                 "url": "https://%s/speedtest?c=%s&n=1&v=1&e=0&t=%s" % (h, cc.lower(), TOKEN[:8]),
                 "location": {"city": city, "country": cc}} for h, city, cc in NFLX[:n]]})
        m = re.fullmatch(r"/speedtest/range/(\d+)-(\d+)", path)
        if m and host.endswith(".oca.nflxvideo.net"):
            return self.stream(int(m.group(2)) - int(m.group(1)) + 1)
        if host == "ipwho.is":
            ip = path.strip("/")
            try:
                a = ipaddress.ip_address(ip)
            except ValueError:
                return self.send(200, {"ip": ip, "success": False, "message": "Invalid IP address"})
            for net, country, cc, city, isp, asn in geo():
                if a in net:
                    return self.send(200, {"ip": ip, "success": True, "type": "IPv%d" % a.version,
                                           "country": country, "country_code": cc, "city": city,
                                           "connection": {"asn": asn, "org": isp, "isp": isp}})
            return self.send(200, {"ip": ip, "success": False, "message": "Reserved range"})
        self.send(404, {"error": "not found"})

    def do_POST(self):
        host, path, q = self.route()
        data = self.body()
        if (host == "speed.cloudflare.com" and path == "/__up") or \
                (host.endswith(".prod.hosts.ooklaserver.net") and path == "/upload"):
            return self.send(200, "size=%d" % len(data), "text/plain")
        if host == "patch-server.example" and path == "/endpoint":
            try:
                model = str(json.loads(data or b"{}").get("model", "")).strip()
            except ValueError:
                model = ""
            if not model:
                return self.send(400, {"error": "model required"})
            # the patch for this model: its name, then bytes drawn from the model's hash
            seed = hashlib.sha256(model.encode()).digest()
            size = 400000 + int.from_bytes(seed[:2], "big") * 4
            out = bytearray(b"PAK model=" + model.encode() + b"\n")
            i = 0
            while len(out) < size:
                out += hashlib.sha256(seed + i.to_bytes(4, "big")).digest()
                i += 1
            return self.send(200, bytes(out[:size]), "application/octet-stream")
        self.send(404, {"error": "not found"})

    def log_message(self, *a):
        pass


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 256

    def __init__(self, port, ctx):
        self.ctx = ctx
        super().__init__(("127.0.0.1", port), Web)

    def finish_request(self, request, client_address):
        # the handshake runs in the connection's own thread: bare TCP-connect pings just close
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        pass                                   # clients drop streams on purpose (time budgets)


if __name__ == "__main__":
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain("/var/tmp/fpsmanager-net/server.pem")
    ports = [int(p) for p in os.environ.get("NET_PORTS", "443 8080").split()]
    servers = [TlsServer(p, ctx) for p in ports]
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    servers[0].serve_forever()
