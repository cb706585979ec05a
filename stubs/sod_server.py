#!/usr/bin/env python3
"""Stand-in for the stroke-order server (outside code, not part of the app).

Serves GET /kanji/<hex unicode number>?f=json as
{"kanji": ch, "unicode": hex, "paths": ["M x y L x y ...", ...]} with the content type
application/x-javascript, one SVG path per stroke, built from the "medians" of the npm package
hanzi-writer-data 2.0.1 (one <char>.json per character; a 1024 box with y up, turned into y' = 900 - y
so that y grows downward). An unknown character gets 404.

Usage: python3 stubs/sod_server.py --port 8081 --data node_modules/hanzi-writer-data
"""
import argparse
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse


def median_to_path(median):
    """One stroke median (list of [x, y], y up) -> "M x y L x y ..." with y' = 900 - y."""
    parts = []
    for i, (x, y) in enumerate(median):
        parts.append("%s %d %d" % ("M" if i == 0 else "L", x, 900 - y))
    return " ".join(parts)


def load_paths(data_dir, ch):
    """The list of stroke paths for the character ch, or None if the data has no such character."""
    if len(ch) != 1 or ch in "./\\":
        return None
    path = os.path.join(data_dir, ch + ".json")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    return [median_to_path(m) for m in data["medians"]]


def make_handler(data_dir):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            m = re.fullmatch(r"/kanji/([0-9a-fA-F]{1,6})", urlparse(self.path).path)
            if not m:
                return self.send_text(404, "not found")
            code = int(m.group(1), 16)
            if code > 0x10FFFF or 0xD800 <= code <= 0xDFFF:
                return self.send_text(404, "not found")
            ch = chr(code)
            paths = load_paths(data_dir, ch)
            if paths is None:
                return self.send_text(404, "no stroke order data for U+%04X" % code)
            body = json.dumps({"kanji": ch, "unicode": m.group(1).lower(), "paths": paths},
                              ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/x-javascript; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def send_text(self, status, text):
            body = text.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "text/plain; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            sys.stderr.write("sod_server: " + (fmt % args) + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8081)
    parser.add_argument("--data", required=True, help="hanzi-writer-data folder (<char>.json files)")
    args = parser.parse_args()
    if not os.path.isdir(args.data):
        parser.error("no such folder: " + args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.data))
    print("stroke-order stub serving %s on http://127.0.0.1:%d/kanji/" % (args.data, server.server_address[1]),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
