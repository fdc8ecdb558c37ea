#!/usr/bin/env python3
"""Stand-in for WeCom (企业微信): the server API under /cgi-bin (https://qyapi.weixin.qq.com/cgi-bin)
and the OAuth authorize page (https://open.weixin.qq.com/connect/oauth2/authorize).

Answers the calls of ReportReminderService (gettoken, user/getuserid, message/send) and of the
single sign-on (authorize redirect, auth/getuserinfo, user/get, get_jsapi_ticket, ticket/get) for the
one application and the member list of wecom-data.json. Wrong credentials, tokens, codes or users
answer WeCom's errcode/errmsg. GET /__requests answers the requests received so far.

Usage: python3 wecom.py PORT
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit, urlunsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "wecom-data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
MEMBERS = {m["userid"]: m for m in DATA["members"]}
EXPIRES_IN = 7200

lock = threading.Lock()
received = []
tokens = set()
codes = {}  # one-time OAuth code -> userid


def error(code, msg):
    return {"errcode": code, "errmsg": msg}


def ok(**fields):
    return {"errcode": 0, "errmsg": "ok", **fields}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def handle_call(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8") if length else ""
        if url.path == "/__requests":
            with lock:
                return self.send_json(list(received))
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw
        with lock:
            received.append({"method": method, "path": url.path, "query": query,
                             "headers": {"Content-Type": self.headers.get("Content-Type")}, "body": body})
        if url.path == "/connect/oauth2/authorize":
            return self.authorize(query)
        handler = ROUTES.get((method, url.path))
        if handler is None:
            return self.send_json(error(404, "stand-in does not answer %s %s" % (method, url.path)), 404)
        if handler is not gettoken and query.get("access_token") not in tokens:
            return self.send_json(error(40014, "invalid access_token"))
        with lock:
            answer = handler(query, body if isinstance(body, dict) else {})
        self.send_json(answer)

    def authorize(self, query):
        """The member's browser signs in: redirects to redirect_uri with a one-time code and the state.
        The member is the one named by the stand-in's own parameter `member` (a userid), else the first one."""
        if query.get("appid") != DATA["corpId"] or not query.get("redirect_uri"):
            return self.send_json(error(40013, "invalid corpid or redirect_uri"), 400)
        userid = query.get("member") or DATA["members"][0]["userid"]
        if userid not in MEMBERS:
            return self.send_json(error(60111, "userid not found"), 400)
        code = secrets.token_hex(16)
        with lock:
            codes[code] = userid
        target = urlsplit(query["redirect_uri"])
        params = urlencode({"code": code, "state": query.get("state", "")})
        location = urlunsplit(target._replace(query=target.query + "&" + params if target.query else params))
        self.send_response(302)
        self.send_header("Location", location)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def send_json(self, payload, status=200):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def gettoken(query, body):
    if query.get("corpid") != DATA["corpId"]:
        return error(40013, "invalid corpid")
    if query.get("corpsecret") != DATA["secret"]:
        return error(40001, "invalid credential, corpsecret wrong")
    token = secrets.token_hex(16)
    tokens.add(token)
    return ok(access_token=token, expires_in=EXPIRES_IN)


def getuserid(query, body):
    mobile = str(body.get("mobile") or "")
    for member in DATA["members"]:
        if member.get("mobile") == mobile:
            return ok(userid=member["userid"])
    return error(46004, "user not found by mobile %s" % mobile)


def message_send(query, body):
    if str(body.get("agentid")) != str(DATA["agentId"]):
        return error(40056, "invalid agentid")
    if body.get("msgtype") != "text" or not (body.get("text") or {}).get("content"):
        return error(44004, "empty content")
    users = [u for u in str(body.get("touser") or "").split("|") if u]
    invalid = [u for u in users if u not in MEMBERS]
    if not users or len(invalid) == len(users):
        return error(81013, "user & party & tag all invalid")
    return ok(invaliduser="|".join(invalid), msgid=secrets.token_hex(8))


def auth_getuserinfo(query, body):
    userid = codes.pop(query.get("code", ""), None)
    if userid is None:
        return error(40029, "invalid code")
    return ok(userid=userid)


def user_get(query, body):
    member = MEMBERS.get(query.get("userid", ""))
    if member is None:
        return error(60111, "userid not found")
    return ok(userid=member["userid"], name=member["name"], mobile=member["mobile"])


def jsapi_ticket(query, body):
    return ok(ticket=secrets.token_hex(20), expires_in=EXPIRES_IN)


def ticket_get(query, body):
    if query.get("type") != "agent_config":
        return error(40004, "invalid type")
    return ok(ticket=secrets.token_hex(20), expires_in=EXPIRES_IN)


ROUTES = {
    ("GET", "/cgi-bin/gettoken"): gettoken,
    ("POST", "/cgi-bin/user/getuserid"): getuserid,
    ("POST", "/cgi-bin/message/send"): message_send,
    ("GET", "/cgi-bin/auth/getuserinfo"): auth_getuserinfo,
    ("GET", "/cgi-bin/user/get"): user_get,
    ("GET", "/cgi-bin/get_jsapi_ticket"): jsapi_ticket,
    ("GET", "/cgi-bin/ticket/get"): ticket_get,
}

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
