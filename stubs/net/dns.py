#!/usr/bin/env python3
"""Stand-in for the public DNS resolvers (the app's resolver addresses are set to 127.0.0.1):
a UDP DNS server on 127.0.0.1:53 that answers A queries from /var/tmp/fpsmanager-net/hosts (made by setup.sh) and
says NXDOMAIN for names it does not hold; other query types of a known name get no records.
Usage: dns.py  (port from DNS_PORT, default 53)
"""
import os, socket, struct

HOSTS = "/var/tmp/fpsmanager-net/hosts"


def table():
    t = {}
    for ln in open(HOSTS, encoding="utf-8"):
        f = ln.split("#")[0].split()
        for name in f[1:]:
            t.setdefault(name.lower().rstrip("."), []).append(f[0])
    return t


def answer(q):
    if len(q) < 12:
        return None
    qid, flags, qd = struct.unpack(">HHH", q[:6])
    pos, labels = 12, []
    while pos < len(q) and q[pos]:
        labels.append(q[pos + 1:pos + 1 + q[pos]].decode("latin-1"))
        pos += 1 + q[pos]
    if qd != 1 or pos + 5 > len(q):
        return struct.pack(">HHHHHH", qid, 0x8000 | (flags & 0x0100) | 0x0080 | 1, 0, 0, 0, 0)  # FORMERR
    qtype = struct.unpack(">H", q[pos + 1:pos + 3])[0]
    question = q[12:pos + 5]
    ips = table().get(".".join(labels).lower())
    rcode = 0 if ips is not None else 3
    recs = b""
    if ips and qtype == 1:
        for ip in ips:
            recs += struct.pack(">HHHIH", 0xC00C, 1, 1, 60, 4) + socket.inet_aton(ip)
    n = len(ips) if ips and qtype == 1 else 0
    hdr = struct.pack(">HHHHHH", qid, 0x8000 | (flags & 0x0100) | 0x0080 | rcode, 1, n, 0, 0)
    return hdr + question + recs


if __name__ == "__main__":
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind(("127.0.0.1", int(os.environ.get("DNS_PORT", "53"))))
    while True:
        q, addr = s.recvfrom(4096)
        try:
            r = answer(q)
            if r:
                s.sendto(r, addr)
        except Exception:
            pass
