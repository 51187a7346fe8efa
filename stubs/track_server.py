#!/usr/bin/env python3
"""Stand-in for the UCarTrack upload server, which can't be had here.

POST (any path): a form-url-encoded body whose field q is {"data":[record, ...]}. Each record is
kept and printed on one line, and the answer is {"code":1}; anything else answers {"code":0},
which the library counts as a failed upload. GET: the records received so far, as a JSON array.

Usage: python3 stubs/track_server.py [port]   (default 8080, on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

# The fields that tell records of each type apart.
FIELDS = {
    "device": ("device_brand", "device_model", "device_system_version", "net_type"),
    "route": ("action", "route_activity_code", "route_duration"),
    "event": ("event_code", "event_name", "event_id"),
    "exception": ("exception_code", "exception_remark"),
}

records = []


def parse(body):
    """The records of a request body, or None when it isn't the shape the library sends."""
    try:
        q = json.loads(parse_qs(body, strict_parsing=True)["q"][0])
    except (KeyError, ValueError):
        return None
    data = q.get("data") if isinstance(q, dict) else None
    if not isinstance(data, list) or not all(isinstance(r, dict) for r in data):
        return None
    return data


class Handler(BaseHTTPRequestHandler):
    def answer(self, value):
        body = json.dumps(value).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        data = parse(self.rfile.read(length).decode("utf-8", "replace"))
        if data is None:
            self.answer({"code": 0})
            return
        for record in data:
            records.append(record)
            kind = record.get("type", "?")
            shown = " ".join("%s=%s" % (f, record[f]) for f in FIELDS.get(kind, ()) if f in record)
            print("%s %s session=%s" % (kind, shown, record.get("session_id", "")), flush=True)
        self.answer({"code": 1})

    def do_GET(self):
        self.answer(records)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("track server on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
