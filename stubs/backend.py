#!/usr/bin/env python3
"""Stand-in for the lessons' backend, on loopback: python3 stubs/backend.py PORT FOLDER TOKEN

GET serves FOLDER's files with Content-Length; GET of <dir>.zip, where <dir> is a sub-folder,
answers that folder zipped on the fly. POST to any path with "Authorization: Bearer TOKEN" and a
JSON body records it and answers 200 with {"path", "body", "count"} (how many that path holds);
a wrong or missing token answers 401, a body that is not JSON 400. Each request is printed.
PORT 0 takes a free port; the first line printed names it.
"""
import io
import json
import mimetypes
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

port, folder, token = int(sys.argv[1]), os.path.realpath(sys.argv[2]), sys.argv[3]
posts = {}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = os.path.realpath(os.path.join(folder, self.path.split("?")[0].lstrip("/")))
        if path.endswith(".zip") and os.path.isdir(path[:-4]):
            data = io.BytesIO()
            with zipfile.ZipFile(data, "w") as archive:
                for root, _, files in os.walk(path[:-4]):
                    for name in files:
                        archive.write(os.path.join(root, name), os.path.relpath(os.path.join(root, name), path[:-4]))
            self.answer(200, data.getvalue(), "application/zip")
        elif os.path.isfile(path):
            with open(path, "rb") as file:
                self.answer(200, file.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        else:
            self.answer(404, b"not found")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Authorization") != "Bearer " + token:
            return self.answer(401, b'{"error":"unauthorized"}')
        try:
            value = json.loads(body)
        except ValueError:
            return self.answer(400, b'{"error":"body is not JSON"}')
        posts.setdefault(self.path, []).append(value)
        reply = {"path": self.path, "body": value, "count": len(posts[self.path])}
        self.answer(200, json.dumps(reply, ensure_ascii=False).encode())

    def answer(self, status, data, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        print("backend:", format % args, flush=True)


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
print("lesson backend on http://127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
