#!/usr/bin/env python3
"""Stand-in for the scan upload server, which cannot be had here (python3, standard library only).

    python3 stubs/upload_server.py PORT DIR

PUT /acme/uploadfile with the multipart parts file, userId and useCase stores the file as
DIR/userId/useCase/<its file name> and answers 200 with JSON in UploadSuccessResponse's shape
(data, message, status); 400 when a part is missing, 404 for any other path.
"""
import email.parser
import email.policy
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class UploadHandler(BaseHTTPRequestHandler):
    def answer(self, status, message, data=None):
        body = json.dumps({"data": data, "message": message, "status": status}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_PUT(self):
        if self.path != "/acme/uploadfile":
            return self.answer(404, "no such path: " + self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        parts = {part.get_param("name", header="content-disposition"): part
                 for part in (message.iter_parts() if message.is_multipart() else [])}
        missing = [name for name in ("file", "userId", "useCase") if name not in parts]
        if missing:
            return self.answer(400, "missing part: " + ", ".join(missing))
        user_id, use_case = (parts[name].get_payload(decode=True).decode() for name in ("userId", "useCase"))
        folder = os.path.join(sys.argv[2], user_id, use_case)
        os.makedirs(folder, exist_ok=True)
        content = parts["file"].get_payload(decode=True)
        path = os.path.join(folder, parts["file"].get_filename())
        with open(path, "wb") as stored:
            stored.write(content)
        stored_as = os.path.relpath(path, sys.argv[2])
        self.answer(200, "stored " + stored_as, {"path": stored_as, "bytes": len(content)})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), UploadHandler).serve_forever()
