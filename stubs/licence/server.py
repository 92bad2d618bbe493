#!/usr/bin/env python3
"""Stand-in for the licence server: a small HTTP server on 127.0.0.1 that refuses every request.

Every activation, check or ping is answered {"ok": false, "reason": "invalid"}, the way License
reads a refusal; /api/config names no other server. It never issues a token or a key.
Usage: server.py [PORT]  (default 8765)
"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Refuse(BaseHTTPRequestHandler):
    def answer(self, body):
        data = json.dumps(body).encode()
        self.send_response(403 if not body.get("ok", True) else 200)
        self.send_header("content-type", "application/json")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.rfile.read(int(self.headers.get("content-length") or 0))
        self.answer({"ok": False, "reason": "invalid"})

    def do_GET(self):
        self.answer({} if self.path.startswith("/api/config") else {"ok": False, "reason": "invalid"})

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Refuse).serve_forever()
