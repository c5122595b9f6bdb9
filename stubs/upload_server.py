#!/usr/bin/env python3
"""Stand-in for the upload server, which can't be had here: it takes the records that
UploadService posts and prints each, one JSON line a record.
Usage: python3 stubs/upload_server.py [port]   (8765 by default, the port of upload_url)"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        print(self.rfile.read(int(self.headers['Content-Length'])).decode(), flush=True)
        self.send_response(200)
        self.end_headers()

    def log_message(self, *args):
        pass


HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
