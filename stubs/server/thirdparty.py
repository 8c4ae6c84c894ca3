# Stand-in server, part of stubs/server/standin.py: the three outside services the app calls.
#  - OpenAlpr:  POST https://api.openalpr.com/v2/recognize_bytes (body: Base64 of the image).
#               Reads the plate (and the make and model badges) with the tesseract OCR tool and
#               answers in the shape that parking/utils/OpenAlprResults.kt reads.
#  - Datadog:   POST https://api.datadoghq.com/api/v1/series?api_key=K; keeps the series.
#  - PubNub:    the REST calls of pubnub-gson 4.20.0 on ps.pndsn.com: time, subscribe long-poll,
#               heartbeat, leave, and publish (GET with the message in the path, or POST).
import base64
import json
import re
import subprocess
import tempfile
import threading
import time
import urllib.parse
import uuid


class OpenAlpr:
    def __init__(self, backend):
        self.backend = backend
        self.calls = []
        self.used = {}

    def operator_for(self, secret_key):
        for op in self.backend.operators.values():
            if secret_key and op["settings"].get("omm_openalpr_key") == secret_key:
                return op
        return None

    @staticmethod
    def image_bytes(body):
        """recognize_bytes takes the image Base64-encoded; raw image bytes are accepted too."""
        if body[:4] in (b"\x89PNG", b"\xff\xd8\xff\xe0", b"\xff\xd8\xff\xe1", b"\xff\xd8\xff\xdb") \
                or body[:2] == b"BM":
            return body
        try:
            return base64.b64decode(b"".join(body.split()), validate=True)
        except ValueError:
            return body

    @staticmethod
    def ocr_words(data):
        """Words tesseract finds: (text, confidence, left, top, width, height), and the page size."""
        with tempfile.NamedTemporaryFile(suffix=".img") as f:
            f.write(data)
            f.flush()
            out = subprocess.run(
                ["tesseract", f.name, "stdout", "--psm", "11",
                 "-c", "tessedit_char_whitelist=ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", "tsv"],
                capture_output=True, text=True, timeout=60)
        words, page = [], (0, 0)
        for line in out.stdout.splitlines()[1:]:
            cols = line.split("\t")
            if len(cols) < 12:
                continue
            if cols[0] == "1":
                page = (int(cols[8]), int(cols[9]))
            elif cols[0] == "5" and cols[11].strip():
                words.append((cols[11].strip(), float(cols[10]), int(cols[6]), int(cols[7]),
                              int(cols[8]), int(cols[9])))
        return words, page

    def recognize(self, query, body):
        secret = query.get("secret_key", "")
        op = self.operator_for(secret)
        if op is None:
            return 401, {"error": True, "error_code": 401, "message": "Invalid secret_key"}
        started = time.time()
        data = self.image_bytes(body)
        words, (width, height) = self.ocr_words(data)
        states = self.backend.states
        region = ""
        for text, *_ in words:   # the state name printed on the plate, if it can be read
            s = next((s for s in states
                      if text in (s["name"].upper(), s["name"].upper().replace(" ", ""))), None)
            if s:
                region = s["abbr"].lower()
        if not region:
            region = (self.backend.state_abbr(op["default_state_id"]) or "").lower()
        names = {s["name"].upper() for s in states}
        plates = [w for w in words if 2 <= len(w[0]) <= 8 and w[0] not in names
                  and re.search(r"\d", w[0])]
        plates.sort(key=lambda w: (w[5], w[1]), reverse=True)   # tallest characters first
        # the car's make and model badges, if they can be read (names as OpenALPR gives them)
        make = next(((m, conf) for m in self.backend.makes for text, conf, *_ in words
                     if text == m["name"].upper()), None)
        model = make and next(((m, conf) for m in self.backend.models for text, conf, *_ in words
                               if m["make_id"] == make[0]["id"] and text == m["name"].upper()), None)
        elapsed_ms = (time.time() - started) * 1000
        results = []
        for i, (text, conf, left, top, w, h) in enumerate(plates):
            corners = [{"x": left, "y": top}, {"x": left + w, "y": top},
                       {"x": left + w, "y": top + h}, {"x": left, "y": top + h}]
            results.append({
                "plate": text, "confidence": conf, "matches_template": 0, "plate_index": i,
                "region": region, "region_confidence": 90 if region else 0,
                "processing_time_ms": elapsed_ms, "requested_topn": 10,
                "coordinates": corners,
                "candidates": [{"plate": text, "confidence": conf, "matches_template": 0}],
                "vehicle_region": {"x": 0, "y": 0, "width": width, "height": height},
                "vehicle": {"body_type": [], "color": [],
                            "make": [{"name": make[0]["name"].lower(), "confidence": make[1]}] if make else [],
                            "make_model": [{"name": "%s_%s" % (make[0]["name"].lower(), model[0]["name"].lower()),
                                            "confidence": model[1]}] if model else [],
                            "orientation": [], "year": []}})
        self.used[secret] = self.used.get(secret, 0) + 1
        reply = {
            "uuid": str(uuid.uuid4()), "data_type": "alpr_results", "version": 2,
            "epoch_time": int(started * 1000), "img_width": width, "img_height": height,
            "processing_time": {"total": elapsed_ms, "plates": elapsed_ms, "vehicles": 0.0},
            "regions_of_interest": [{"x": 0, "y": 0, "width": width, "height": height}],
            "error": False, "credit_cost": 1, "credits_monthly_total": 1000,
            "credits_monthly_used": self.used[secret], "results": results}
        self.calls.append({"operator_id": op["id"], "query": query, "image_size": len(data),
                           "words": [w[0] for w in words],
                           "plates": [r["plate"] for r in results], "region": region,
                           "received": time.strftime("%Y-%m-%d %H:%M:%S")})
        return 200, reply


class Datadog:
    def __init__(self, backend):
        self.backend = backend
        self.series = []
        self.refused = []   # posts with an unknown key: {"api_key", "received", "body"}

    def post_series(self, query, body):
        key = query.get("api_key", "")
        op = next((o for o in self.backend.operators.values()
                   if key and o.get("datadog_api_key") == key), None)
        if op is None:
            self.refused.append({"api_key": key, "received": time.time(),
                                 "body": body.decode("utf-8", "replace")})
            return 403, {"errors": ["Forbidden"]}
        try:
            payload = json.loads(body.decode("utf-8"))
            series = payload["series"]
            if not isinstance(series, list):
                raise ValueError
        except (ValueError, KeyError, TypeError, UnicodeDecodeError):
            return 400, {"errors": ["Payload is not in the expected format"]}
        for s in series:
            self.series.append({"operator_id": op["id"], "received": time.time(),
                                "metric": s.get("metric"), "type": s.get("type"),
                                "host": s.get("host"), "tags": s.get("tags", []),
                                "points": s.get("points", [])})
        return 202, {"status": "ok"}


class PubNub:
    HOLD_SECONDS = 60   # a subscribe long-poll with nothing to deliver returns after this

    def __init__(self):
        self.messages = []          # {"sub_key", "channel", "timetoken", "message", "publisher"}
        self.presence = {}          # (sub_key, channel, uuid) -> last seen
        self.cond = threading.Condition()

    @staticmethod
    def timetoken():
        return int(time.time() * 10_000_000)

    def publish(self, sub_key, channel, message, publisher="standin"):
        with self.cond:
            tt = max(self.timetoken(), (self.messages[-1]["timetoken"] + 1) if self.messages else 0)
            self.messages.append({"sub_key": sub_key, "channel": channel, "timetoken": tt,
                                  "message": message, "publisher": publisher})
            self.cond.notify_all()
        return tt

    def handle(self, method, path, query, body):
        parts = [urllib.parse.unquote(p) for p in path.strip("/").split("/")]
        if parts[:2] == ["time", "0"]:
            return 200, [self.timetoken()]
        if parts[0] == "publish" and len(parts) >= 6:
            _, pub_key, sub_key, _, channel, _ = parts[:6]
            try:
                if method == "POST":
                    message = json.loads(body.decode("utf-8"))
                else:
                    message = json.loads("/".join(parts[6:]))
            except (ValueError, UnicodeDecodeError):
                return 400, [0, "Invalid JSON", "0"]
            tt = self.publish(sub_key, channel, message, query.get("uuid", pub_key))
            return 200, [1, "Sent", str(tt)]
        if parts[:2] == ["v2", "subscribe"] and len(parts) >= 4:
            return 200, self.subscribe(parts[2], parts[3].split(","), query)
        if parts[:2] == ["v2", "presence"] and len(parts) >= 7 and parts[6] in ("heartbeat", "leave"):
            sub_key, channels = parts[3], parts[5].split(",")
            for ch in channels:
                key = (sub_key, ch, query.get("uuid", ""))
                if parts[6] == "leave":
                    self.presence.pop(key, None)
                else:
                    self.presence[key] = time.time()
            reply = {"status": 200, "message": "OK", "service": "Presence"}
            if parts[6] == "leave":
                reply["action"] = "leave"
            return 200, reply
        return 404, {"status": 404, "error": True, "message": "Not Found", "service": "Access Manager"}

    def subscribe(self, sub_key, channels, query):
        since = int(query.get("tt", "0") or 0)
        for ch in channels:
            self.presence[(sub_key, ch, query.get("uuid", ""))] = time.time()
        if since == 0:   # the handshake: only the current timetoken
            return {"t": {"t": str(self.timetoken()), "r": 1}, "m": []}
        deadline = time.time() + self.HOLD_SECONDS
        with self.cond:
            while True:
                found = [m for m in self.messages if m["timetoken"] > since
                         and m["sub_key"] == sub_key and m["channel"] in channels]
                left = deadline - time.time()
                if found or left <= 0:
                    break
                self.cond.wait(left)
        last = found[-1]["timetoken"] if found else max(since, self.timetoken())
        return {"t": {"t": str(last), "r": 1},
                "m": [{"a": "1", "f": 0, "i": m["publisher"], "k": sub_key, "c": m["channel"],
                       "d": m["message"], "p": {"t": str(m["timetoken"]), "r": 1}}
                      for m in found]}
