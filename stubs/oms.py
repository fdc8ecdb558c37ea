#!/usr/bin/env python3
"""Stand-in for the OMS (order/project management system) that the CRM calls (OpportunityService):
GET  /api/crm/pre-sales  -> the pre-sales staff of oms-data.json
POST /api/crm/projects   -> takes a pushed opportunity (kept with the requests) and answers the project code it assigns
GET  /__requests         -> the requests received so far (for tests).
Every call must carry the token of oms-data.json in the X-Oms-Token header.
Usage: python3 oms.py <port>"""
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "oms-data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

LOCK = threading.Lock()
REQUESTS = []


def project_code(opportunity):
    """XM + date and number of the CRM code (OPP-20250102-7 -> XM20250102-0007); otherwise XM + CRM id."""
    match = re.fullmatch(r"OPP-(\d{8})-(\d+)", (opportunity.get("opportunityCode") or "").strip())
    if match:
        return "%s%s-%04d" % (DATA["projectCodePrefix"], match.group(1), int(match.group(2)))
    return "%s-%s" % (DATA["projectCodePrefix"], opportunity.get("id"))


class Handler(BaseHTTPRequestHandler):
    def _answer(self, status, payload):
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def _handle(self, method):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if url.path == "/__requests":
            with LOCK:
                return self._answer(200, list(REQUESTS))
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw
        with LOCK:
            REQUESTS.append({"method": method, "path": url.path, "query": parse_qs(url.query),
                             "headers": {"X-Oms-Token": self.headers.get("X-Oms-Token")}, "body": body})
        if self.headers.get("X-Oms-Token") != DATA["token"]:
            return self._answer(401, {"success": False, "message": "令牌无效"})
        if method == "GET" and url.path == "/api/crm/pre-sales":
            return self._answer(200, {"success": True, "data": DATA["preSales"]})
        if method == "POST" and url.path == "/api/crm/projects":
            if not isinstance(body, dict) or not (body.get("opportunityName") or "").strip():
                return self._answer(400, {"success": False, "message": "商机名称不能为空"})
            return self._answer(200, {"success": True, "data": {"projectCode": project_code(body)}})
        return self._answer(404, {"success": False, "message": "not found: " + url.path})

    def do_GET(self):
        self._handle("GET")

    def do_POST(self):
        self._handle("POST")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
