# Stand-in for servers that can't be had here: an Xtream-style IPTV panel, the app's TMDB backend and
# the distributor's service, in one small HTTP server (Python 3 stdlib only). Every answer is computed
# from the request and stubs/catalogue.json; programme times are worked out around the moment of the
# request. Not a real panel: stream files are deterministic filler bytes, not playable media.
#
#   python3 stubs/stand_in.py --port 8790 [--host 127.0.0.1] [--data stubs/catalogue.json] [--throttle-ms 0] [--quiet]
#   (--throttle-ms pauses after every 16 KiB of a file, so a download can be watched, paused and resumed)
#
# Prints "listening on PORT" once ready (with --port 0 the port the system chose).
#
# Panel (host = http://127.0.0.1:PORT):
#   GET /player_api.php?username=U&password=P             account: {"user_info": {...}, "server_info": {...}}
#       wrong user/password -> 200 {"user_info": {"auth": 0}} (what panels send); a Banned/Expired line
#       -> auth 1 with "status": "Banned"/"Expired" (the app refuses on the status).
#   ...&action=get_live_categories|get_vod_categories|get_series_categories      [{category_id, category_name, parent_id}]
#   ...&action=get_live_streams|get_vod_streams|get_series[&category_id=N]        [ {...}, ... ]
#   ...&action=get_vod_info&vod_id=N            {"info": {...}, "movie_data": {...}}   (unknown id -> [])
#   ...&action=get_series_info&series_id=N      {"seasons": [...], "info": {...}, "episodes": {"1": [...], "2": [...]}}
#   ...&action=get_short_epg&stream_id=N[&limit=4]  {"epg_listings": [{title, description (base64), start, end,
#                                                    start_timestamp, stop_timestamp, ...}]}
#       Any action with refused credentials or a line that is not Active -> {"user_info": {"auth": 0}};
#       an unknown action -> [].
#   GET /xmltv.php?username=U&password=P        XMLTV guide, now-2h..now+12h (gzip if Accept-Encoding: gzip);
#       channel ids = epg_channel_id; a live stream with a blank epg_channel_id appears under
#       "nameonly.<stream_id>" with its name as display-name. Bad credentials -> 403. (The app's
#       XtreamCredentials.xmltvUrl has a blank separator in its source, so it asks for "HOSTU&password=P",
#       which no server can answer; the standard address is served here all the same.)
#   Repeated slashes in a path are merged, as nginx does on real panels ("HOST//player_api.php" works).
#   GET /live/U/P/<id>[.<ext>]   /movie/U/P/<id>.<ext>   /series/U/P/<episode id>.<ext>
#       filler bytes (size server.stream_kib KiB, or the item's own "kib"), Range "bytes=N-" / "bytes=N-M"
#       -> 206 + Content-Range; otherwise 200. A live ".m3u8" gets a small HLS playlist of ".ts" segments.
#       Bad credentials or a line that is not Active -> 403; unknown id -> 404. HEAD works too.
#   GET /img/<anything>.png      tiny generated PNG (the icons/covers the panel lists point here)
#
# TMDB backend (TmdbApi's BASE = http://127.0.0.1:PORT/api/tmdb); no key or header needed, any is accepted,
# "language" is accepted and ignored. 20 results a page. Unknown ids/paths -> 404 TMDB-style body.
#   /api/tmdb/search/movie|tv?query=&year=&page=      /api/tmdb/search/person?query=   /search/keyword?query=
#   /api/tmdb/movie/<id>  /tv/<id>                    details with genres and videos (always), plus
#                                                     append_to_response=credits,recommendations,keywords
#   /api/tmdb/movie|tv/<id>/credits|recommendations|videos|keywords
#   /api/tmdb/person/<id>    /person/<id>/credits|combined_credits|movie_credits|tv_credits (cast has media_type)
#   /api/tmdb/discover/movie|tv?genre=|with_genres=&keywords=|with_keywords=&origin=&page=
#       genre/keywords take "a,b" (all) or "a|b" (any); origin (or with_original_language /
#       with_origin_country) matches the original language or the origin country.
#   /api/tmdb/genre/movie|tv/list
#
# Distributor's service (BuildConfig.PANEL_URL = http://127.0.0.1:PORT; the paths are this stand-in's own):
#   GET|POST /distributor/license   -> 403 {"error": "refused"}   (always)
#   GET /distributor/messages       -> {"messages": ["...", ...]}
#   GET /distributor/channel        -> {"title": "...", "seconds": 8, "slides": ["http://HOST/distributor/slides/1.png", ...]}
#   GET /distributor/slides/<n>.png -> PNG in the slide's colour
#   GET /distributor/update         -> {"versionCode": 27, "versionName": "1.0.27", "notes": "...",
#                                       "url": "http://HOST/distributor/update.apk"}
#   GET /distributor/update.apk     -> filler bytes with Content-Length (Range works as for streams)

import argparse
import base64
import gzip
import hashlib
import json
import math
import os
import re
import struct
import sys
import time
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

DAY = 86400
DATA = {}
THROTTLE_S = 0.0
CHUNK = 16 * 1024


# ---------------------------------------------------------------- helpers

def utc(ts, fmt="%Y-%m-%d %H:%M:%S"):
    return datetime.fromtimestamp(ts, timezone.utc).strftime(fmt)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def norm(text):
    return re.sub(r"[\W_]+", " ", (text or "").lower()).strip()


def png(rgb, w=64, h=36):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    rows = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


_blocks = {}


def filler(seed, start, length):
    """Bytes start..start+length of a file named by seed; a prime-length block so offsets can't alias."""
    block = _blocks.get(seed)
    if block is None:
        parts, n = [], 0
        while sum(map(len, parts)) < 65521:
            parts.append(hashlib.sha256(f"{seed}:{n}".encode()).digest())
            n += 1
        block = _blocks.setdefault(seed, b"".join(parts)[:65521])
    out = bytearray()
    while len(out) < length:
        at = (start + len(out)) % len(block)
        out += block[at:at + length - len(out)]
    return bytes(out)


def account(q):
    user, password = q.get("username", ""), q.get("password", "")
    return next((a for a in DATA["accounts"] if a["username"] == user and a["password"] == password), None)


def active(acct):
    return acct is not None and acct["status"] == "Active"


def slots(ch, start, end):
    """The channel's programmes overlapping [start, end): (start, stop, title), slots aligned to slot_min."""
    shows, slot = ch.get("shows") or [], ch.get("slot_min", 60) * 60
    if not shows:
        return []
    k, out = int(start // slot), []
    while k * slot < end:
        out.append((k * slot, (k + 1) * slot, shows[k % len(shows)]))
        k += 1
    return out


def describe(ch, s, e, title):
    return f"{title} on {ch['name']}, {utc(s, '%H:%M')}-{utc(e, '%H:%M')} UTC."


# ---------------------------------------------------------------- panel JSON

def user_info(acct, now):
    return {"username": acct["username"], "password": acct["password"], "message": "",
            "auth": 1, "status": acct["status"],
            "exp_date": str(int(now + acct["expires_in_days"] * DAY)),
            "is_trial": acct["is_trial"], "active_cons": acct["active_cons"],
            "created_at": str(int(now - acct["created_days_ago"] * DAY)),
            "max_connections": acct["max_connections"], "allowed_output_formats": ["m3u8", "ts"]}


def server_info(host, now):
    name, _, port = host.partition(":")
    return {"url": name, "port": port or "80", "https_port": "443", "server_protocol": "http",
            "rtmp_port": "8880", "timezone": DATA["server"]["timezone"],
            "timestamp_now": int(now), "time_now": utc(now), "process": True}


def categories(kind):
    return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in DATA[kind]]


def live_json(ch, num, base):
    return {"num": num, "name": ch["name"], "stream_type": "live", "stream_id": ch["stream_id"],
            "stream_icon": f"{base}/img/live-{ch['stream_id']}.png", "epg_channel_id": ch["epg_channel_id"],
            "is_adult": "0", "category_id": ch["category_id"],
            "category_ids": [int(ch["category_id"])], "custom_sid": "", "tv_archive": 0,
            "direct_source": "", "tv_archive_duration": 0}


def vod_json(m, num, base, now):
    out = {"num": num, "name": m["name"], "stream_type": "movie", "stream_id": m["stream_id"],
           "stream_icon": f"{base}/img/vod-{m['stream_id']}.png", "rating": m["rating"],
           "rating_5based": round(float(m["rating"]) / 2, 1), "is_adult": "0",
           "category_id": m["category_id"], "category_ids": [int(m["category_id"])],
           "container_extension": m["ext"], "custom_sid": "", "direct_source": ""}
    if "added_days_ago" in m:
        out["added"] = str(int(now - m["added_days_ago"] * DAY))
    if "year" in m:
        out["year"] = m["year"]
    if "tmdb" in m:
        out["tmdb"] = str(m["tmdb"])
    return out


def series_json(s, num, base, now):
    out = {"num": num, "name": s["name"], "series_id": s["series_id"], "cover": f"{base}/img/series-{s['series_id']}.png",
           "plot": s["plot"], "cast": s.get("cast", ""), "director": s.get("director", ""), "genre": s["genre"],
           "releaseDate": f"{s['year']}-01-01", "last_modified": str(int(now - s["modified_days_ago"] * DAY)),
           "rating": s["rating"], "rating_5based": round(float(s["rating"]) / 2, 1),
           "backdrop_path": [f"{base}/img/series-{s['series_id']}-backdrop.png"],
           "youtube_trailer": s.get("trailer", ""), "episode_run_time": str(s["run_min"]),
           "category_id": s["category_id"], "category_ids": [int(s["category_id"])]}
    if "tmdb" in s:
        out["tmdb"] = str(s["tmdb"])
    return out


def episode_id(s, season, number):
    return f"{s['series_id']}{season:02d}{number:02d}"


def episodes_of(s):
    for season, titles in enumerate(s["seasons"], 1):
        for number, title in enumerate(titles, 1):
            yield season, number, title


def vod_info(m, base, now):
    year = m.get("year") or (re.search(r"(19|20)\d{2}", m["name"]) or [""])[0]
    minutes = m["duration_min"]
    info = {"tmdb_id": str(m.get("tmdb", "")), "name": m["name"], "o_name": m["name"],
            "cover_big": f"{base}/img/vod-{m['stream_id']}.png", "movie_image": f"{base}/img/vod-{m['stream_id']}.png",
            "releasedate": f"{year}-01-01" if year else "", "youtube_trailer": m.get("trailer", ""),
            "director": m.get("director", ""), "actors": m.get("cast", ""), "cast": m.get("cast", ""),
            "description": m["plot"], "plot": m["plot"], "age": "", "country": "", "genre": m["genre"],
            "backdrop_path": [f"{base}/img/vod-{m['stream_id']}-backdrop.png"],
            "duration_secs": minutes * 60, "duration": f"{minutes // 60:02d}:{minutes % 60:02d}:00",
            "rating": m["rating"]}
    return {"info": info, "movie_data": {k: v for k, v in vod_json(m, 0, base, now).items()
                                         if k in ("stream_id", "name", "added", "category_id",
                                                  "container_extension", "custom_sid", "direct_source")}}


def series_info(s, base, now):
    sid, eps = s["series_id"], {}
    for season, number, title in episodes_of(s):
        eid = episode_id(s, season, number)
        eps.setdefault(str(season), []).append({
            "id": eid, "episode_num": number, "season": season, "container_extension": s["ext"],
            "title": f"{s['name']} - S{season:02d}E{number:02d} - {title}", "custom_sid": "", "direct_source": "",
            "added": str(int(now - s["modified_days_ago"] * DAY)),
            "info": {"movie_image": f"{base}/img/episode-{eid}.png", "plot": f"{title}: episode {number} of season {season}.",
                     "duration_secs": s["run_min"] * 60, "duration": f"00:{s['run_min']:02d}:00",
                     "releasedate": f"{int(s['year']) + season - 1}-01-{number:02d}", "rating": s["rating"],
                     "season": str(season), "tmdb_id": ""}})
    seasons = [{"air_date": f"{int(s['year']) + n - 1}-01-01", "episode_count": len(t), "id": sid * 10 + n,
                "name": f"Season {n}", "overview": "", "season_number": n,
                "cover": f"{base}/img/series-{sid}-s{n}.png", "cover_big": f"{base}/img/series-{sid}-s{n}.png"}
               for n, t in enumerate(s["seasons"], 1)]
    info = series_json(s, 0, base, now)
    for k in ("num", "series_id", "category_ids"):
        info.pop(k)
    info["name"] = s["name"]
    return {"seasons": seasons, "info": info, "episodes": eps}


def short_epg(q, now):
    ch = next((c for c in DATA["live"] if str(c["stream_id"]) == q.get("stream_id")), None)
    if ch is None or not ch["epg_channel_id"]:
        return {"epg_listings": []}
    limit = int(q.get("limit") or 4)
    listings = []
    for i, (s, e, title) in enumerate(slots(ch, now, now + (limit + 1) * ch["slot_min"] * 60)[:limit]):
        listings.append({"id": str(int(s) // 60 + ch["stream_id"]), "epg_id": str(ch["stream_id"]), "title": b64(title),
                         "lang": "en", "start": utc(s), "end": utc(e), "description": b64(describe(ch, s, e, title)),
                         "channel_id": ch["epg_channel_id"], "start_timestamp": str(int(s)),
                         "stop_timestamp": str(int(e)), "now_playing": 1 if s <= now < e else 0, "has_archive": 0})
    return {"epg_listings": listings}


def player_api(q, base, host, now):
    acct, action = account(q), q.get("action", "")
    if not action:
        return {"user_info": user_info(acct, now), "server_info": server_info(host, now)} if acct else {"user_info": {"auth": 0}}
    if not active(acct):
        return {"user_info": {"auth": 0}}
    cat = q.get("category_id") or None
    pick = lambda items: [(n, x) for n, x in enumerate(items, 1) if cat is None or x["category_id"] == cat]
    if action == "get_live_categories":
        return categories("live_categories")
    if action == "get_vod_categories":
        return categories("vod_categories")
    if action == "get_series_categories":
        return categories("series_categories")
    if action == "get_live_streams":
        return [live_json(c, n, base) for n, c in pick(DATA["live"])]
    if action == "get_vod_streams":
        return [vod_json(m, n, base, now) for n, m in pick(DATA["vod"])]
    if action == "get_series":
        return [series_json(s, n, base, now) for n, s in pick(DATA["series"])]
    if action == "get_vod_info":
        m = next((m for m in DATA["vod"] if str(m["stream_id"]) == q.get("vod_id")), None)
        return vod_info(m, base, now) if m else []
    if action == "get_series_info":
        s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id")), None)
        return series_info(s, base, now) if s else []
    if action == "get_short_epg":
        return short_epg(q, now)
    return []


def xmltv(now):
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stand-in">']
    chans = [(c["epg_channel_id"] or f"nameonly.{c['stream_id']}", c) for c in DATA["live"] if c.get("shows")]
    for gid, c in chans:
        lines.append(f'  <channel id={quoteattr(gid)}><display-name>{escape(c["name"])}</display-name></channel>')
    for gid, c in chans:
        for s, e, title in slots(c, now - 2 * 3600, now + 12 * 3600):
            lines.append(f'  <programme start="{utc(s, "%Y%m%d%H%M%S")} +0000" stop="{utc(e, "%Y%m%d%H%M%S")} +0000" '
                         f'channel={quoteattr(gid)}><title lang="en">{escape(title)}</title>'
                         f'<desc lang="en">{escape(describe(c, s, e, title))}</desc></programme>')
    lines.append("</tv>")
    return "\n".join(lines).encode("utf-8")


def stream_file(kind, parts):
    """(seed, size, content type, ext) for /live|movie|series/U/P/<id>[.<ext>], or an HTTP status."""
    if len(parts) != 3:
        return 404
    user, password, name = (unquote(p) for p in parts)
    if not active(account({"username": user, "password": password})):
        return 403
    ident, _, ext = name.partition(".")
    kib = DATA["server"]["stream_kib"]
    if kind == "live":
        item = next((c for c in DATA["live"] if str(c["stream_id"]) == ident), None)
        ext = ext or "ts"
    elif kind == "movie":
        item = next((m for m in DATA["vod"] if str(m["stream_id"]) == ident), None)
    else:
        item = next((s for s in DATA["series"] for n, e, _ in episodes_of(s) if episode_id(s, n, e) == ident), None)
    if item is None:
        return 404
    types = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "m3u8": "application/vnd.apple.mpegurl"}
    return f"{kind}/{ident}", item.get("kib", kib) * 1024, types.get(ext.lower(), "application/octet-stream"), ext.lower()


# ---------------------------------------------------------------- TMDB JSON

def tmdb_person(pid):
    return next((p for p in DATA["tmdb"]["people"] if p["id"] == pid), None)


def tmdb_title(kind, tid):
    return next((t for t in DATA["tmdb"]["movies" if kind == "movie" else "tv"] if t["id"] == tid), None)


def title_brief(kind, t):
    movie = kind == "movie"
    out = {"id": t["id"], ("title" if movie else "name"): t["title" if movie else "name"],
           ("original_title" if movie else "original_name"): t.get("original_title" if movie else "original_name",
                                                                   t["title" if movie else "name"]),
           "original_language": t["lang"], ("release_date" if movie else "first_air_date"): t["date"],
           "genre_ids": t["genres"], "overview": "", "poster_path": f"/standin-{kind}-{t['id']}.jpg",
           "backdrop_path": f"/standin-{kind}-{t['id']}-b.jpg", "vote_average": t["vote"], "vote_count": 100 + t["id"] % 97,
           "popularity": round(t["vote"] * 3.1, 2), "adult": False}
    if movie:
        out["video"] = False
    else:
        out["origin_country"] = [t["country"]]
    return out


def person_brief(p):
    return {"id": p["id"], "name": p["name"], "original_name": p.get("original_name", p["name"]),
            "known_for_department": p["dept"], "profile_path": f"/standin-person-{p['id']}.jpg",
            "gender": 0, "adult": False, "popularity": 10.0}


def paged(results, q):
    page = max(1, int(q.get("page") or 1))
    return {"page": page, "results": results[(page - 1) * 20:page * 20],
            "total_pages": max(1, math.ceil(len(results) / 20)), "total_results": len(results)}


def credits_of_title(kind, t):
    cast = []
    for order, (pid, character) in enumerate(t["cast"]):
        p = tmdb_person(pid)
        cast.append(dict(person_brief(p), character=character, order=order,
                         credit_id=f"c{kind[0]}{t['id']}{pid}", **({"cast_id": order + 1} if kind == "movie" else {})))
    crew = []
    if t.get("director"):
        crew.append(dict(person_brief(tmdb_person(t["director"])), department="Directing", job="Director",
                         credit_id=f"d{t['id']}{t['director']}"))
    return {"id": t["id"], "cast": cast, "crew": crew}


def person_credits(pid, kinds):
    cast = []
    for kind in kinds:
        for t in DATA["tmdb"]["movies" if kind == "movie" else "tv"]:
            for order, (who, character) in enumerate(t["cast"]):
                if who == pid:
                    extra = {"episode_count": 4} if kind == "tv" else {}
                    cast.append(dict(title_brief(kind, t), media_type=kind, character=character, order=order,
                                     credit_id=f"c{kind[0]}{t['id']}{pid}", **extra))
    return {"id": pid, "cast": cast, "crew": []}


def recommendations(kind, t):
    pool = DATA["tmdb"]["movies" if kind == "movie" else "tv"]
    return [title_brief(kind, o) for o in pool if o["id"] != t["id"] and set(o["genres"]) & set(t["genres"])]


def title_details(kind, t, q):
    out = title_brief(kind, t)
    names = DATA["tmdb"]["genres"][kind]
    out.pop("genre_ids")
    out.update({"genres": [{"id": g, "name": names.get(str(g), "Other")} for g in t["genres"]],
                "tagline": "", "status": "Released", "videos": videos(t)})
    if kind == "movie":
        out["runtime"] = t["runtime"]
    else:
        out.update({"episode_run_time": [t["runtime"]], "number_of_seasons": t["seasons"],
                    "number_of_episodes": t["seasons"] * 3, "in_production": False})
    for extra in filter(None, (q.get("append_to_response") or "").split(",")):
        if extra == "credits":
            out["credits"] = credits_of_title(kind, t)
        elif extra == "recommendations":
            out["recommendations"] = paged(recommendations(kind, t), {})
        elif extra == "keywords":
            out["keywords"] = keywords_of(kind, t)
    return out


def videos(t):
    return {"results": [{"iso_639_1": "en", "iso_3166_1": "US", "name": f"{kind} {i + 1}", "key": key, "site": "YouTube",
                         "size": 1080, "type": kind, "official": official, "id": f"v{t['id']}{i}",
                         "published_at": f"{t['date']}T12:00:00.000Z"}
                        for i, (key, kind, official) in enumerate(t["videos"])]}


def keywords_of(kind, t):
    found = [k for k in DATA["tmdb"]["keywords"] if k["id"] in t.get("keywords", [])]
    return {"id": t["id"], ("keywords" if kind == "movie" else "results"): found}


def id_filter(raw, have):
    """TMDB list syntax: "a,b" needs all, "a|b" needs any."""
    if not raw:
        return True
    if "|" in raw:
        return any(int(x) in have for x in raw.split("|") if x.strip().isdigit())
    return all(int(x) in have for x in raw.split(",") if x.strip().isdigit())


def tmdb(parts, q):
    """(status, body) for /api/tmdb/<parts...>."""
    missing = (404, {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."})
    if len(parts) == 2 and parts[0] == "search":
        needle = norm(q.get("query"))
        if parts[1] in ("movie", "tv"):
            kind = parts[1]
            year = q.get("year") or q.get("primary_release_year") or q.get("first_air_date_year")
            hits = [title_brief(kind, t) for t in DATA["tmdb"]["movies" if kind == "movie" else "tv"]
                    if needle and (needle in norm(t.get("title", t.get("name"))) or
                                   needle in norm(t.get("original_title", t.get("original_name"))))
                    and (not year or t["date"][:4] == year)]
            return 200, paged(hits, q)
        if parts[1] == "person":
            hits = [dict(person_brief(p), known_for=[dict(title_brief("movie", t), media_type="movie")
                                                     for t in DATA["tmdb"]["movies"]
                                                     if any(c[0] == p["id"] for c in t["cast"])][:3])
                    for p in DATA["tmdb"]["people"]
                    if needle and (needle in norm(p["name"]) or needle in norm(p.get("original_name")))]
            return 200, paged(hits, q)
        if parts[1] == "keyword":
            return 200, paged([k for k in DATA["tmdb"]["keywords"] if needle and needle in norm(k["name"])], q)
    if len(parts) == 2 and parts[0] == "discover" and parts[1] in ("movie", "tv"):
        kind = parts[1]
        genres = q.get("genre") or q.get("with_genres")
        words = q.get("keywords") or q.get("with_keywords")
        origin = (q.get("origin") or q.get("with_original_language") or q.get("with_origin_country") or "").lower()
        hits = [title_brief(kind, t) for t in DATA["tmdb"]["movies" if kind == "movie" else "tv"]
                if id_filter(genres, t["genres"]) and id_filter(words, t.get("keywords", []))
                and (not origin or origin in (t["lang"].lower(), t["country"].lower()))]
        return 200, paged(hits, q)
    if len(parts) == 3 and parts[0] == "genre" and parts[2] == "list" and parts[1] in ("movie", "tv"):
        return 200, {"genres": [{"id": int(k), "name": v} for k, v in DATA["tmdb"]["genres"][parts[1]].items()]}
    if len(parts) in (2, 3) and parts[0] in ("movie", "tv") and parts[1].isdigit():
        kind, t = parts[0], tmdb_title(parts[0], int(parts[1]))
        if t is None:
            return missing
        sub = parts[2] if len(parts) == 3 else ""
        body = {"": lambda: title_details(kind, t, q), "credits": lambda: credits_of_title(kind, t),
                "recommendations": lambda: paged(recommendations(kind, t), q),
                "videos": lambda: dict(videos(t), id=t["id"]), "keywords": lambda: keywords_of(kind, t)}.get(sub)
        return (200, body()) if body else missing
    if len(parts) in (2, 3) and parts[0] == "person" and parts[1].isdigit():
        p = tmdb_person(int(parts[1]))
        if p is None:
            return missing
        sub = parts[2] if len(parts) == 3 else ""
        if sub == "":
            return 200, dict(person_brief(p), biography=p["bio"], birthday=p["birthday"], deathday=None,
                             place_of_birth=p["place"], also_known_as=[p["original_name"]] if "original_name" in p else [])
        kinds = {"credits": ("movie", "tv"), "combined_credits": ("movie", "tv"),
                 "movie_credits": ("movie",), "tv_credits": ("tv",)}.get(sub)
        return (200, person_credits(p["id"], kinds)) if kinds else missing
    return missing


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"

    def base(self):
        return "http://" + self.host()

    def host(self):
        return self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}"

    def send(self, status, body, ctype, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def send_file(self, seed, size, ctype):
        start, end, status, extra = 0, size - 1, 200, {"Accept-Ranges": "bytes"}
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", (self.headers.get("Range") or "").strip())
        if m and (m[1] or m[2]):
            start = int(m[1]) if m[1] else max(0, size - int(m[2]))
            end = min(int(m[2]), size - 1) if m[1] and m[2] else size - 1
            if start >= size or start > end:
                return self.send(416, b"", "text/plain", {"Content-Range": f"bytes */{size}"})
            status, extra["Content-Range"] = 206, f"bytes {start}-{end}/{size}"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start + 1))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command == "HEAD":
            return
        at = start
        while at <= end:
            n = min(CHUNK, end - at + 1)
            self.wfile.write(filler(seed, at, n))
            at += n
            if THROTTLE_S:
                self.wfile.flush()
                time.sleep(THROTTLE_S)

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path == "/distributor/license":
            return self.send_json(403, {"error": "refused"})
        self.send_json(405, {"error": "method not allowed"})

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as failure:  # a malformed parameter, say: answer instead of dropping the line
            self.send_json(500, {"error": f"{type(failure).__name__}: {failure}"})

    def route(self):
        # Repeated slashes are merged, as nginx does on real panels: the app can send "host//player_api.php".
        head, sep, query = self.path.partition("?")
        url = urlsplit(re.sub("/+", "/", head) + sep + query)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [p for p in url.path.split("/") if p]
        now, base = time.time(), self.base()
        if url.path == "/player_api.php":
            return self.send_json(200, player_api(q, base, self.host(), now))
        if url.path == "/xmltv.php":
            if not active(account(q)):
                return self.send(403, b"", "text/plain")
            body, extra = xmltv(now), {}
            if "gzip" in (self.headers.get("Accept-Encoding") or ""):
                body, extra = gzip.compress(body), {"Content-Encoding": "gzip"}
            return self.send(200, body, "application/xml; charset=utf-8", extra)
        if parts and parts[0] in ("live", "movie", "series"):
            found = stream_file(parts[0], parts[1:])
            if isinstance(found, int):
                return self.send(found, b"", "text/plain")
            seed, size, ctype, ext = found
            if ext == "m3u8":
                seq = int(now // 10)
                segs = "".join(f"#EXTINF:10.0,\n/live/{parts[1]}/{parts[2]}/{seed.split('/')[1]}.ts?seg={n}\n"
                               for n in range(seq, seq + 3))
                text = f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:{seq}\n{segs}"
                return self.send(200, text.encode(), ctype)
            return self.send_file(seed, size, ctype)
        if len(parts) == 2 and parts[0] == "img" and parts[1].endswith(".png"):
            return self.send(200, png(hashlib.md5(parts[1].encode()).digest()[:3]), "image/png")
        if parts[:2] == ["api", "tmdb"]:
            return self.send_json(*tmdb(parts[2:], q))
        if parts and parts[0] == "distributor":
            return self.distributor(parts[1:], base)
        self.send_json(404, {"error": "not found"})

    def distributor(self, parts, base):
        d = DATA["distributor"]
        path = "/".join(parts)
        if path == "license":
            return self.send_json(403, {"error": "refused"})
        if path == "messages":
            return self.send_json(200, {"messages": d["messages"]})
        if path == "channel":
            c = d["channel"]
            return self.send_json(200, {"title": c["title"], "seconds": c["seconds"],
                                        "slides": [f"{base}/distributor/slides/{n}.png" for n in range(1, len(c["slides"]) + 1)]})
        m = re.fullmatch(r"slides/(\d+)\.png", path)
        if m and 1 <= int(m[1]) <= len(d["channel"]["slides"]):
            colour = d["channel"]["slides"][int(m[1]) - 1].lstrip("#")
            return self.send(200, png(bytes.fromhex(colour), 160, 90), "image/png")
        u = d["update"]
        if path == "update":
            return self.send_json(200, {"versionCode": u["versionCode"], "versionName": u["versionName"],
                                        "notes": u["notes"], "url": f"{base}/distributor/update.apk"})
        if path == "update.apk":
            return self.send_file(f"apk/{u['versionCode']}", u["apk_kib"] * 1024, "application/vnd.android.package-archive")
        self.send_json(404, {"error": "not found"})


def main():
    global DATA, THROTTLE_S
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in Xtream panel, TMDB backend and distributor service.")
    ap.add_argument("--port", type=int, default=8790)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--data", default=os.path.join(here, "catalogue.json"))
    ap.add_argument("--throttle-ms", type=int, default=0, help="pause after each 16 KiB of a file (to watch a download run)")
    ap.add_argument("--quiet", action="store_true", help="don't log requests")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    THROTTLE_S = args.throttle_ms / 1000.0
    if args.quiet:
        Handler.log_message = lambda *a: None
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
