#!/usr/bin/env python3
# Stand-in for the news site's Drupal-style REST API, used in development and tests.
# It is NOT the real site: it serves the HTTP contract the app expects from a seed data file,
# keeps every change in memory, never grants the "Abonné" role and always answers the payment
# page as unpaid (redirect to failUrl).
#
# Usage: python3 stubs/site.py [--port 8095] [--data FILE]...
#   The first --data replaces the default seed (stubs/site-data.json); every later file's
#   top-level lists ("users", "articles", ...) are appended to the loaded ones.
#
# Choices where the contract leaves room:
# - /api/home, /api/home/rubrique: only articles in the Basic user's langcode (anonymous: "fr");
#   when the user's field_agances is non-empty, only those agencies (an explicit
#   field_agence_target_id, matched by agency name or tid, replaces that restriction; the
#   values "" and "null" mean no filter). 10 per page, page 0-based, newest nid first.
# - Wrong Basic credentials give 403 {"message"}; a malformed header ("Basic null") is anonymous.
# - POST /node needs no auth: tests publish a newer article with it.
import argparse, base64, json, os, re, secrets, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

LABELS = {"fr": "Français", "ar": "العربية", "am-ma": "Amazighe", "en": "English", "es": "Español"}
CATEGORY = {"fr": "La", "en": "La", "es": "La", "ar": "Ar", "am-ma": "Am"}
PAGE = 10
LOCK = threading.Lock()
DB = {}


def uid_of(kind, key):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, "site-stand-in/%s/%s" % (kind, key)))


def created_epoch(when):
    """Seed "when" = "D HH:MM": D days ago at HH:MM local time (today's times capped at now)."""
    if isinstance(when, (int, float)):
        return float(when)
    days, hm = str(when).split()
    now = time.time()
    lt = time.localtime(now - int(days) * 86400)
    h, m = hm.split(":")
    t = time.mktime((lt.tm_year, lt.tm_mon, lt.tm_mday, int(h), int(m), 0, 0, 0, -1))
    return min(t, now - 60) if int(days) == 0 else t


def load(files):
    db = {"agencies": [], "rubriques": [], "articles": [], "products": [], "users": [], "orders": []}
    for i, f in enumerate(files):
        with open(f, encoding="utf-8") as fh:
            data = json.load(fh)
        for k, v in data.items():
            if isinstance(v, list):
                db[k] = (db.get(k, []) + v) if i else v
    for t in db["agencies"] + db["rubriques"]:
        t.setdefault("uuid", uid_of("term", t["tid"]))
    for a in db["articles"]:
        a["created"] = created_epoch(a.get("when", a.get("created", "0 08:00")))
    seen = set()
    for u in db["users"]:
        if not u.get("uid") or u["uid"] in seen:
            u["uid"] = max(seen | {1}) + 1
        seen.add(u["uid"])
        u.setdefault("uuid", uid_of("user", u["uid"]))
        u.setdefault("sid", secrets.token_hex(8))
        u.setdefault("status", True)
        u.setdefault("roles", [])
        u.setdefault("langcode", "fr")
        u.setdefault("preferred_langcode", u["langcode"])
        for k in ("field_agances", "field_rubriques", "field_alerts", "field_keywords", "field_produits"):
            u.setdefault(k, [])
    return db


# ---------- views ----------

def v(x):
    return [{"value": x}]


def user_entity(u):
    return {
        "uid": v(u["uid"]), "uuid": v(u["uuid"]), "langcode": v(u["langcode"]),
        "preferred_langcode": v(u["preferred_langcode"]), "name": v(u["name"]), "mail": v(u["mail"]),
        "status": v(bool(u["status"])), "roles": [{"target_id": r} for r in u["roles"]],
        "field_nom": v(u.get("field_nom", "")), "field_prenom": v(u.get("field_prenom", "")),
        "field_agances": [{"target_id": t} for t in u["field_agances"]],
        "field_rubriques": [{"target_id": t} for t in u["field_rubriques"]],
        "field_alerts": [{"target_id": t} for t in u["field_alerts"]],
        "field_keywords": [{"value": k} for k in u["field_keywords"]],
        "field_produits": [{"target_id": n} for n in u["field_produits"]],
        "field_token_fire": v(u["field_token_fire"]) if u.get("field_token_fire") else [],
        "field_duree_abonnement": v(str(u.get("field_duree_abonnement", "0"))),
        "field_debut_abonnement": v(u.get("field_debut_abonnement") or time.strftime("%Y-%m-%d")),
        "field_fin_abonnement": v(u.get("field_fin_abonnement") or time.strftime("%Y-%m-%d")),
        "user_picture": [],
    }


def agency(tid_or_name):
    s = str(tid_or_name).strip().lower()
    return next((a for a in DB["agencies"] if str(a["tid"]) == s or a["name"].lower() == s), None)


def article_row(a):
    ag = agency(a["agence"]) or {"name": "", "field_label": ""}
    return {
        "nid": str(a["nid"]), "title": a["title"], "body": a.get("body", ""),
        "created": time.strftime("%d/%m/%y %H:%M", time.localtime(a["created"])),
        "langcode": LABELS.get(a["langcode"], a["langcode"]),
        "field_agence": ag["name"], "field_label": ag["field_label"],
        "field_slugline": a.get("slugline") or "",
        "field_rubriques": ", ".join(str(t) for t in a.get("rubriques", [])),
    }


def api_user_row(u):
    return {"uid": str(u["uid"]), "uuid": u["uuid"], "name": u["name"], "mail": u["mail"],
            "field_nom": u.get("field_nom", ""), "field_prenom_1": u.get("field_prenom", ""),
            "langcode": u["langcode"], "roles_target_id": ", ".join(u["roles"])}


# ---------- request helpers ----------

def decode(raw):
    try:
        return raw.decode("utf-8")
    except UnicodeDecodeError:
        return raw.decode("latin-1")


def items(x):
    """Drupal field value in any accepted form -> list of dicts."""
    if x is None:
        return []
    if isinstance(x, dict):
        return [x]
    if isinstance(x, list):
        return [i if isinstance(i, dict) else {"value": i, "target_id": i} for i in x]
    return [{"value": x, "target_id": x}]


def first(x, key="value"):
    it = items(x)
    return it[0].get(key) if it else None


def ids(x):
    out = []
    for i in items(x):
        t = i.get("target_id")
        if t is None or not re.fullmatch(r"\s*\d+\s*", str(t)):
            raise ValueError("target_id must be a number: %r" % (t,))
        out.append(int(t))
    return out


def find_user(name):
    n = str(name or "").strip().lower()
    return next((u for u in DB["users"] if u["name"].lower() == n), None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    # --- responses ---
    def send(self, code, body, ctype="application/json; charset=utf-8", headers=()):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body, ensure_ascii=False)
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, val in headers:
            self.send_header(k, val)
        self.end_headers()
        self.wfile.write(data)

    def err(self, code, msg):
        self.send(code, {"message": msg})

    def html(self, title):
        self.send(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head>"
                       "<body><p>%s</p></body></html>" % (title, title), "text/html; charset=utf-8")

    # --- request parsing ---
    def body_text(self):
        return decode(self.raw_body)

    def body_json(self):
        text = self.body_text()
        try:
            return json.loads(text) if text.strip() else {}
        except ValueError:
            return None

    def auth(self):
        """(user, bad): user for valid Basic credentials; bad=True for well-formed but wrong ones."""
        h = self.headers.get("Authorization") or ""
        if not h.lower().startswith("basic "):
            return None, False
        try:
            cred = decode(base64.b64decode(h[6:].strip(), validate=True))
        except ValueError:
            return None, False
        if ":" not in cred:
            return None, False
        name, pw = cred.split(":", 1)
        u = find_user(name)
        if u and u["pass"] == pw and u["status"]:
            return u, False
        return None, True

    def route(self, method):
        n = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(n) if n > 0 else b""
        raw = self.path
        try:
            raw = raw.encode("latin-1").decode("utf-8")
        except UnicodeError:
            pass
        parts = urlsplit(raw)
        path = re.sub(r"/{2,}", "/", parts.path)
        if len(path) > 1:
            path = path.rstrip("/")
        q = {k: x[0] for k, x in parse_qs(parts.query, keep_blank_values=True).items()}
        with LOCK:
            for m, pattern, fn in ROUTES:
                mt = re.fullmatch(pattern, path)
                if mt and method in m:
                    return fn(self, q, *mt.groups())
            self.err(404, "No route found for %s %s" % (method, path))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    # ---------- endpoints ----------
    def token(self, q):
        self.send(200, secrets.token_urlsafe(24), "text/plain; charset=utf-8")

    def register(self, q):
        b = self.body_json()
        if not isinstance(b, dict):
            return self.err(400, "Unprocessable Entity: could not decode the body")
        name, mail, pw = (str(first(b.get(k)) or "").strip() for k in ("name", "mail", "pass"))
        if not (name and mail and pw):
            return self.err(400, "Unprocessable Entity: name, mail and pass are required")
        if find_user(name):
            return self.err(400, "Unprocessable Entity: The username %s is already taken." % name)
        if any(u["mail"].lower() == mail.lower() for u in DB["users"]):
            return self.err(400, "Unprocessable Entity: The email address %s is already taken." % mail)
        try:
            prods = ids(b.get("field_produits"))
        except ValueError as e:
            return self.err(400, str(e))
        months = [int(p["field_nombre_de_mois"]) for p in DB["products"] if int(p["nid"]) in prods]
        uid = max([u["uid"] for u in DB["users"]] + [1]) + 1
        u = {"uid": uid, "uuid": str(uuid.uuid4()), "name": name, "mail": mail, "pass": pw,
             "status": True, "roles": [], "langcode": "fr", "preferred_langcode": "fr", "sid": secrets.token_hex(8),
             "field_nom": str(first(b.get("field_nom")) or ""), "field_prenom": str(first(b.get("field_prenom")) or ""),
             "field_agances": [], "field_rubriques": [], "field_alerts": [], "field_keywords": [],
             "field_produits": prods, "field_duree_abonnement": str(max(months or [0]))}
        DB["users"].append(u)
        self.send(200, user_entity(u))

    def login(self, q):
        b = self.body_json()
        if not isinstance(b, dict) or not b.get("name") or not b.get("pass"):
            return self.err(400, "Missing credentials.name or credentials.pass.")
        u = find_user(b.get("name"))
        if not u or u["pass"] != str(b.get("pass")):
            return self.err(400, "Sorry, unrecognized username or password.")
        if not u["status"]:
            return self.err(403, "The user has not been activated or is blocked.")
        u["sid"] = secrets.token_hex(8)
        self.send(200, {"current_user": {"uid": str(u["uid"]), "name": u["name"], "roles": ["authenticated"] + u["roles"]},
                        "csrf_token": secrets.token_urlsafe(24), "logout_token": secrets.token_urlsafe(24)})

    def own_user(self, uid):
        u, _ = self.auth()
        if not u or str(u["uid"]) != uid:
            self.err(403, "The 'access user profiles' permission is required or you are not this user.")
            return None
        return u

    def get_user(self, q, uid):
        u = self.own_user(uid)
        if u:
            self.send(200, user_entity(u))

    def patch_user(self, q, uid):
        u = self.own_user(uid)
        if not u:
            return
        b = self.body_json()
        if not isinstance(b, dict):
            return self.err(400, "Unprocessable Entity: could not decode the body")
        ch = {}
        try:
            for k in ("name", "mail", "field_nom", "field_prenom", "field_token_fire"):
                if k in b:
                    ch[k] = str(first(b[k]) or "").strip()
            for k in ("langcode", "preferred_langcode"):
                if k in b:
                    ch[k] = str(first(b[k]) or "")
                    if ch[k] not in LABELS:
                        return self.err(400, "Unknown language code %r." % ch[k])
            for k in ("field_agances", "field_rubriques", "field_alerts", "field_produits"):
                if k in b:
                    ch[k] = ids(b[k])
            if "field_keywords" in b:
                ch["field_keywords"] = [str(i.get("value")) for i in items(b["field_keywords"]) if i.get("value") not in (None, "")]
        except ValueError as e:
            return self.err(400, str(e))
        if "pass" in b:
            p = items(b["pass"])[:1] or [{}]
            if p[0].get("existing") != u["pass"]:
                return self.err(400, "Your current password is missing or incorrect; it's required to change the Password.")
            if not p[0].get("value"):
                return self.err(400, "The new password is empty.")
            ch["pass"] = str(p[0]["value"])
        if "name" in ch and (not ch["name"] or (find_user(ch["name"]) not in (None, u))):
            return self.err(400, "The username %s is already taken or empty." % ch["name"])
        if "mail" in ch and (not ch["mail"] or any(o is not u and o["mail"].lower() == ch["mail"].lower() for o in DB["users"])):
            return self.err(400, "The email address %s is already taken or empty." % ch["mail"])
        u.update(ch)
        self.send(200, user_entity(u))

    def terms_agence(self, q):
        c = q.get("langue_categorie", "").lower()
        self.send(200, [{"tid": str(a["tid"]), "uuid": a["uuid"], "name": a["name"], "field_label": a["field_label"],
                         "field_langue_categorie": a["field_langue_categorie"]}
                        for a in DB["agencies"] if a["field_langue_categorie"].lower().startswith(c)])

    def terms_rubriques(self, q):
        c = q.get("langue_categorie_r", "").lower()
        self.send(200, [{"tid": str(r["tid"]), "uuid": r["uuid"], "name": r["name"], "langue_categorie": r["category"]}
                        for r in DB["rubriques"] if r["category"].lower().startswith(c)])

    def api_user(self, q):
        u, _ = self.auth()
        if not u:
            return self.err(403, "Access denied: valid Basic credentials are required.")
        self.send(200, [api_user_row(u)])

    def home(self, q, rubrique=None):
        u, bad = self.auth()
        if bad:
            return self.err(403, "Access denied: wrong credentials.")
        lang = u["langcode"] if u else "fr"
        arts = [a for a in DB["articles"] if a["langcode"] == lang]
        f = q.get("field_agence_target_id", "").strip()
        if f and f.lower() != "null":
            ag = agency(f)
            arts = [a for a in arts if ag and a["agence"] == ag["tid"]]
        elif u and u["field_agances"]:
            arts = [a for a in arts if a["agence"] in u["field_agances"]]
        if rubrique is not None:
            mine = set(u["field_rubriques"]) if u else set()
            arts = [a for a in arts if mine & set(a.get("rubriques", []))]
        t = q.get("title", "").strip().lower()
        if t:
            arts = [a for a in arts if t in a["title"].lower()]
        arts.sort(key=lambda a: -a["nid"])
        page = int(q["page"]) if q.get("page", "").isdigit() else 0
        self.send(200, [article_row(a) for a in arts[page * PAGE:(page + 1) * PAGE]])

    def home_rubrique(self, q):
        self.home(q, rubrique=True)

    def article_by_id(self, q):
        u, bad = self.auth()
        if bad:
            return self.err(403, "Access denied: wrong credentials.")
        nid = q.get("nid", "")
        a = next((a for a in DB["articles"] if str(a["nid"]) == nid.strip()), None)
        if not a:
            return self.err(404, "No article with nid %s." % nid)
        self.send(200, [article_row(a)])

    def total_posts(self, q):
        u, _ = self.auth()
        if not u:
            return self.err(403, "Access denied: valid Basic credentials are required.")
        lang = q.get("lang") or u["langcode"]
        self.send(200, {"total": str(sum(1 for a in DB["articles"] if a["langcode"] == lang)), "sid": u["sid"]})

    def products(self, q):
        self.send(200, DB["products"])

    def create_order(self, q):
        u, _ = self.auth()
        if not u:
            return self.err(403, "Access denied: valid Basic credentials are required.")
        b = self.body_json()
        if not isinstance(b, dict):
            return self.err(400, "Unprocessable Entity: could not decode the body")
        target = str(first(b.get("uid"), "target_id") or "").strip()
        if target != str(u["uid"]):
            return self.err(403, "The order must belong to the authenticated user.")
        oid = max([o["order_id"] for o in DB["orders"]] + [0]) + 1
        o = {"order_id": oid, "uid": u["uid"], "status": "pending",
             "order_total": str(first(b.get("order_total")) or "0").replace(",", "."),
             "primary_email": first(b.get("primary_email")) or u["mail"], "products": [], "payments": [],
             "created": time.time()}
        for k, val in b.items():
            if k.startswith(("delivery_", "billing_")):
                o[k] = first(val)
        DB["orders"].append(o)
        self.send(201, {"order_id": v(oid), "uid": [{"target_id": u["uid"]}], "order_status": [{"target_id": "pending"}],
                        "order_total": v(o["order_total"]), "primary_email": v(o["primary_email"])})

    def add_order_products(self, q):
        b = self.body_json()
        o = isinstance(b, dict) and next((o for o in DB["orders"] if str(o["order_id"]) == str(b.get("oid"))), None)
        if not o:
            return self.err(400, "Unknown order.")
        if o["status"] != "pending":
            return self.err(400, "The order is not pending.")
        for line in b.get("products") or []:
            p = next((p for p in DB["products"] if str(p["nid"]) == str(line.get("nid"))), None)
            if not p:
                return self.err(400, "Unknown product %s." % line.get("nid"))
            o["products"].append({"nid": int(p["nid"]), "qty": int(line.get("qty") or 1), "title": p["title"],
                                  "price": p["price"], "months": p["field_nombre_de_mois"]})
        self.send(200, {"oid": o["order_id"], "status": o["status"], "products": o["products"]})

    def senddata(self, q):
        form = {k: x[0] for k, x in parse_qs(self.body_text(), keep_blank_values=True).items()}
        o = next((o for o in DB["orders"] if str(o["order_id"]) == form.get("oid", "").strip()), None)
        if o:  # the billing stand-in always answers unpaid
            o["payments"].append({"amount": form.get("amount"), "result": "unpaid", "time": time.time()})
        fail = form.get("failUrl") or "/uc_cmi/fail"
        self.send(302, "", "text/plain; charset=utf-8", [("Location", fail)])

    def mobok(self, q):
        self.html("Paiement accepté")

    def fail(self, q):
        self.html("Paiement refusé")

    def create_node(self, q):
        b = self.body_json()
        if not isinstance(b, dict):
            return self.err(400, "Unprocessable Entity: could not decode the body")
        title = str(first(b.get("title")) or "").strip()
        if not title:
            return self.err(400, "Unprocessable Entity: title is required.")
        lang = str(first(b.get("langcode")) or "fr")
        if lang not in LABELS:
            lang = next((c for c, lab in LABELS.items() if lab == lang), "fr")
        ag = agency(first(b.get("field_agence"), "target_id") or first(b.get("field_agence")) or "")
        if not ag:
            cat = CATEGORY[lang].lower()
            ag = next(a for a in DB["agencies"] if a["field_langue_categorie"].lower().startswith(cat))
        try:
            rubs = ids(b.get("field_rubriques"))
        except ValueError as e:
            return self.err(400, str(e))
        nid = max([a["nid"] for a in DB["articles"]] + [int(p["nid"]) for p in DB["products"]] + [0]) + 1
        a = {"nid": nid, "title": title, "body": str(first(b.get("body")) or ""), "langcode": lang,
             "slugline": str(first(b.get("field_slugline")) or ""), "agence": ag["tid"], "rubriques": rubs,
             "created": time.time()}
        DB["articles"].append(a)
        self.send(201, {"nid": v(nid), "uuid": v(uid_of("node", nid)), "type": [{"target_id": "article"}],
                        "langcode": v(lang), "title": v(title), "body": v(a["body"]),
                        "created": v(time.strftime("%Y-%m-%dT%H:%M:%S%z", time.localtime(a["created"]))),
                        "field_agence": [{"target_id": ag["tid"]}], "field_rubriques": [{"target_id": t} for t in rubs],
                        "field_slugline": v(a["slugline"])})


H = Handler
ROUTES = [
    (("GET",), r"/rest/session/token", H.token),
    (("POST",), r"/user/register", H.register),
    (("POST",), r"/user/login", H.login),
    (("GET",), r"/user/(\d+)", H.get_user),
    (("PATCH",), r"/user/(\d+)", H.patch_user),
    (("GET",), r"/terms/agence", H.terms_agence),
    (("GET",), r"/terms/rubriques", H.terms_rubriques),
    (("GET",), r"/api/user", H.api_user),
    (("GET",), r"/api/home", H.home),
    (("GET",), r"/api/home/rubrique", H.home_rubrique),
    (("GET",), r"/api/article_by_id", H.article_by_id),
    (("GET",), r"/api/total-posts", H.total_posts),
    (("GET",), r"/api/product", H.products),
    (("POST",), r"/entity/uc_order", H.create_order),
    (("POST",), r"/api/create-order", H.add_order_products),
    (("POST",), r"/uc_cmi/senddata", H.senddata),
    (("GET", "POST"), r"/uc_cmi/mobok", H.mobok),
    (("GET", "POST"), r"/uc_cmi/fail", H.fail),
    (("POST",), r"/node", H.create_node),
]


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the news site's REST API (not the real site).")
    ap.add_argument("--port", type=int, default=8095)
    ap.add_argument("--data", action="append", default=[])
    args = ap.parse_args()
    files = args.data or [os.path.join(os.path.dirname(os.path.abspath(__file__)), "site-data.json")]
    DB.update(load(files))
    srv = ThreadingHTTPServer(("localhost", args.port), Handler)
    srv.daemon_threads = True
    print("site stand-in listening on http://localhost:%d" % args.port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
