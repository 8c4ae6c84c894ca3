#!/usr/bin/env python3
"""Stand-in server for the app's outside hosts (tests and local runs only).

One HTTPS server on 127.0.0.1:443 answers, by the request's Host name:
  - the operator backend (every host of ServerCalls.initUrls, Environment.kt, PPLogback,
    DebugConfig and logs.example): <prefix>/opmgmt/api/<script>.php/<endpoint>,
    .../ppLogger.php, .../sendlogs.php, .../ticketdbupload.php -> backend.py
  - api.openalpr.com (recognize_bytes), api.datadoghq.com (series), ps*.pndsn.com (PubNub REST)
    -> thirdparty.py
The app reaches it with no change to its URLs: stubs/start.sh makes a certificate whose SANs list
those names, a trust store holding it and a hosts file mapping the names to 127.0.0.1, which the
app's JVM gets as -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore. State lives in memory,
seeded from seed.json at start. Requests' "chloe" fields are decrypted with test_rsa_private.pem.

Read-back and outside-world paths (on any of the host names, e.g. https://api-us.example/...):
  GET  /standin/health                 {"status": "ok"} once the server answers
  GET  /standin/datadog                Datadog series received (metric, points, tags, ...)
  GET  /standin/datadog_refused        Datadog posts refused for an unknown api_key (key, body)
  GET  /standin/logs                   log uploads received (ppLogger.php zip entries, url, ...)
  GET  /standin/openalpr                OpenALPR calls and the plates read
  GET  /standin/pubnub                 PubNub messages published (by the backend or a run)
  GET  /standin/<name>                 backend records: tickets, ticket_images, sessions, parking,
                                       permits, permit_marks, chalk_marks, chalk_photos,
                                       lpr_violations, officer_reports, officer_report_images,
                                       log_marks, log_mark_citations, gps, lpn_searches,
                                       panic_alerts, sightings, signatures
  GET  /standin/files/<id>             a stored or served file (images, uploaded logs)
  POST /standin/lpr_violations         JSON {operator_id, zone_id, lpn, state_id, latitude,
                                       longitude, images: [{file_name, base64?}]}: an LPR camera's
                                       violation; published to the app as "new"
  POST /standin/permits                JSON permit (id to change one; "deleted": true ends it);
                                       published to the app (code 2 / code 1)
  POST /standin/parking                JSON {zone_id, lpn, state_id | space_id, minutes}: a parker
                                       pays; published to the app
  POST /standin/sessions               JSON {token}: the session ends on the server (timed out);
                                       the app's calls with it get status 401
  POST /standin/signatures             JSON {user_id}: the back office removes the officer's
                                       signature on file
  POST /standin/chalk_marks            JSON {lpn, state_id, time_limit_id, minutes_ago, user_id?,
                                       photos?: N, address_number?, address_street_id?, zone_id?,
                                       stem_position?, ...}: an earlier chalk mark (with N photos)
  POST /standin/log_marks              JSON {lpn, lpn_state_id, log_mark_duration_id, minutes_ago,
                                       user_id?, street_name_id?, street_number?}: an earlier log mark
  POST https://ps.pndsn.com/publish/<pub_key>/<sub_key>/0/<channel>/0   (PubNub's own REST
                                       publish, body = the JSON message) reaches subscribed apps.
Usage: standin.py [--host 127.0.0.1] [--port 443] --cert CERT --key KEY
"""
import argparse
import json
import os
import re
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)

import appcrypto  # noqa: E402
from backend import Backend, Request, fail  # noqa: E402
from thirdparty import Datadog, OpenAlpr, PubNub  # noqa: E402


class FileStore:
    """Bytes the server hands out at /standin/files/<id>."""

    def __init__(self):
        self.items = {}
        self.lock = threading.Lock()
        self.count = 0

    def add(self, data, content_type, ext):
        if data[:8] == b"\x89PNG\r\n\x1a\n":   # serve images as what they are
            content_type, ext = "image/png", "png"
        elif data[:3] == b"\xff\xd8\xff":
            content_type, ext = "image/jpeg", "jpg"
        with self.lock:
            self.count += 1
            fid = "%06d.%s" % (self.count, re.sub(r"[^A-Za-z0-9]", "", ext)[:5] or "bin")
            self.items[fid] = (content_type, data)
        return fid


def parse_multipart(content_type, body):
    """form-data fields (str) and file parts (filename, bytes) of a multipart body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    fields, files = {}, {}
    if not m:
        return fields, files
    delim = b"--" + m.group(1).encode("latin-1")
    for part in body.split(delim)[1:]:
        if part.startswith(b"--"):
            break
        part = part[2:] if part.startswith(b"\r\n") else part
        head, _, content = part.partition(b"\r\n\r\n")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        headers = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', headers)
        if not name:
            continue
        filename = re.search(r'filename="([^"]*)"', headers)
        if filename:
            files[name.group(1)] = (filename.group(1), content)
        else:
            fields[name.group(1)] = content.decode("utf-8")
    return fields, files


BACKEND_PATH = re.compile(r"/opmgmt/api/(\w+)\.php/+(\w+)/*$")
LOG_PATHS = {"ppLogger.php": "pplogger", "sendlogs.php": "sendlogs",
             "ticketdbupload.php": "ticketdbupload"}


class App:
    def __init__(self, seed_path, key_path):
        with open(seed_path, encoding="utf-8") as f:
            seed = json.load(f)
        with open(key_path, encoding="utf-8") as f:
            self.rsa = appcrypto.RsaPrivateKey(f.read())
        self.files = FileStore()
        self.pubnub = PubNub()
        self.lock = threading.RLock()
        self.backend = Backend(seed, self.files, self.pubnub.publish)
        self.openalpr = OpenAlpr(self.backend)
        self.datadog = Datadog(self.backend)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin/1"
    timeout = 300
    app = None  # set in main

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (time.strftime("%H:%M:%S"), fmt % args))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            return b"".join(chunks)
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send(self, code, payload, content_type="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        app = self.app
        url = urllib.parse.urlsplit(self.path)
        query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        host = (self.headers.get("Host") or "api-us.example").rsplit(":", 1)[0].lower()
        body = self.read_body()
        try:
            if url.path.startswith("/standin/"):
                return self.admin(method, url.path[len("/standin/"):], body, host)
            if host == "api.openalpr.com" and url.path.rstrip("/") == "/v2/recognize_bytes":
                return self.send(*app.openalpr.recognize(query, body))
            if host == "api.datadoghq.com" and url.path.rstrip("/") == "/api/v1/series":
                with app.lock:
                    return self.send(*app.datadog.post_series(query, body))
            if host.endswith("pndsn.com"):
                return self.send(*app.pubnub.handle(method, url.path, query, body))
            return self.backend_call(url.path, query, body, host)
        except BrokenPipeError:
            pass
        except Exception as e:  # a fault in the stand-in shows in its log and as HTTP 500
            import traceback
            traceback.print_exc()
            self.send(500, {"status": 500, "reason": "stand-in error: %s" % e})

    def backend_call(self, path, query, body, host):
        app = self.app
        m = BACKEND_PATH.search(path)
        endpoint = m.group(2).lower() if m else LOG_PATHS.get(path.rsplit("/", 1)[-1])
        if endpoint is None:
            return self.send(404, {"status": 404, "reason": "No such endpoint"})
        ctype = self.headers.get("Content-Type", "")
        params, files, json_body = dict(query), {}, None
        if ctype.startswith("multipart/form-data"):
            fields, files = parse_multipart(ctype, body)
            params.update(fields)
        elif ctype.startswith("application/x-www-form-urlencoded"):
            form = urllib.parse.parse_qs(body.decode("utf-8"), keep_blank_values=True)
            params.update({k: v[0] for k, v in form.items()})
        elif body:
            try:   # the app splices raw Base64 line breaks into some JSON bodies
                json_body = json.loads(body.decode("utf-8"), strict=False)
            except ValueError:
                json_body = None
        if "chloe" in params:
            try:
                params.update(appcrypto.read_chloe(app.rsa, params.pop("chloe")))
            except Exception as e:
                self.log_message("chloe not readable: %s", e)
                return self.send(200, fail(400, "Request could not be decrypted"))
        params = {k: ("" if v is None else v if isinstance(v, str) else
                      json.dumps(v) if isinstance(v, (dict, list)) else
                      ("1" if v else "0") if isinstance(v, bool) else str(v))
                  for k, v in params.items()}
        req = Request(host, params, json_body, files, query)
        with app.lock:
            reply = app.backend.handle(endpoint, req)
        if reply is None:
            return self.send(404, {"status": 404, "reason": "No such endpoint"})
        self.log_message("  %s -> status %s", endpoint, reply.get("status"))
        self.send(200, reply)

    def admin(self, method, name, body, host):
        app = self.app
        if method == "GET" and name == "health":
            return self.send(200, {"status": "ok"})
        if method == "GET" and name.startswith("files/"):
            item = app.files.items.get(name[len("files/"):])
            if item is None:
                return self.send(404, {"status": 404, "reason": "No such file"})
            return self.send(200, item[1], item[0])
        if method == "GET":
            with app.lock:
                extra = {"datadog": app.datadog.series, "datadog_refused": app.datadog.refused,
                         "openalpr": app.openalpr.calls,
                         "pubnub": app.pubnub.messages}
                data = extra.get(name)
                if data is None:
                    data = app.backend.readback().get(name)
                if data is None:
                    return self.send(404, {"status": 404, "reason": "No such record list"})
                return self.send(200, json.loads(json.dumps(data, default=str)))
        if method == "POST" and name in ("lpr_violations", "permits", "parking", "log_marks",
                                         "signatures", "chalk_marks", "sessions"):
            try:
                payload = json.loads(body.decode("utf-8"))
                req = Request(host, {}, payload)
                with app.lock:
                    if name == "lpr_violations":
                        v = app.backend.add_lpr_violation(payload, publish=True, req=req)
                        result = app.backend.lpr_json(v)
                    elif name == "permits":
                        result = app.backend.admin_permit(payload, req)
                    elif name == "log_marks":
                        result = app.backend.admin_log_mark(payload, req)
                    elif name == "chalk_marks":
                        result = app.backend.admin_chalk_mark(payload, req)
                    elif name == "signatures":
                        result = app.backend.admin_signature(payload, req)
                    elif name == "sessions":
                        app.backend.sessions[payload["token"]]["ended"] = time.time()
                        result = {"token": payload["token"]}
                    else:
                        result = app.backend.admin_parking(payload, req)
            except (ValueError, KeyError, TypeError) as e:
                return self.send(400, {"status": 400, "reason": str(e)})
            return self.send(200, {"status": 200, "data": result})
        return self.send(404, {"status": 404, "reason": "No such path"})


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    ap = argparse.ArgumentParser(description="Stand-in server for the app's outside hosts")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True, help="PEM certificate (SANs: the app's host names)")
    ap.add_argument("--key", required=True, help="PEM private key of the certificate")
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    ap.add_argument("--rsa-key", default=os.path.join(HERE, "test_rsa_private.pem"))
    args = ap.parse_args()

    Handler.app = App(args.seed, args.rsa_key)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    ctx.set_alpn_protocols(["http/1.1"])
    server = Server((args.host, args.port), Handler)
    # The TLS handshake runs in each connection's own thread, on its first read.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("standin listening on https://%s:%d\n" % (args.host, args.port))
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
