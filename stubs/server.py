# Stand-in for the tracking server: serves only what Api calls, from memory.
# Usage: python3 stubs/server.py [port]  (0 picks a free port)
import json, os, secrets, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

devices = {}  # name -> {"id", "token"}
reports = {}  # device id -> list of location reports
VERSION = os.path.join(os.path.dirname(os.path.abspath(__file__)), "version.json")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            obj = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
            return obj if isinstance(obj, dict) else {}
        except ValueError:
            return {}

    def do_GET(self):
        if self.path != "/version.json":
            return self.reply(404, {"error": "not found"})
        with open(VERSION) as f:
            self.reply(200, json.load(f))

    def do_POST(self):
        if self.path == "/api/devices/register":
            name = str(self.body().get("name") or "").strip()
            if not name:
                return self.reply(400, {"error": "name required"})
            if name in devices:
                return self.reply(200, {"device": {"id": devices[name]["id"]}})
            device = {"id": str(len(devices) + 1), "token": secrets.token_hex(16)}
            devices[name] = device
            return self.reply(200, {"device": device})
        if self.path == "/api/location":
            token = self.headers.get("X-Device-Token")
            device = next((d for d in devices.values() if d["token"] == token), None)
            if device is None:
                return self.reply(401, {"error": "unknown device token"})
            report = self.body()
            if "lat" not in report or "lng" not in report:
                return self.reply(400, {"error": "lat and lng required"})
            reports.setdefault(device["id"], []).append(report)
            print(json.dumps({"device": device["id"], **report}), flush=True)
            return self.reply(200, {"ok": True})
        self.reply(404, {"error": "not found"})

    def log_message(self, *args):
        pass


server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
