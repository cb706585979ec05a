#!/usr/bin/env python3
"""Builds kanji.db, the kanji dictionary the app downloads from the resource server.

Stand-in for the dictionary file of the real resource server: it is made from Debian's KANJIDIC2
(kanjidic-xml, /usr/share/edict/kanjidic2.xml.gz) and a RADKFILE (gjiten, /usr/share/gjiten/radkfile.utf8)
in exactly the schema detail/KanjiDatabase.java reads:

  main(_id, literal, stroke_count, freq, grade, jlpt)
  readings(literal_id, r_type, reading)       meanings(literal_id, meaning)   (English only)
  nanori(literal_id, nanori)                  codepoint(literal_id, cp_type, cp_value)
  radical(literal_id, rad_type, rad_value)    components(_id, component)
  kanji_components(kanji_id, component_id, component_order)   version(version) = 2

Usage: python3 build_kanjidb.py OUT.db [--kanjidic PATH] [--radkfile PATH] [--only "日月明"]
"""
import argparse
import gzip
import os
import sqlite3
import xml.etree.ElementTree as ET

KANJIDIC = "/usr/share/edict/kanjidic2.xml.gz"
RADKFILE = "/usr/share/gjiten/radkfile.utf8"
DB_VERSION = 2

SCHEMA = """
CREATE TABLE main (_id INTEGER PRIMARY KEY, literal TEXT NOT NULL, stroke_count INTEGER,
                   freq INTEGER, grade INTEGER, jlpt INTEGER);
CREATE TABLE readings (literal_id INTEGER NOT NULL, r_type TEXT, reading TEXT);
CREATE TABLE meanings (literal_id INTEGER NOT NULL, meaning TEXT);
CREATE TABLE nanori (literal_id INTEGER NOT NULL, nanori TEXT);
CREATE TABLE codepoint (literal_id INTEGER NOT NULL, cp_type TEXT, cp_value TEXT);
CREATE TABLE radical (literal_id INTEGER NOT NULL, rad_type TEXT, rad_value INTEGER);
CREATE TABLE components (_id INTEGER PRIMARY KEY, component TEXT NOT NULL);
CREATE TABLE kanji_components (kanji_id INTEGER NOT NULL, component_id INTEGER NOT NULL,
                               component_order INTEGER);
CREATE TABLE version (version INTEGER);
CREATE INDEX main_literal ON main (literal);
CREATE INDEX main_grade ON main (grade);
CREATE INDEX readings_literal_id ON readings (literal_id);
CREATE INDEX readings_reading ON readings (reading);
CREATE INDEX meanings_literal_id ON meanings (literal_id);
CREATE INDEX meanings_meaning ON meanings (meaning);
CREATE INDEX nanori_literal_id ON nanori (literal_id);
CREATE INDEX codepoint_literal_id ON codepoint (literal_id);
CREATE INDEX radical_literal_id ON radical (literal_id);
CREATE INDEX kanji_components_kanji_id ON kanji_components (kanji_id);
"""


def read_radkfile(path):
    """Returns (components in file order, kanji -> list of its components in file order)."""
    components = []
    by_kanji = {}
    current = None
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            if line.startswith("$"):
                current = line.split()[1]
                components.append(current)
                continue
            for kanji in line.strip():
                comps = by_kanji.setdefault(kanji, [])
                if current not in comps:
                    comps.append(current)
    return components, by_kanji


def _int(text):
    try:
        return int(text)
    except (TypeError, ValueError):
        return None


def build(out_path, kanjidic=KANJIDIC, radkfile=RADKFILE, only=None):
    if os.path.exists(out_path):
        os.remove(out_path)
    tmp_path = out_path + ".tmp"
    if os.path.exists(tmp_path):
        os.remove(tmp_path)
    db = sqlite3.connect(tmp_path)
    db.executescript(SCHEMA)
    components, by_kanji = read_radkfile(radkfile)
    component_ids = {}
    for i, comp in enumerate(components, 1):
        component_ids[comp] = i
        db.execute("INSERT INTO components (_id, component) VALUES (?, ?)", (i, comp))

    count = 0
    with gzip.open(kanjidic) as f:
        for _, elem in ET.iterparse(f):
            if elem.tag != "character":
                continue
            literal = elem.findtext("literal")
            if only is not None and literal not in only:
                elem.clear()
                continue
            misc = elem.find("misc")
            stroke_count = _int(misc.findtext("stroke_count")) if misc is not None else None
            freq = _int(misc.findtext("freq")) if misc is not None else None
            grade = _int(misc.findtext("grade")) if misc is not None else None
            jlpt = _int(misc.findtext("jlpt")) if misc is not None else None
            cur = db.execute("INSERT INTO main (literal, stroke_count, freq, grade, jlpt) VALUES (?, ?, ?, ?, ?)",
                             (literal, stroke_count, freq, grade, jlpt))
            lid = cur.lastrowid
            for cp in elem.iterfind("codepoint/cp_value"):
                # jis208 as kuten row-cell ("38-92"), the form KanjiCharacter reads; kanjidic2 puts the plane first
                value = cp.text[2:] if cp.get("cp_type") == "jis208" and cp.text.startswith("1-") else cp.text
                db.execute("INSERT INTO codepoint VALUES (?, ?, ?)", (lid, cp.get("cp_type"), value))
            for rad in elem.iterfind("radical/rad_value"):
                db.execute("INSERT INTO radical VALUES (?, ?, ?)", (lid, rad.get("rad_type"), _int(rad.text)))
            for r in elem.iterfind("reading_meaning/rmgroup/reading"):
                db.execute("INSERT INTO readings VALUES (?, ?, ?)", (lid, r.get("r_type"), r.text))
            for m in elem.iterfind("reading_meaning/rmgroup/meaning"):
                if m.get("m_lang") is None:
                    db.execute("INSERT INTO meanings VALUES (?, ?)", (lid, m.text))
            for n in elem.iterfind("reading_meaning/nanori"):
                db.execute("INSERT INTO nanori VALUES (?, ?)", (lid, n.text))
            for order, comp in enumerate(by_kanji.get(literal, [])):
                db.execute("INSERT INTO kanji_components VALUES (?, ?, ?)", (lid, component_ids[comp], order))
            count += 1
            elem.clear()
    db.execute("INSERT INTO version (version) VALUES (?)", (DB_VERSION,))
    db.commit()
    db.close()
    os.replace(tmp_path, out_path)
    return count


def main():
    p = argparse.ArgumentParser(description="Build kanji.db from KANJIDIC2 and a RADKFILE.")
    p.add_argument("out", help="path of the kanji.db to write")
    p.add_argument("--kanjidic", default=KANJIDIC)
    p.add_argument("--radkfile", default=RADKFILE)
    p.add_argument("--only", help="only these characters, e.g. 日月明 (small test databases)")
    args = p.parse_args()
    n = build(args.out, args.kanjidic, args.radkfile, set(args.only) if args.only else None)
    print("wrote %d kanji to %s" % (n, args.out))


if __name__ == "__main__":
    main()
