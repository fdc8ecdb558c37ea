#!/usr/bin/env python3
"""Stand-in for the speech transcription service that SpeechRecognitionConfigService configures:
an OpenAI-compatible API, POST /v1/audio/transcriptions (multipart, audio in the part `file`).

The audio is converted with sox to 16 kHz mono WAV (with sox's fixed dither seed, -R, so that the
same audio is always heard the same) and handed to the pocketsphinx recognizer
(Debian packages pocketsphinx, pocketsphinx-en-us: US English only, whatever `language` says).
The API key is read from X-API-Key or `Authorization: Bearer <key>` and must be one of the keys
in speech-data.json. GET /__requests answers the requests received.

Usage: python3 speech.py <port>
"""
import email.parser
import email.policy
import json
import os
import shutil
import subprocess
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TRANSCRIBE_PATH = "/v1/audio/transcriptions"
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "speech-data.json")

with open(DATA_FILE, encoding="utf-8") as data_file:
    DATA = json.load(data_file)

requests_seen = []
requests_lock = threading.Lock()


def parse_multipart(content_type, body):
    """Answers ({field: text}, {field: (filename, content_type, bytes)}) of a multipart/form-data body."""
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    fields, files = {}, {}
    if not message.is_multipart():
        return fields, files
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name is None:
            continue
        payload = part.get_payload(decode=True) or b""
        filename = part.get_filename()
        if filename is not None:
            files[name] = (filename, part.get_content_type(), payload)
        else:
            fields.setdefault(name, []).append(payload.decode("utf-8", "replace"))
    return {k: v[0] if len(v) == 1 else v for k, v in fields.items()}, files


def transcribe(filename, audio):
    """Runs sox and pocketsphinx on the audio; answers the recognised words, or raises ValueError."""
    suffix = os.path.splitext(filename)[1].lower() or ".wav"
    with tempfile.TemporaryDirectory(prefix="speech-stub-") as work:
        source = os.path.join(work, "input" + suffix)
        target = os.path.join(work, "audio16k.wav")
        with open(source, "wb") as out:
            out.write(audio)
        converted = subprocess.run(["sox", "-R", source, "-r", "16000", "-c", "1", "-b", "16", target, "pad", "0.3", "0.3"],
                                   capture_output=True)
        if converted.returncode != 0:
            raise ValueError("Invalid file format: " + converted.stderr.decode("utf-8", "replace").strip())
        recognised = subprocess.run(["pocketsphinx_continuous", "-infile", target, "-logfn", os.devnull],
                                    capture_output=True, check=True)
    lines = recognised.stdout.decode("utf-8", "replace").splitlines()
    return " ".join(line.strip() for line in lines if line.strip())


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, payload, content_type="application/json; charset=utf-8"):
        data = payload.encode("utf-8") if isinstance(payload, str) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, error_type, code=None):
        self.send(status, {"error": {"message": message, "type": error_type, "param": None, "code": code}})

    def do_GET(self):
        if urlsplit(self.path).path == "/__requests":
            with requests_lock:
                self.send(200, list(requests_seen))
            return
        self.error(404, "Unknown path " + self.path, "invalid_request_error")

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        content_type = self.headers.get("Content-Type", "")
        fields, files = parse_multipart(content_type, body) if content_type.startswith("multipart/") else ({}, {})
        record = {
            "method": "POST",
            "path": url.path,
            "query": url.query,
            "headers": {name: self.headers[name] for name in ("Content-Type", "X-API-Key", "Authorization")
                        if self.headers.get(name) is not None},
            "body": {"fields": fields,
                     "files": {name: {"filename": f[0], "contentType": f[1], "size": len(f[2])} for name, f in files.items()}},
        }
        with requests_lock:
            requests_seen.append(record)
        if url.path != TRANSCRIBE_PATH:
            self.error(404, "Unknown path " + url.path, "invalid_request_error")
            return
        authorization = self.headers.get("Authorization", "")
        key = self.headers.get("X-API-Key") or (authorization[7:].strip() if authorization.startswith("Bearer ") else None)
        if key not in DATA["apiKeys"]:
            self.error(401, "Incorrect API key provided.", "invalid_request_error", "invalid_api_key")
            return
        if "file" not in files or not files["file"][2]:
            self.error(400, "The multipart part 'file' with the audio is required.", "invalid_request_error")
            return
        if not shutil.which("sox") or not shutil.which("pocketsphinx_continuous"):
            self.error(500, "sox or pocketsphinx_continuous is not installed.", "server_error")
            return
        try:
            text = transcribe(files["file"][0], files["file"][2])
        except ValueError as exception:
            self.error(400, str(exception), "invalid_request_error")
            return
        except subprocess.CalledProcessError as exception:
            self.error(500, "pocketsphinx failed: " + exception.stderr.decode("utf-8", "replace")[-300:], "server_error")
            return
        if fields.get("response_format") == "text":
            self.send(200, text + "\n", "text/plain; charset=utf-8")
        else:
            self.send(200, {"text": text})

    def log_message(self, fmt, *args):
        sys.stderr.write("speech stub: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
