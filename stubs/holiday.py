#!/usr/bin/env python3
"""Stand-in for the holiday calendar source timor.tech (https://timor.tech/api/holiday/...).

Answers GET /api/holiday/year/{yyyy} the way BusinessCalendarService reads it:
{"code": 0, "holiday": {"MM-DD": {"holiday": bool, "name", "wage", "date", "after"?, "target"?}}},
built from the public holidays and make-up workdays of holiday-data.json; a year it has no data
for answers code 1. GET /__requests answers the requests received so far.

Usage: python3 holiday.py PORT
"""
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "holiday-data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

lock = threading.Lock()
received = []


def year_days(year):
    """The year's holiday days and make-up workdays, keyed MM-DD, in timor's shape."""
    days = {}
    for holiday in DATA[year]["holidays"]:
        for day in holiday["days"]:
            days[day] = {"holiday": True, "name": holiday["name"], "wage": 3 if day in holiday["legal"] else 2,
                         "date": "%s-%s" % (year, day)}
    for makeup in DATA[year]["makeupWorkdays"]:
        after = makeup["after"]
        days[makeup["date"]] = {"holiday": False, "name": makeup["target"] + ("后补班" if after else "前补班"),
                                "wage": 1, "after": after, "target": makeup["target"],
                                "date": "%s-%s" % (year, makeup["date"])}
    return dict(sorted(days.items()))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/__requests":
            with lock:
                return self.send_json(list(received))
        with lock:
            received.append({"method": "GET", "path": url.path, "query": {k: v[0] for k, v in parse_qs(url.query).items()},
                             "headers": {"User-Agent": self.headers.get("User-Agent")}, "body": None})
        match = re.fullmatch(r"/api/holiday/year/(\d{4})/?", url.path)
        if match is None:
            return self.send_json({"code": -1, "msg": "stand-in does not answer " + url.path}, 404)
        year = match.group(1)
        if year not in DATA:
            return self.send_json({"code": 1, "msg": "no holiday data for " + year})
        self.send_json({"code": 0, "holiday": year_days(year)})

    def send_json(self, payload, status=200):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
