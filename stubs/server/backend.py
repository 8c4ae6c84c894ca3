# Stand-in server, part of stubs/server/standin.py: the operator backend's REST API
# (<prefix>/opmgmt/api/<script>.php/<endpoint>, the ppLogger.php log upload and the two
# logs.example uploads). It is a small working backend: it keeps operators, officers, sessions,
# zones, spaces, parking sessions, permits, tickets, chalk marks, log marks, LPR violations,
# officer reports and uploads in memory (seeded from seed.json), and answers each call from what
# it holds, as /work/shared/notes/server.md section 2 describes. Replies are HTTP 200 with the
# outcome in the body's "status"; a call with an unknown or expired omsessiondata gets status 401.
import base64
import copy
import hashlib
import io
import json
import re
import secrets
import time
import uuid
import zipfile

import appcrypto
import plateimage


def fmt_local(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(ts))


def fmt_utc(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(ts))


def parse_utc(text):
    try:
        return time.mktime(time.strptime(text, "%Y-%m-%d %H:%M:%S")) - time.timezone
    except (TypeError, ValueError):
        return 0.0


def to_int(value, default=0):
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return default


def norm_plate(lpn):
    return re.sub(r"[^A-Z0-9]", "", str(lpn or "").upper())


def none_or_str(value):
    return None if value is None else str(value)


def ok(**fields):
    reply = {"status": 200}
    reply.update(fields)
    return reply


def fail(status, reason, **fields):
    reply = {"status": status, "reason": reason}
    reply.update(fields)
    return reply


class Request:
    """What a handler sees of one call."""

    def __init__(self, host, params, json_body=None, files=None, query=None):
        self.host = host
        self.params = params          # query + form/multipart fields + decrypted chloe params
        self.json = json_body         # parsed JSON body, if any
        self.files = files or {}      # multipart file parts: name -> (filename, bytes)
        self.query = query or {}

    def get(self, key, default=""):
        value = self.params.get(key, default)
        return default if value is None else value


class Backend:
    def __init__(self, seed, files, publish):
        """files: the server's FileStore; publish(sub_key, channel, message) sends on PubNub."""
        self.files = files
        self.publish = publish
        self.started = time.time()
        self._load(copy.deepcopy(seed))

    # ------------------------------------------------------------------ seed and lookups
    def _load(self, seed):
        now = self.started
        self.next_id = 100000
        self.operators = {o["id"]: o for o in seed["operators"]}
        for op in self.operators.values():
            op["next_ticket"] = op["ticket_numbers"]["first"]
            op["encrypted_datadog_key"] = (appcrypto.encrypt_for_cipherutil(op["datadog_api_key"])
                                           if op.get("datadog_api_key") else "")
        self.users = {u["id"]: u for u in seed["users"]}
        for u in self.users.values():
            u.setdefault("last_login", "")
            u.setdefault("signature", None)
        self.states = seed["states"]
        self.vehicle_types = seed["vehicle_types"]
        self.makes = seed["makes"]
        self.models = seed["models"]
        self.colors = seed["colors"]
        self.violation_types = seed["violation_types"]
        self.zones = {z["id"]: z for z in seed["zones"]}
        self.spaces = {s["id"]: s for s in seed["spaces"]}
        self.app_releases = seed.get("app_releases", {})
        self.parking = []
        for p in seed.get("parking_sessions", []):
            entry = now - p.pop("entry_minutes_ago") * 60
            p["entry"] = entry
            p["exit"] = entry + p.pop("duration_minutes") * 60
            p["ended"] = None
            p.setdefault("parkerentryid", p["id"])
            self.parking.append(p)
        self.permits = {}
        for p in seed.get("permits", []):
            p["start"] = now + p.pop("start_days") * 86400
            p["end"] = now + p.pop("end_days") * 86400
            p["updated"] = min(p["start"], now - 60)
            p["deleted"] = False
            self.permits[p["id"]] = p
        self.tickets = {}
        for t in seed.get("tickets", []):
            t["created"] = now - t.pop("issued_days_ago") * 86400
            t.setdefault("notes_list", [])
            self.tickets[t["ticket_id"]] = t
        self.whitelist = seed.get("whitelist", [])
        self.adjustments = seed.get("dynamic_adjustments", [])
        self.autopopulate = seed.get("userdef_autopopulate", [])
        self.meter_payments = []
        for m in seed.get("meter_payments", []):
            m["paid_until"] = now + m.pop("paid_minutes_left") * 60
            self.meter_payments.append(m)
        self.external_records = seed.get("external_records", [])
        self.chalk_marks = []
        for m in seed.get("chalk_marks", []):
            m["created"] = now - m.pop("minutes_ago") * 60
            self.chalk_marks.append(m)
        self.lpr_violations = {}
        for v in seed.get("lpr_violations", []):
            self.add_lpr_violation(v, publish=False)
        self.sessions = {}
        self.chalk_photos = []
        self.ticket_images = []
        self.log_marks = []
        self.log_mark_citations = []
        self.officer_reports = []
        self.officer_report_images = []
        self.gps_uploads = []
        self.lpn_search_uploads = []
        self.panic_alerts = []
        self.sightings = []
        self.permit_marks = []
        self.log_uploads = []

    def new_id(self):
        self.next_id += 1
        return self.next_id

    def state(self, state_id):
        sid = to_int(state_id)
        return next((s for s in self.states if s["id"] == sid), None)

    def state_abbr(self, state_id):
        s = self.state(state_id)
        return s["abbr"] if s else ""

    def plate_type_name(self, state_id, plate_type_id):
        s = self.state(state_id)
        pid = to_int(plate_type_id)
        for pt in (s or {}).get("plate_types", []):
            if pt["id"] == pid:
                return pt["name"]
        return ""

    def zone(self, zone_id, op_id=None):
        z = self.zones.get(to_int(zone_id))
        if z is None or (op_id is not None and z["operator_id"] != op_id):
            return None
        return z

    def op_zones(self, op_id):
        return [z for z in self.zones.values() if z["operator_id"] == op_id]

    def name_of(self, items, item_id, key="name"):
        iid = to_int(item_id)
        return next((i[key] for i in items if i["id"] == iid), "")

    def violation_type(self, op_id, vt_id):
        vid = to_int(vt_id)
        return next((v for v in self.violation_types
                     if v["id"] == vid and v["operator_id"] == op_id), None)

    def channel(self, host, op_id):
        # ServerCalls.initUrls: the staging hosts use their own channel name prefix.
        prefix = "PRO_ZONE_STATUS_CHN_STAGING" if "staging" in host else "PRO_ZONE_STATUS_CHN"
        return prefix + str(op_id)

    def notify(self, req, op_id, message):
        op = self.operators[op_id]
        self.publish(op["pubnub_subscribe_key"], self.channel(req.host, op_id), message)

    def url_for(self, req, file_id):
        return "https://%s/standin/files/%s" % (req.host, file_id)

    # ------------------------------------------------------------------ sessions
    def session(self, token):
        s = self.sessions.get(token or "")
        if s is None:
            return None
        op = self.operators[s["operator_id"]]
        if s["ended"] or time.time() - s["created"] > op.get("session_hours", 12) * 3600:
            return None
        return s

    # ------------------------------------------------------------------ dispatch
    NO_SESSION = {"login", "apprelease", "pplogger", "sendlogs", "ticketdbupload"}

    def handle(self, endpoint, req):
        handler = getattr(self, "ep_" + endpoint, None)
        if handler is None:
            return None
        if endpoint in self.NO_SESSION:
            return handler(req, None)
        sess = self.session(req.get("omsessiondata"))
        if sess is None:
            return fail(401, "Session expired")
        return handler(req, sess)

    # ------------------------------------------------------------------ L: login, logout, app
    def ep_login(self, req, _):
        domain = req.get("domainname").strip().lower()
        op = next((o for o in self.operators.values() if o["domainname"].lower() == domain), None)
        user = None
        if op is not None:
            user = next((u for u in self.users.values() if u["operator_id"] == op["id"]
                         and u["username"].lower() == req.get("username").strip().lower()
                         and u["password"] == req.get("password")), None)
        if user is None:
            return fail(403, "Invalid username, password or domain")
        now = time.time()
        token = secrets.token_hex(20)
        self.sessions[token] = {"token": token, "user_id": user["id"], "operator_id": op["id"],
                                "created": now, "ended": None,
                                "device": req.get("device"), "versioncode": req.get("versioncode"),
                                "locale": req.get("locale"), "gpsenabled": req.get("gpsenabled")}
        last_login, user["last_login"] = user["last_login"], fmt_local(now)
        settings = dict(op["settings"], **user.get("settings", {}))   # an officer's own settings come first
        if op["encrypted_datadog_key"]:
            settings["omm_encrypted_datadog_key"] = op["encrypted_datadog_key"]
        sig = user["signature"]
        data = {
            "minversion": op["minversion"],
            "omsessiondata": token,
            "tabs": op["tabs"],
            "show_lpr_side_menu_item": op["show_lpr_side_menu_item"],
            "parking_enabled": op["parking_enabled"],
            "privileges": [{"name": p} for p in user["privileges"]],
            "operator_id": str(op["id"]),
            "user_id": str(user["id"]),
            "officer_code": user["officer_code"],
            "full_name": user["full_name"],
            "operatorname": op["operatorname"],
            "displayname": op["displayname"],
            "pubnubpublishkey": op["pubnub_publish_key"],
            "pubnubsubscribekey": op["pubnub_subscribe_key"],
            "operator_settings": settings,
            "officer_report_settings": op["officer_report_settings"],
            "void_types_omm": json.dumps(op["void_types"]),
            "whitelabel_strings_data": op["whitelabel_strings_data"],
            "ticket_format": op["ticket_format"],
            "custom_ticket_numbering": op["custom_ticket_numbering"],
            "transit_enabled": "0",
            "zones": [self.zone_json(z) for z in self.op_zones(op["id"])],
            "states": self.states,
            "vehicle_types": self.vehicle_types,
            "make": self.makes,
            "models": self.models,
            "colors": self.colors,
            "violation_types": {"data": [self.violation_type_json(v) for v in self.violation_types
                                         if v["operator_id"] == op["id"]]},
            "violations_number": op["violations_number"],
            "violations_web_url": op["violations_web_url"],
            "instructions": op["instructions"],
            "require_officer_signature": user.get("require_officer_signature",
                                                  op["require_officer_signature"]),
            "signaturehash": sig["hash"] if sig else "null",
            "commonnotes": json.dumps(op["commonnotes"]),
            "internalnotes": json.dumps(op["internalnotes"]),
            "default_state_id": str(op["default_state_id"]),
            "userdef": op["userdef"],
            "chalking": self.chalking_json(op),
            "store_version": self.app_releases.get("opsmanmobile", ""),
            "last_login": last_login,
            "officer_reports_opsmanmobile": op["officer_reports_opsmanmobile"],
            "permits": op["permits"],
        }
        return ok(data=data)

    def zone_json(self, z):
        keys = ("zonetype_id", "zonenumber", "zonename", "enablecashcheckin",
                "monitorspacebasedactiveonly", "default_violationtype_id", "has_alpha_spaces",
                "forcelogofftime", "mapped_to_zone_id", "visible_opsmanmobile", "issuance_visible")
        out = {"id": z["id"], "zoneid": z["id"]}
        out.update({k: z[k] for k in keys if k in z})
        return out

    @staticmethod
    def violation_type_json(v):
        out = {k: str(v[k]) for k in ("id", "feeincents", "dueindays", "name",
                                       "conveniencefeeincents", "deleted", "order",
                                       "chalkingdefault", "statutecode",
                                       "lastsecondsessioncheck", "doesprint",
                                       "cale_discount_eligible")}
        out["feescheduleitems"] = v["feescheduleitems"]
        return out

    @staticmethod
    def chalking_json(op):
        c = op["chalking"]
        return {"allowed": c["allowed"], "method": c["method"],
                "print_chalking_info": c["print_chalking_info"],
                "enable_chalking_stem_position": c["enable_chalking_stem_position"],
                "time_limits": [{"id": t["id"], "name": t["name"]} for t in c["time_limits"]],
                "streets": c["streets"]}

    def ep_logout(self, req, sess):
        sess["ended"] = time.time()
        return ok()

    def ep_apprelease(self, req, _):
        version = self.app_releases.get(req.get("apptype"))
        if version is None:
            return fail(404, "Unknown app type")
        return ok(version=version)

    def ep_operator_zones(self, req, sess):
        return ok(data=[self.zone_json(z) for z in self.op_zones(sess["operator_id"])])

    # ------------------------------------------------------------------ M: spaces and vehicles
    def active_session(self, space_id=None, zone_id=None, lpn=None):
        now = time.time()
        for p in self.parking:
            if p["ended"] is not None or p["exit"] <= now:
                continue
            if space_id is not None and p.get("space_id") != space_id:
                continue
            if zone_id is not None and p["zone_id"] != zone_id:
                continue
            if lpn is not None and norm_plate(p.get("lpn")) != norm_plate(lpn):
                continue
            return p
        return None

    def space_json(self, s, zone):
        now = time.time()
        p = self.active_session(space_id=s["id"])
        ended = [q for q in self.parking if q.get("space_id") == s["id"] and q is not p]
        last_exit = max((q["ended"] or q["exit"] for q in ended), default=None)
        out = {"id": s["id"], "zone_id": s["zone_id"], "number": s["number"],
               "internalspaceid": s.get("internalspaceid", ""), "zonename": zone["zonename"],
               "occupied": str(s.get("occupied", -1)),
               "lastexittime": fmt_local(last_exit) if last_exit else ""}
        if "matched_plate" in s:    # the space sensor's plate read ("NONE": occupied, plate unread)
            out["matched_plate"] = s["matched_plate"]
        if p:
            out.update(status="active", expirationtimeinsecs=str(int(p["exit"] - now)),
                       activelpn=p.get("lpn") or "false", entrytime=fmt_local(p["entry"]),
                       exittime=fmt_local(p["exit"]))
        else:
            out.update(status="inactive", expirationtimeinsecs="0", activelpn="false",
                       entrytime="", exittime="")
        return out

    def ep_getspaces(self, req, sess):
        zone = self.zone(req.get("zoneid"), sess["operator_id"])
        if zone is None:
            return fail(404, "Unknown zone")
        spaces = [s for s in self.spaces.values() if s["zone_id"] == zone["id"]]
        number = req.get("spaceid").strip()
        if number:
            spaces = [s for s in spaces if s["number"].lower() == number.lower()]
            if not spaces:
                return fail(404, "No such space")
        out = [self.space_json(s, zone) for s in sorted(spaces, key=lambda s: s["id"])]
        if not number and to_int(zone.get("monitorspacebasedactiveonly")) == 1:
            out = [s for s in out if s["status"] == "active"]
        return ok(data={"spaces": out})

    def vehicle_short(self, p):
        now = time.time()
        return {"v": str(p["id"]), "n": p["lpn"], "ex": str(int(max(0, p["exit"] - now))),
                "r": p.get("ratename", ""), "s": self.state_abbr(p.get("state_id")),
                "xt": fmt_local(p["exit"]), "et": fmt_local(p["entry"]),
                "pe": str(p.get("parkerentryid", p["id"])), "zi": p["zone_id"],
                "h": bool(self.scofflaw_tickets(self.operators[self.zones[p["zone_id"]]["operator_id"]],
                                                p["lpn"], p.get("state_id")))}

    def ep_getvehicles(self, req, sess):
        op_id = sess["operator_id"]
        zone_ids = {z["id"] for z in self.op_zones(op_id)}
        if req.get("zoneid").strip() not in ("", "0"):   # the global zone "0" is every zone, as ""
            zone = self.zone(req.get("zoneid"), op_id)
            if zone is None:
                return fail(404, "Unknown zone")
            zone_ids = {zone["id"]}
        now = time.time()
        rows = [p for p in self.parking if p["zone_id"] in zone_ids and p.get("lpn")
                and p.get("space_id") is None and p["ended"] is None and p["exit"] > now]
        lpn = req.get("lpn").strip()
        if lpn:
            rows = [p for p in rows if norm_plate(p["lpn"]) == norm_plate(lpn)]
            if not rows:
                return fail(404, "No active session for " + lpn)
        return ok(data={"vehicles": [self.vehicle_short(p) for p in rows]})

    def start_session(self, zone, space_id=None, lpn="", state_id=0, ratename=None):
        now = time.time()
        minutes = zone.get("checkin_minutes", 60)
        p = {"id": self.new_id(), "zone_id": zone["id"], "space_id": space_id, "lpn": lpn,
             "state_id": to_int(state_id), "ratename": ratename or zone.get("ratename", ""),
             "entry": now, "exit": now + minutes * 60, "ended": None}
        p["parkerentryid"] = p["id"]
        self.parking.append(p)
        return p

    def space_message(self, s, p=None, ended=None):
        msg = {"spaceid": s["id"], "zoneid": s["zone_id"], "spacenumber": s["number"],
               "occupied": str(s.get("occupied", -1))}
        if p is not None:
            msg.update(status="active", expirationtimeinsecs=int(p["exit"] - time.time()),
                       entrytime=fmt_local(p["entry"]), exittime=fmt_local(p["exit"]),
                       lpn=p.get("lpn", ""))
        else:
            msg.update(status="inactive", expirationtimeinsecs=0,
                       lastexittime=fmt_local(ended or time.time()))
        return msg

    def op_spaces(self, op_id, ids_text):
        out = []
        for sid in str(ids_text).split(","):
            s = self.spaces.get(to_int(sid))
            if s is not None and self.zone(s["zone_id"], op_id) is not None:
                out.append(s)
        return out

    def ep_checkin(self, req, sess):
        spaces = self.op_spaces(sess["operator_id"], req.get("spaces"))
        if not spaces:
            return fail(404, "No such space")
        rows = []
        for s in spaces:
            zone = self.zones[s["zone_id"]]
            if to_int(zone.get("enablecashcheckin")) != 1:
                return fail(403, "Check-in is not enabled in zone " + zone["zonename"])
            old = self.active_session(space_id=s["id"])
            if old:
                old["ended"] = time.time()
            p = self.start_session(zone, space_id=s["id"], ratename="Officer check-in")
            p["checked_in_by"] = to_int(req.get("operatoruserid"))
            secs = int(p["exit"] - p["entry"])
            rows.append({"spaceid": s["id"], "parkingdurationinsecs": str(secs),
                         "entrytime": fmt_local(p["entry"]), "exittime": fmt_local(p["exit"]),
                         "expirationtimeinsecs": str(secs)})
            self.notify(req, sess["operator_id"], self.space_message(s, p))
        return ok(data=rows)

    def ep_checkout(self, req, sess):
        spaces = self.op_spaces(sess["operator_id"], req.get("spaces"))
        if not spaces:
            return fail(404, "No such space")
        out = []
        now = time.time()
        for s in spaces:
            p = self.active_session(space_id=s["id"])
            if p:
                p["ended"] = now
                p["exit"] = now
            out.append({"id": s["id"], "expirationtimeinsecs": 0})
            self.notify(req, sess["operator_id"], self.space_message(s, None, now))
        return ok(data=[{"locations_spaces": [{"spaces": out}]}])

    def ep_addlicenseplate(self, req, sess):
        spaces = self.op_spaces(sess["operator_id"], req.get("spaceid"))
        lpn = " ".join(str(req.get("lpn")).upper().split())   # "ST PLATE", as the app sends and reads it
        if not spaces or not norm_plate(lpn):
            return fail(404, "No such space")
        s = spaces[0]
        p = self.active_session(space_id=s["id"])
        if p is None:
            p = self.start_session(self.zones[s["zone_id"]], space_id=s["id"],
                                   ratename="Officer check-in")
        p["lpn"] = lpn
        self.notify(req, sess["operator_id"], self.space_message(s, p))
        return ok(data={"lpn": lpn, "spaceid": s["id"]})

    def vehicle_message(self, p, active=True):
        return {"vehicleid": p["id"], "zoneid": p["zone_id"],
                "status": "active" if active else "inactive",
                "expirationtimeinsecs": int(max(0, p["exit"] - time.time())) if active else 0,
                "licenseplatenumber": p["lpn"], "stateabbreviation": self.state_abbr(p["state_id"]),
                "exittime": fmt_local(p["exit"]), "entrytime": fmt_local(p["entry"]),
                "parkerentryid": str(p["parkerentryid"]), "ratename": p.get("ratename", "")}

    def ep_checkinlpn(self, req, sess):
        zone = self.zone(req.get("zoneid"), sess["operator_id"])
        lpn = norm_plate(req.get("lpn"))
        state = self.state(req.get("lpnstateid"))
        if zone is None or not lpn or state is None:
            return fail(400, "Zone, plate and state are required")
        if to_int(zone.get("enablecashcheckin")) != 1:
            return fail(403, "Check-in is not enabled in zone " + zone["zonename"])
        p = self.start_session(zone, lpn=lpn, state_id=state["id"], ratename="Officer check-in")
        p["checked_in_by"] = to_int(req.get("operatoruserid"))
        self.notify(req, sess["operator_id"], self.vehicle_message(p))
        return ok(data=[{"vehicleid": p["id"], "lpn": lpn, "stateabbreviation": state["abbr"],
                         "expirationtimeinsecs": int(p["exit"] - p["entry"]),
                         "exittime": fmt_local(p["exit"]), "entrytime": fmt_local(p["entry"]),
                         "ratename": p["ratename"], "parkerentryid": str(p["parkerentryid"])}])

    def ep_lpnlookup(self, req, sess):
        lpn = norm_plate(req.get("lpn"))
        now = time.time()
        rows = []
        for p in self.parking:
            zone = self.zone(p["zone_id"], sess["operator_id"])
            if zone is None or norm_plate(p.get("lpn")) != lpn or p["ended"] or p["exit"] <= now:
                continue
            rows.append({"vehicleid": p["id"], "entrytime": fmt_local(p["entry"]),
                         "exittime": fmt_local(p["exit"]), "licenseplatenumber": p["lpn"],
                         "stateabbreviation": self.state_abbr(p["state_id"]),
                         "zonenumber": zone["zonenumber"], "zonename": zone["zonename"],
                         "ratename": p.get("ratename", "")})
        return ok(data=rows)

    def ep_getlpnfrequency(self, req, sess):
        lpn = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("stateid"))
        since = time.time() - 30 * 86400
        count = sum(1 for p in self.parking
                    if norm_plate(p.get("lpn")) == lpn and p["state_id"] == state_id
                    and p["entry"] >= since
                    and self.zone(p["zone_id"], sess["operator_id"]) is not None)
        return ok(data={"frequency": count})

    def ep_markvehiclesighting(self, req, sess):
        self.sightings.append({"user_id": sess["user_id"], "lpn": req.get("lpn"),
                               "zone_id": to_int(req.get("zone_id")),
                               "transaction_id": req.get("transaction_id"),
                               "lat": req.get("lat"), "lng": req.get("lng"),
                               "created": fmt_local(time.time())})
        return ok()

    # ------------------------------------------------------------------ D/P: permits
    def permit_json(self, p):
        return {"id": p["id"], "operator_id": str(p["operator_id"]), "zone_id": p["zone_id"],
                "vehicle_id": p["vehicle_id"], "licenseplatenumber": p["licenseplatenumber"],
                "display": p["display"], "search": p["search"], "grace_time": p["grace_time"],
                "start_date": fmt_utc(p["start"]), "end_date": fmt_utc(p["end"])}

    def ep_getpermitupdates(self, req, sess):
        op_id = sess["operator_id"]
        now = time.time()
        since = parse_utc(req.get("lastupdated")) if req.get("lastupdated") else None
        mine = sorted((p for p in self.permits.values() if p["operator_id"] == op_id),
                      key=lambda p: p["id"])
        if req.get("inactive") == "1":
            gone = [p for p in mine if (p["deleted"] or p["end"] <= now)
                    and (since is None or max(p["updated"], p["end"]) > since)]
            return ok(data={"permits": [{"permit_id": p["id"], "vehicle_id": p["vehicle_id"],
                                         "zone_id": p["zone_id"]} for p in gone]})
        active = [p for p in mine if not p["deleted"] and p["end"] > now
                  and (since is None or p["updated"] > since)]
        size = self.operators[op_id].get("permit_page_size", 100)
        page = to_int(req.get("page"))
        chunk = active[page * size:(page + 1) * size]
        return ok(data={"active": [self.permit_json(p) for p in chunk],
                        "totalupdates": str(len(active)), "lastupdated": fmt_utc(now)})

    def ep_markpermit(self, req, sess):
        p = self.permits.get(to_int(req.get("permit_id")))
        if p is None or p["operator_id"] != sess["operator_id"]:
            return fail(404, "Permit not found", message="Permit not found", title="Permit")
        now = time.time()
        self.permit_marks.append({"permit_id": p["id"], "user_id": sess["user_id"],
                                  "zone_id": to_int(req.get("zone_id")),
                                  "vehicle_id": to_int(req.get("vehicle_id")),
                                  "lat": req.get("lat"), "lng": req.get("lng"), "created": now})
        valid_until = p["end"] + p["grace_time"] * 3600
        in_zone = to_int(req.get("zone_id")) in (0, p["zone_id"])
        if not p["deleted"] and p["start"] <= now < valid_until and in_zone:
            return ok(is_violation=0, title="Permit valid",
                      message="%s is valid until %s" % (p["display"], fmt_local(valid_until)))
        why = "is not valid in this zone" if not in_zone else "expired on " + fmt_local(valid_until)
        return ok(is_violation=1, title="Permit not valid", message="%s %s" % (p["display"], why),
                  vehicle_info={"state_id": p["state_id"], "plate_type_id": p["plate_type_id"],
                                "stateabbreviation": self.state_abbr(p["state_id"]),
                                "licenseplatenumber": p["licenseplatenumber"]})

    def ep_unmarkpermit(self, req, sess):
        pid = to_int(req.get("permit_id"))
        before = len(self.permit_marks)
        self.permit_marks = [m for m in self.permit_marks
                             if not (m["permit_id"] == pid and m["user_id"] == sess["user_id"])]
        if len(self.permit_marks) == before:
            return fail(404, "No marks for this permit")
        return ok()

    # ------------------------------------------------------------------ T: tickets
    def ep_createticketids(self, req, sess):
        op = self.operators[sess["operator_id"]]
        pool = op["ticket_numbers"]
        wanted = max(0, min(to_int(req.get("number")), 200))
        rows = []
        while len(rows) < wanted and op["next_ticket"] <= pool["last"]:
            tid = op["next_ticket"]
            op["next_ticket"] += 1
            rows.append({"": tid, "internalcitationumber": "%s%d" % (pool["prefix"], tid)})
        if wanted and not rows:
            return fail(404, "No ticket numbers left")
        return ok(data=rows)

    TICKET_FIELDS = ("operatoruserid", "violationtype_id", "zone_id", "space_number", "state_id",
                     "dynamic_adjust_note", "dynamic_adjust_amount", "lpn", "voided",
                     "voided_message", "vin", "location", "void_type_id", "color_id", "make_id",
                     "model_id", "plate_type_id", "notes", "internal_notes", "isviolation",
                     "creationdate", "chalking_mark_id", "first_chalking_mark_id",
                     "lpr_violation_id") + tuple("userdef%d" % i for i in range(1, 11))

    def ep_updateticket(self, req, sess):
        op = self.operators[sess["operator_id"]]
        tid = to_int(req.get("ticket_id"))
        pool = op["ticket_numbers"]
        existing = self.tickets.get(tid)
        if existing is None and not pool["first"] <= tid < op["next_ticket"]:
            return fail(400, "Ticket id %d was not issued to this operator" % tid)
        if existing is not None and existing["operator_id"] != op["id"]:
            return fail(403, "Ticket belongs to another operator")
        t = existing or {"ticket_id": tid, "operator_id": op["id"], "notes_list": [],
                         "amountpaid": 0, "number": "%s%d" % (pool["prefix"], tid)}
        for key in self.TICKET_FIELDS:
            if key in req.params:
                t[key] = req.params[key]
        created_ms = to_int(t.get("creationdate"), 0)
        t["created"] = created_ms / 1000.0 if created_ms else t.get("created", time.time())
        vt = self.violation_type(op["id"], t.get("violationtype_id"))
        fee = to_int(vt["feeincents"]) if vt else 0
        warning = str(t.get("isviolation", "1")) != "1"
        t["amountincents"] = 0 if warning else max(0, fee + to_int(t.get("dynamic_adjust_amount")))
        t["updated"] = time.time()
        self.tickets[tid] = t
        lpr = self.lpr_violations.get(to_int(t.get("lpr_violation_id")))
        if lpr is not None and lpr["violation_id"] == -1:
            lpr["violation_id"] = tid
            self.notify(req, op["id"], {"lpr_violation": {"status": "written",
                                                          "data": {"lpr_violation_id": lpr["id"]}}})
        return ok(ticket_id=tid)

    def ep_uploadimage(self, req, sess):
        op = self.operators[sess["operator_id"]]
        tid = to_int(req.get("ticket_id"))
        t = self.tickets.get(tid)
        issued = op["ticket_numbers"]["first"] <= tid < op["next_ticket"]
        if (t is not None and t["operator_id"] != op["id"]) or (t is None and not issued):
            return fail(404, "Unknown ticket %d" % tid)
        body = req.json or {}
        try:
            data = base64.b64decode("".join(str(body.get("file", "")).split()), validate=True)
        except ValueError:
            data = b""
        if not data:
            return fail(400, "No image in the request")
        ext = str(body.get("extension") or "jpg")
        fid = self.files.add(data, "image/" + ("jpeg" if ext == "jpg" else ext), ext)
        self.ticket_images.append({"file_id": fid, "ticket_id": tid, "user_id": sess["user_id"],
                                   "url": self.url_for(req, fid), "created": fmt_local(time.time())})
        return ok(url=self.url_for(req, fid))

    def ep_addviolationnote(self, req, sess):
        t = self.tickets.get(to_int(req.get("violation_id")))
        if t is None or t["operator_id"] != sess["operator_id"]:
            return fail(404, "Unknown violation")
        t["notes_list"].append({"note": req.get("note"),
                                "visible_to_violator": req.get("visible_to_violator") == "1",
                                "user_id": sess["user_id"], "created": fmt_local(time.time())})
        return ok()

    def ticket_json(self, t):
        vt = self.violation_type(t["operator_id"], t.get("violationtype_id")) or {}
        zone = self.zones.get(to_int(t.get("zone_id"))) or {}
        state_id = to_int(t.get("state_id"))
        make_id, model_id, color_id = (to_int(t.get(k)) for k in ("make_id", "model_id", "color_id"))
        out = {"id": t["ticket_id"], "lpn": t.get("lpn", ""), "vin": t.get("vin", ""),
               "state_id": state_id, "spacenumber": t.get("space_number", ""),
               "zone_id": to_int(t.get("zone_id")), "zone": zone.get("zonename", ""),
               "violationtype_id": to_int(t.get("violationtype_id")),
               "make_id": make_id, "model_id": model_id or None, "color_id": color_id,
               "vmake": self.name_of(self.makes, make_id),
               "vmodel": self.name_of(self.models, model_id),
               "vcolor": self.name_of(self.colors, color_id, "color"),
               "officer_notes": t.get("notes") or None, "location": t.get("location", ""),
               "operator_id": t["operator_id"],
               "plate_type_id": to_int(t.get("plate_type_id")) or None,
               "plate_type_name": self.plate_type_name(state_id, t.get("plate_type_id")) or None,
               "violation_number": t.get("number", str(t["ticket_id"])),
               "isviolation": to_int(t.get("isviolation"), 1),
               "date_utc": fmt_utc(t["created"]),
               "amountincents": t.get("amountincents", 0), "amountpaid": t.get("amountpaid", 0),
               "violation_type": self.violation_type_json(vt) if vt else {}}
        for i in range(1, 11):
            out["userdef%d" % i] = t.get("userdef%d" % i, "")
        if vt:
            out["violation_type"]["feescheduleitems"] = json.dumps(vt["feescheduleitems"])
        return out

    def open_tickets(self, op_id, lpn, state_id, vin=""):
        plate = norm_plate(lpn)
        out = []
        for t in sorted(self.tickets.values(), key=lambda t: t["created"]):
            if t["operator_id"] != op_id or str(t.get("voided", "0")) == "1":
                continue
            same_plate = plate and norm_plate(t.get("lpn")) == plate and to_int(t.get("state_id")) == state_id
            same_vin = vin and str(t.get("vin", "")).upper() == vin.upper()
            if not (same_plate or same_vin):
                continue
            warning = to_int(t.get("isviolation"), 1) != 1
            if warning or t.get("amountpaid", 0) < t.get("amountincents", 0):
                out.append(t)
        return out

    def ep_getopenviolations(self, req, sess):
        rows = self.open_tickets(sess["operator_id"], req.get("lpn"),
                                 to_int(req.get("state_id")), req.get("vin").strip())
        if not rows:
            return fail(404, "No open violations")
        return ok(data=[self.ticket_json(t) for t in rows])

    def scofflaw_tickets(self, op, lpn, state_id, vin=""):
        unpaid = [t for t in self.open_tickets(op["id"], lpn, state_id, vin)
                  if to_int(t.get("isviolation"), 1) == 1]
        return unpaid if len(unpaid) >= op.get("scofflaw_min_unpaid", 3) else []

    def ep_checkscofflaw(self, req, sess):
        op = self.operators[sess["operator_id"]]
        rows = self.scofflaw_tickets(op, req.get("lpn"),
                                     to_int(req.get("state_id")), req.get("vin").strip())
        return ok(data={"tickets": [self.ticket_json(t) for t in rows],
                        "scofflaw_instructions": op["scofflaw_instructions"] if rows else ""})

    def ep_getvehicleinfo(self, req, sess):
        op_id = sess["operator_id"]
        plate = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("state_id"))
        vin = req.get("vin").strip().upper()
        seen = [t for t in self.tickets.values() if t["operator_id"] == op_id and (
            (plate and norm_plate(t.get("lpn")) == plate and to_int(t.get("state_id")) == state_id)
            or (vin and str(t.get("vin", "")).upper() == vin))]
        seen.sort(key=lambda t: t["created"])
        row = {"make": "null", "model": "null", "color": "null"}
        if seen:
            last = seen[-1]
            make = next((m for m in self.makes if m["id"] == to_int(last.get("make_id"))), None)
            row.update(make=make["name"] if make else "null",
                       vehicle_type=make["vehicle_type"] if make else 1,
                       model=self.name_of(self.models, last.get("model_id")) or "null",
                       color=self.name_of(self.colors, last.get("color_id"), "color") or "null")
        if req.get("enable_permitting") == "1" and plate:
            now = time.time()
            zone_id = to_int(req.get("zone_id"))
            permit = next((p for p in self.permits.values() if p["operator_id"] == op_id
                           and not p["deleted"] and norm_plate(p["licenseplatenumber"]) == plate
                           and p["start"] <= now < p["end"] + p["grace_time"] * 3600
                           and zone_id in (0, p["zone_id"])), None)
            row["permit"] = ({"valid": True, "message": "%s, valid until %s" % (
                permit["display"], fmt_local(permit["end"]))} if permit else
                {"valid": False, "message": ""})
        if not seen and "permit" not in row:
            return ok(data=[])
        return ok(data=[row])

    def ep_getexternalinformation(self, req, sess):
        plate = norm_plate(req.get("lpn"))
        state = req.get("state").strip().upper()
        vin = req.get("vin").strip().upper()
        recs = [r for r in self.external_records if r["operator_id"] == sess["operator_id"] and (
            (plate and norm_plate(r["lpn"]) == plate and r["state"].upper() == state)
            or (vin and r.get("vin", "").upper() == vin))]
        info = [{"labels": r["labels"], "data": r["data"]} for r in recs]
        summary = ("%d record%s found" % (len(recs), "" if len(recs) == 1 else "s")) if recs else ""
        return ok(data={"info": json.dumps(info), "summary": summary})

    def ep_getwhitelist(self, req, sess):
        plate = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("state_id"))
        zone_id = to_int(req.get("zone_id"))
        rows = [w for w in self.whitelist if w["operator_id"] == sess["operator_id"]
                and norm_plate(w["lpn"]) == plate and w["state_id"] == state_id
                and w.get("zone_id") in (None, zone_id)]
        if not rows:
            return fail(404, "Not whitelisted")
        return ok(data=[{"state_abbr": self.state_abbr(w["state_id"]), "lpn": w["lpn"],
                         "note": w["note"], "allow_violation": w["allow_violation"]} for w in rows])

    def ep_getdynamicadjustment(self, req, sess):
        given = {"lpn": norm_plate(req.get("lpn")),
                 "state_id": to_int(req.get("state_id")),
                 "plate_type_id": to_int(req.get("plate_type_id")),
                 "zone_id": to_int(req.get("zone_id")),
                 "violation_type_id": to_int(req.get("violation_type_id"))}
        for rule in self.adjustments:
            if rule["operator_id"] != sess["operator_id"]:
                continue
            match = rule["match"]
            if all((norm_plate(v) if k == "lpn" else v) == given[k] for k, v in match.items()):
                return ok(data={"amount": rule["amount"], "note": rule["note"]})
        return fail(404, "No adjustment")

    def ep_getlastsavedspaceaddress(self, req, sess):
        zone_id = to_int(req.get("zoneid"))
        space = req.get("spacenumber").strip()
        rows = [t for t in self.tickets.values() if t["operator_id"] == sess["operator_id"]
                and to_int(t.get("zone_id")) == zone_id and str(t.get("space_number", "")) == space
                and str(t.get("location", "")).strip()]
        if not rows:
            return fail(404, "No address saved for this space")
        last = max(rows, key=lambda t: t["created"])
        return ok(data={"lastsavedspaceaddress": last["location"]})

    def ep_getuserdefautopopulate(self, req, sess):
        key = to_int(req.get("userdef_key"))
        value = req.get("userdef_value").strip().lower()
        zone_id = to_int(req.get("zone_id"))
        space = req.get("space_number").strip()
        for rule in self.autopopulate:
            if rule["operator_id"] != sess["operator_id"]:
                continue
            if "zone_id" in rule:   # a zone/space preset, asked for with userdef_key 0
                match = key == 0 and rule["zone_id"] == zone_id and rule["space_number"] == space
            else:
                match = rule["userdef_key"] == key and rule["userdef_value"].lower() == value
            if match:
                return ok(data={"apv": rule["apv"]})
        return fail(404, "No autopopulate values", data={"apv": []})

    def ep_preissuancecheck(self, req, sess):
        lpn = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("stateId"))
        meter = req.get("meterNumber").strip()
        if not lpn and not meter:
            return {"status": "400", "message": "A plate or meter number is needed"}
        now = time.time()
        for p in self.parking:
            if (lpn and norm_plate(p.get("lpn")) == lpn and p["state_id"] in (0, state_id)
                    and p["ended"] is None and p["exit"] > now
                    and self.zone(p["zone_id"], sess["operator_id"]) is not None):
                return {"status": "PAID", "message": "%s has paid parking until %s" % (
                    lpn, fmt_local(p["exit"]))}
        for m in self.meter_payments:
            if (m["operator_id"] == sess["operator_id"] and meter
                    and m["meter_number"].lower() == meter.lower() and m["paid_until"] > now):
                return {"status": "PAID", "message": "Meter %s is paid until %s" % (
                    m["meter_number"], fmt_local(m["paid_until"]))}
        return {"status": "ISSUE_CITATION", "message": "No payment found for %s" % (lpn or meter)}

    # ------------------------------------------------------------------ C: chalking
    def chalk_location(self, op, m):
        streets = op["chalking"]["streets"]
        parts = []
        if to_int(m.get("address_number")):
            parts.append(str(m["address_number"]))
        for key in ("address_street_id", "street_street_id"):
            name = self.name_of(streets, m.get(key))
            if name:
                parts.append(name)
                break
        cross = [self.name_of(streets, m.get(k)) for k in ("street_cross_street_1_id",
                                                          "street_cross_street_2_id")]
        cross = [c for c in cross if c]
        if cross:
            parts.append("between " + " and ".join(cross))
        if not parts:
            zone = self.zones.get(to_int(m.get("zone_id")))
            parts.append(zone["zonename"] if zone else "")
        return " ".join(parts)

    def ep_markvehicle(self, req, sess):
        op = self.operators[sess["operator_id"]]
        lpn = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("lpn_state_id"))
        if not lpn:
            return fail(400, "A plate is needed")
        now = time.time()
        mark = {"id": self.new_id(), "operator_id": op["id"], "user_id": sess["user_id"],
                "lpn": lpn, "state_id": state_id, "created": now}
        for key in ("address_direction", "address_number", "address_street_id", "time_limit_id",
                    "street_street_id", "street_cross_street_1_id", "street_cross_street_2_id",
                    "zone_id", "stem_position"):
            mark[key] = req.get(key)
        limits = {t["id"]: t for t in op["chalking"]["time_limits"]}
        matches = []
        for m in sorted(self.chalk_marks, key=lambda m: m["created"], reverse=True):
            if m["operator_id"] != op["id"] or m["lpn"] != lpn or m["state_id"] != state_id:
                continue
            limit = limits.get(to_int(m.get("time_limit_id")), {"name": "", "minutes": 0})
            elapsed = int((now - m["created"]) // 60)
            zone = self.zones.get(to_int(m.get("zone_id"))) or {}
            streets = op["chalking"]["streets"]
            user = self.users.get(m["user_id"]) or {}
            matches.append({
                "id": m["id"], "time_limit": limit["minutes"], "time_limit_name": limit["name"],
                "street_name": self.name_of(streets, m.get("address_street_id"))
                or self.name_of(streets, m.get("street_street_id")),
                "cross_street_1_name": self.name_of(streets, m.get("street_cross_street_1_id")),
                "cross_street_2_name": self.name_of(streets, m.get("street_cross_street_2_id")),
                "zone_name": zone.get("zonename", ""),
                "street_number": to_int(m.get("address_number")),
                "created_utc": fmt_utc(m["created"]), "created_full": fmt_local(m["created"]),
                "created_date": time.strftime("%Y-%m-%d", time.localtime(m["created"])),
                "created_time": time.strftime("%H:%M:%S", time.localtime(m["created"])),
                "elapsed_minutes": elapsed, "diff_limit": elapsed - limit["minutes"],
                "officer": user.get("full_name", ""),
                "direction": str(m.get("address_direction") or ""),
                "stem_position": to_int(m.get("stem_position"))})
        self.chalk_marks.append(mark)
        unpaid = self.scofflaw_tickets(op, lpn, state_id)
        scofflaw = {"hit": bool(unpaid), "title": "Scofflaw" if unpaid else "",
                    "message": ("%s has %d unpaid tickets. %s" % (
                        lpn, len(unpaid), op["scofflaw_instructions"])) if unpaid else ""}
        return ok(id=mark["id"], data=matches, scofflaw=scofflaw)

    def ep_uploadchalkingphoto(self, req, sess):
        mid = to_int(req.get("chalking_mark_id"))
        mark = next((m for m in self.chalk_marks if m["id"] == mid
                     and m["operator_id"] == sess["operator_id"]), None)
        if mark is None:
            return fail(404, "Unknown chalk mark")
        try:
            data = base64.b64decode("".join(str((req.json or {}).get("base64", "")).split()),
                                    validate=True)
        except ValueError:
            data = b""
        if not data:
            return fail(400, "No image in the request")
        doc = str(uuid.uuid4())
        fid = self.files.add(data, "image/jpeg", "jpg")
        self.chalk_photos.append({"document_id": doc, "mark_id": mid, "file_id": fid,
                                  "created": fmt_local(time.time())})
        return ok(document_id=doc)

    def ep_getchalkingphoto(self, req, sess):
        mid = to_int(req.get("chalking_mark_id"))
        rows = [{"document_id": p["document_id"], "signed_url": self.url_for(req, p["file_id"])}
                for p in self.chalk_photos if p["mark_id"] == mid]
        return ok(data=rows)

    def ep_getchalkmarks(self, req, sess):
        op = self.operators[sess["operator_id"]]
        uid = to_int(req.get("operatoruser_id")) or sess["user_id"]
        rows = [{"created": fmt_local(m["created"]), "licenseplatenumber": m["lpn"],
                 "location": self.chalk_location(op, m),
                 "stateabbreviation": self.state_abbr(m["state_id"])}
                for m in sorted(self.chalk_marks, key=lambda m: m["created"], reverse=True)
                if m["operator_id"] == op["id"] and m["user_id"] == uid]
        return ok(data=rows)

    # ------------------------------------------------------------------ V: LPR violations
    def add_lpr_violation(self, v, publish=True, req=None):
        """Adds an LPR camera's violation (seed or POST /standin/lpr_violations)."""
        now = time.time()
        minutes_ago = v.pop("minutes_ago", 0)
        v.setdefault("id", self.new_id())
        v["violation_id"] = -1
        v["captured"] = now - minutes_ago * 60
        v["created"] = now
        v["deleted"] = False
        images = []
        state = self.state(v["state_id"]) or {}
        for img in v.pop("images", []):
            if img.get("base64"):
                data = base64.b64decode("".join(img["base64"].split()))
            else:   # the seed's camera photos are drawn from the violation's own plate
                data = plateimage.plate_png(v["lpn"], state.get("name", "").upper())
            images.append({"file_name": img["file_name"], "file_id": self.files.add(
                data, "application/octet-stream", img["file_name"].rsplit(".", 1)[-1])})
        v["images"] = images
        self.lpr_violations[v["id"]] = v
        if publish and req is not None:
            self.notify(req, v["operator_id"], {"lpr_violation": {"status": "new",
                                                                  "data": self.lpr_json(v)}})
        return v

    def lpr_json(self, v):
        zone = self.zones.get(v["zone_id"]) or {}
        elapsed = int((time.time() - v["captured"]) // 60)
        return {"id": v["id"], "violation_id": str(v["violation_id"]),
                "operator_id": str(v["operator_id"]), "lpn": v["lpn"],
                "state_id": str(v["state_id"]), "zone_name": zone.get("zonename", ""),
                "state_abbr": self.state_abbr(v["state_id"]),
                "latitude": str(v["latitude"]), "longitude": str(v["longitude"]),
                "lpr_created": fmt_local(v["captured"]), "created": fmt_local(v["created"]),
                # ids the camera did not chalk are null, as the app reads them ("null")
                "first_chalking_mark_id": none_or_str(v.get("first_chalking_mark_id")),
                "last_chalking_mark_id": none_or_str(v.get("last_chalking_mark_id")),
                "first_marked": v.get("first_marked", fmt_local(v["captured"])),
                "date": fmt_local(v["captured"]),
                "elapsed_time": "%d:%02d:00" % (elapsed // 60, elapsed % 60)}   # H:MM:SS

    def ep_getlprviolation(self, req, sess):
        rows = [self.lpr_json(v) for v in sorted(self.lpr_violations.values(), key=lambda v: v["id"])
                if v["operator_id"] == sess["operator_id"] and not v["deleted"]
                and v["violation_id"] == -1]
        return ok(data=rows)

    def ep_getlprviolationimages(self, req, sess):
        v = self.lpr_violations.get(to_int(req.get("lpr_violation_id")))
        if v is None or v["operator_id"] != sess["operator_id"]:
            return fail(404, "Unknown LPR violation")
        return ok(data=[{"file_name": i["file_name"], "url": self.url_for(req, i["file_id"])}
                        for i in v["images"]])

    def ep_deletelprviolation(self, req, sess):
        v = self.lpr_violations.get(to_int(req.get("lpr_id")))
        if v is None or v["operator_id"] != sess["operator_id"] or v["deleted"]:
            return fail(404, "Unknown LPR violation")
        v["deleted"] = True
        v["deleted_by"] = sess["user_id"]
        self.notify(req, v["operator_id"], {"lpr_violation": {"status": "written",
                                                              "data": {"lpr_violation_id": v["id"]}}})
        return ok()

    # ------------------------------------------------------------------ O: officer reports
    def ep_reportofficerreport(self, req, sess):
        op = self.operators[sess["operator_id"]]
        action_id = to_int(req.get("action_id"))
        if not any(a["id"] == action_id for a in op["officer_report_settings"]["actions"]):
            return fail(400, "Unknown action")
        report = {"id": self.new_id(), "operator_id": op["id"], "user_id": sess["user_id"],
                  "action_id": action_id, "created": fmt_local(time.time())}
        for key in ("action_list_item_id", "action_description", "lat", "lng", "note"):
            report[key] = req.params.get(key)
        self.officer_reports.append(report)
        return ok(data=str(report["id"]))

    def ep_uploadofficerreportimage(self, req, sess):
        rid = to_int(req.get("officer_report_id"))
        if not any(r["id"] == rid for r in self.officer_reports):
            return fail(404, "Unknown officer report")
        try:
            data = base64.b64decode("".join(req.get("file").split()), validate=True)
        except ValueError:
            data = b""
        if not data:
            return fail(400, "No image in the request")
        mimetype = req.get("mimetype") or "image/jpeg"
        fid = self.files.add(data, mimetype, req.get("filename") or "jpg")
        self.officer_report_images.append({"report_id": rid, "file_id": fid,
                                           "filename": req.get("filename")})
        return ok()

    # ------------------------------------------------------------------ G: mark logging
    def ep_getlogmarkingsettings(self, req, sess):
        s = self.operators[sess["operator_id"]]["log_marking"]
        return ok(data={"log_marking_custom_field": s["custom_fields"],
                        "log_marking_duration": s["durations"]})

    def ep_savelogmark(self, req, sess):
        body = req.json or {}
        settings = self.operators[sess["operator_id"]]["log_marking"]
        duration = next((d for d in settings["durations"]
                         if d["id"] == to_int(body.get("log_mark_duration_id"))), None)
        if duration is None or not norm_plate(body.get("lpn")):
            return fail(400, "Plate and duration are required")
        names = {f["id"]: f["name"] for f in settings["custom_fields"]}
        mark = {"id": self.new_id(), "operator_id": sess["operator_id"], "user_id": sess["user_id"],
                "lpn": norm_plate(body["lpn"]), "lpn_state_id": to_int(body.get("lpn_state_id")),
                "duration": duration, "street_number": body.get("street_number"),
                "street_name_id": body.get("street_name_id"), "created": time.time(),
                "custom_fields": [{"name": names.get(to_int(c.get("id")), str(c.get("id"))),
                                   "value": str(c.get("value", ""))}
                                  for c in body.get("custom_fields") or []]}
        self.log_marks.append(mark)
        return ok(data={"log_mark": {"id": mark["id"]}})

    def ep_getlogmarks(self, req, sess):
        op = self.operators[sess["operator_id"]]
        lpn = norm_plate(req.get("lpn"))
        state_id = to_int(req.get("lpn_state_id"))
        rows = []
        for m in sorted(self.log_marks, key=lambda m: m["created"], reverse=True):
            if m["operator_id"] != op["id"] or m["lpn"] != lpn or m["lpn_state_id"] != state_id:
                continue
            user = self.users.get(m["user_id"]) or {}
            row = {"created": fmt_local(m["created"]),
                   "custom_fields": m["custom_fields"] or [{"name": "", "value": ""}],
                   "id": str(m["id"]), "log_mark_duration": m["duration"]["name"],
                   "log_mark_duration_id": str(m["duration"]["id"]),
                   "log_mark_duration_minutes": str(m["duration"]["minutes"]),
                   "operator_user_name": user.get("full_name", "")}
            street = self.name_of(op["chalking"]["streets"], m.get("street_name_id"))
            if street:
                row["street_name"] = street
            if m.get("street_number") is not None:
                row["street_number"] = to_int(m["street_number"])
            rows.append(row)
        return ok(data=rows)

    def ep_savelogmarkcitation(self, req, sess):
        body = req.json or {}
        mid = to_int(body.get("log_mark_id"))
        if not any(m["id"] == mid for m in self.log_marks):
            return fail(404, "Unknown log mark")
        self.log_mark_citations.append({"log_mark_id": mid, "citation_id": to_int(body.get("citation_id"))})
        return ok()

    # ------------------------------------------------------------------ S: tracking and alerts
    @staticmethod
    def _json_or_text(text):
        try:
            return json.loads(text)
        except (TypeError, ValueError):
            return text

    def ep_uploadgpscoords(self, req, sess):
        coords = self._json_or_text(req.get("coords"))
        self.gps_uploads.append({"user_id": sess["user_id"], "coords": coords,
                                 "received": fmt_local(time.time())})
        return ok(count=len(coords) if isinstance(coords, list) else 0)

    def ep_savelpnsearches(self, req, sess):
        searches = self._json_or_text(req.get("lpn_searches"))
        self.lpn_search_uploads.append({"user_id": sess["user_id"], "searches": searches,
                                        "received": fmt_local(time.time())})
        return ok(count=len(searches) if isinstance(searches, list) else 0)

    def ep_sendpanicalert(self, req, sess):
        self.panic_alerts.append({"user_id": sess["user_id"], "device_mac": req.get("device_mac"),
                                  "operatoruser_id": req.get("operatoruser_id"),
                                  "coords": self._json_or_text(req.get("coords")),
                                  "received": fmt_local(time.time())})
        return ok()

    # ------------------------------------------------------------------ X: officer signature
    def ep_uploadofficersignature(self, req, sess):
        try:
            data = base64.b64decode("".join(req.get("signatureimage").split()), validate=True)
        except ValueError:
            data = b""
        if not data:
            return fail(400, "No signature image")
        fid = self.files.add(data, "image/jpeg", "jpg")
        digest = hashlib.md5(data).hexdigest()
        self.users[sess["user_id"]]["signature"] = {"hash": digest, "file_id": fid}
        return ok(data={"hash": digest, "basePath": self.url_for(req, fid)})

    def ep_getofficersignatureurl(self, req, sess):
        sig = self.users[sess["user_id"]]["signature"]
        if sig is None or (req.get("hash") not in ("", "null", sig["hash"])):
            return fail(500, "No signature on file")
        return ok(url=self.url_for(req, sig["file_id"]))

    # ------------------------------------------------------------------ Y: log uploads
    def _store_log(self, req, kind, name, data):
        entries = []
        try:
            with zipfile.ZipFile(io.BytesIO(data)) as z:
                entries = z.namelist()
        except zipfile.BadZipFile:
            pass
        fid = self.files.add(data, "application/octet-stream", name.rsplit(".", 1)[-1] or "bin")
        self.log_uploads.append({"kind": kind, "query": req.query, "file_name": name,
                                 "size": len(data), "entries": entries,
                                 "url": self.url_for(req, fid), "received": fmt_local(time.time())})

    def ep_pplogger(self, req, _):
        part = req.files.get("file")
        if not part or not part[1]:
            return fail(400, "No file")
        self._store_log(req, "ppLogger", part[0] or "logs.zip", part[1])
        return ok()

    def ep_sendlogs(self, req, _):
        data = req.get("message").encode("utf-8")
        self._store_log(req, "sendlogs", "message.txt", data)
        return ok()

    def ep_ticketdbupload(self, req, _):
        part = req.files.get("uploadedfile")
        if not part:
            return fail(400, "No file")
        self._store_log(req, "ticketdbupload", req.get("filename") or part[0] or "db", part[1])
        return ok()

    # ------------------------------------------------------------------ outside world (admin)
    def admin_permit(self, body, req):
        """POST /standin/permits: a permit office adds, changes or ("deleted": true) ends a permit."""
        pid = to_int(body.get("id"))
        now = time.time()
        p = self.permits.get(pid)
        if p is None:
            p = {"id": pid or self.new_id(), "deleted": False, "grace_time": 0,
                 "plate_type_id": 0, "start": now, "end": now + 30 * 86400}
        for key in ("operator_id", "zone_id", "vehicle_id", "licenseplatenumber", "display",
                    "search", "grace_time", "state_id", "plate_type_id"):
            if key in body:
                p[key] = body[key]
        if "start_days" in body:
            p["start"] = now + float(body["start_days"]) * 86400
        if "end_days" in body:
            p["end"] = now + float(body["end_days"]) * 86400
        p["deleted"] = bool(body.get("deleted", False))
        p["updated"] = now
        self.permits[p["id"]] = p
        if p["deleted"]:
            msg = {"permitid": p["id"], "code": 1, "vehicle_zone_permit_data": [
                {"vehicle_id": p["vehicle_id"], "permit_id": p["id"], "zone_id": p["zone_id"]}]}
        else:
            msg = {"permitid": p["id"], "code": 2, "data": [self.permit_json(p)]}
        self.notify(req, p["operator_id"], msg)
        return self.permit_json(p)

    def admin_signature(self, body, req):
        """POST /standin/signatures: the back office removes an officer's (user_id) signature on file."""
        user = self.users.get(to_int(body.get("user_id")))
        if user is None:
            raise ValueError("unknown user_id")
        user["signature"] = None
        return {"user_id": user["id"]}

    def admin_parking(self, body, req):
        """POST /standin/parking: a parker pays (plate, or space) for some minutes."""
        zone = self.zone(body.get("zone_id"))
        if zone is None:
            raise ValueError("unknown zone_id")
        space = self.spaces.get(to_int(body.get("space_id"))) if body.get("space_id") else None
        p = self.start_session(zone, space_id=space["id"] if space else None,
                               lpn=norm_plate(body.get("lpn")), state_id=body.get("state_id", 0),
                               ratename=body.get("ratename"))
        p["exit"] = p["entry"] + float(body.get("minutes", 60)) * 60
        if space:
            self.notify(req, zone["operator_id"], self.space_message(space, p))
        else:
            self.notify(req, zone["operator_id"], self.vehicle_message(p))
        return {"vehicleid": p["id"], "exittime": fmt_local(p["exit"])}

    def admin_log_mark(self, body, req):
        """POST /standin/log_marks: a log mark an officer (user_id, default officer2) made minutes_ago."""
        user = self.users.get(to_int(body.get("user_id", 1202)))
        if user is None:
            raise ValueError("unknown user_id")
        settings = self.operators[user["operator_id"]]["log_marking"]
        duration = next((d for d in settings["durations"]
                         if d["id"] == to_int(body.get("log_mark_duration_id"))), None)
        if duration is None or not norm_plate(body.get("lpn")):
            raise ValueError("lpn and a known log_mark_duration_id are required")
        mark = {"id": self.new_id(), "operator_id": user["operator_id"], "user_id": user["id"],
                "lpn": norm_plate(body["lpn"]), "lpn_state_id": to_int(body.get("lpn_state_id")),
                "duration": duration, "street_number": body.get("street_number"),
                "street_name_id": body.get("street_name_id"),
                "created": time.time() - float(body.get("minutes_ago", 0)) * 60, "custom_fields": []}
        self.log_marks.append(mark)
        return {"id": mark["id"]}

    def admin_chalk_mark(self, body, req):
        """POST /standin/chalk_marks: a chalk mark an officer (user_id, default officer2) made
        minutes_ago, keys as the seed's chalk_marks; "photos": N adds N uploaded photos of the plate."""
        user = self.users.get(to_int(body.get("user_id", 1202)))
        if user is None or not norm_plate(body.get("lpn")):
            raise ValueError("lpn and a known user_id are required")
        mark = dict(body, id=self.new_id(), operator_id=user["operator_id"], user_id=user["id"],
                    lpn=norm_plate(body["lpn"]), state_id=to_int(body.get("state_id")),
                    created=time.time() - float(body.get("minutes_ago", 0)) * 60)
        for key in ("minutes_ago", "photos"):
            mark.pop(key, None)
        self.chalk_marks.append(mark)
        state = self.state(mark["state_id"]) or {}
        for _ in range(to_int(body.get("photos"))):
            fid = self.files.add(plateimage.plate_png(mark["lpn"], state.get("name", "").upper()),
                                 "image/png", "png")
            self.chalk_photos.append({"document_id": str(uuid.uuid4()), "mark_id": mark["id"],
                                      "file_id": fid, "created": fmt_local(time.time())})
        return {"id": mark["id"]}

    def readback(self):
        """Everything a run may read back with GET /standin/<name>."""
        return {
            "tickets": list(self.tickets.values()), "sessions": list(self.sessions.values()),
            "parking": self.parking, "permits": list(self.permits.values()),
            "permit_marks": self.permit_marks, "chalk_marks": self.chalk_marks,
            "chalk_photos": self.chalk_photos, "ticket_images": self.ticket_images,
            "lpr_violations": list(self.lpr_violations.values()),
            "officer_reports": self.officer_reports,
            "officer_report_images": self.officer_report_images,
            "log_marks": self.log_marks, "log_mark_citations": self.log_mark_citations,
            "gps": self.gps_uploads, "lpn_searches": self.lpn_search_uploads,
            "panic_alerts": self.panic_alerts, "sightings": self.sightings,
            "logs": self.log_uploads,
            "signatures": [dict(u["signature"], user_id=u["id"]) for u in self.users.values()
                           if u["signature"]],
        }
