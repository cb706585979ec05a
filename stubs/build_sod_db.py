#!/usr/bin/env python3
"""Builds stroke-order.db, the offline stroke order database (outside data, not part of the app).

Schema read by StrokeOrderDatabase:
  kanji(_id INTEGER PRIMARY KEY, kanji TEXT, unicode_number TEXT)   -- unicode_number: lower-case hex, e.g. 65e5
  stroke(kanji_id INTEGER, stroke_number INTEGER, path TEXT)         -- path: "M x y L x y ...", as sod_server.py serves
  version(version INTEGER)                                          -- one row (SqliteDatabaseBase.getVersion)
The strokes come from the npm package hanzi-writer-data 2.0.1; the kanji are those of kanjidic2 grades 1-8
(characters missing from the stroke data are skipped), or the ones given with --only.

Usage: python3 stubs/build_sod_db.py --data node_modules/hanzi-writer-data --out DIR/stroke-order.db
           [--kanjidic /usr/share/edict/kanjidic2.xml.gz] [--only 日月]
"""
import argparse
import gzip
import os
import sqlite3
import sys
import xml.etree.ElementTree as ET

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from sod_server import load_paths  # noqa: E402  (same path format as the server)


def graded_kanji(kanjidic):
    """Literals of kanjidic2 characters with a grade of 1 to 8, in file order."""
    result = []
    with gzip.open(kanjidic) if kanjidic.endswith(".gz") else open(kanjidic, "rb") as f:
        for _, elem in ET.iterparse(f):
            if elem.tag != "character":
                continue
            grade = elem.findtext("misc/grade")
            if grade and grade.isdigit() and 1 <= int(grade) <= 8:
                result.append(elem.findtext("literal"))
            elem.clear()
    return result


def build(data_dir, out, kanji_list):
    if os.path.exists(out):
        os.remove(out)
    db = sqlite3.connect(out)
    db.execute("CREATE TABLE kanji (_id INTEGER PRIMARY KEY, kanji TEXT, unicode_number TEXT)")
    db.execute("CREATE TABLE stroke (kanji_id INTEGER, stroke_number INTEGER, path TEXT)")
    # one row, read by SqliteDatabaseBase.getVersion()
    db.execute("CREATE TABLE version (version INTEGER)")
    db.execute("INSERT INTO version VALUES (1)")
    added, missing = 0, []
    for ch in kanji_list:
        paths = load_paths(data_dir, ch)
        if paths is None:
            missing.append(ch)
            continue
        cur = db.execute("INSERT INTO kanji (kanji, unicode_number) VALUES (?, ?)", (ch, "%x" % ord(ch)))
        db.executemany("INSERT INTO stroke (kanji_id, stroke_number, path) VALUES (?, ?, ?)",
                       [(cur.lastrowid, i + 1, p) for i, p in enumerate(paths)])
        added += 1
    db.execute("CREATE INDEX kanji_kanji_idx ON kanji (kanji)")
    db.execute("CREATE INDEX kanji_unicode_idx ON kanji (unicode_number)")
    db.execute("CREATE INDEX stroke_kanji_idx ON stroke (kanji_id, stroke_number)")
    db.commit()
    db.execute("VACUUM")
    db.close()
    return added, missing


def main():
    parser = argparse.ArgumentParser(description="Builds stroke-order.db from hanzi-writer-data.")
    parser.add_argument("--data", required=True, help="hanzi-writer-data folder (<char>.json files)")
    parser.add_argument("--out", required=True, help="the database file to write")
    parser.add_argument("--kanjidic", default="/usr/share/edict/kanjidic2.xml.gz")
    parser.add_argument("--only", help="just these characters, e.g. 日月")
    args = parser.parse_args()
    if not os.path.isdir(args.data):
        parser.error("no such folder: " + args.data)
    kanji_list = list(dict.fromkeys(args.only)) if args.only else graded_kanji(args.kanjidic)
    os.makedirs(os.path.dirname(os.path.abspath(args.out)), exist_ok=True)
    added, missing = build(args.data, args.out, kanji_list)
    print("%s: %d kanji, %d without stroke data%s" % (args.out, added, len(missing),
          (" (" + "".join(missing[:40]) + ("..." if len(missing) > 40 else "") + ")") if missing else ""))


if __name__ == "__main__":
    main()
