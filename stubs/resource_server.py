#!/usr/bin/env python3
"""Stand-in for the resource server the app downloads its data files from.

It serves the files of one folder over HTTP on 127.0.0.1 (GET /<file name>, with Content-Length):
the recognition models named in the app's model_files array, kanji.db and stroke-order.db. Point
the app's "pref_resource_server_url" setting at http://127.0.0.1:<port>/.

  python3 resource_server.py --prepare --dir DIR [--sod-data HANZI_WRITER_DATA_DIR]  fills DIR
  python3 resource_server.py --port P --dir DIR                                        serves DIR

--prepare builds kanji.db (build_kanjidb.py, from Debian's kanjidic-xml and gjiten RADKFILE), links
the Debian zinnia models (tegaki-zinnia-japanese, tegaki-zinnia-simplified-chinese) under the names
the app asks for, and builds stroke-order.db with build_sod_db.py when the folder of the npm package
hanzi-writer-data is given. Built files are never committed.
"""
import argparse
import functools
import http.server
import os
import shutil
import subprocess
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import build_kanjidb  # noqa: E402

ZINNIA_DIR = "/usr/share/tegaki/models/zinnia"
# served name -> Debian model file
MODELS = {
    "handwriting-ja-combined-full.model": os.path.join(ZINNIA_DIR, "handwriting-ja.model"),
    "handwriting-zh_CN-full.model": os.path.join(ZINNIA_DIR, "handwriting-zh_CN.model"),
}


def _link(src, dst):
    if os.path.lexists(dst):
        os.remove(dst)
    try:
        os.symlink(src, dst)
    except OSError:
        shutil.copyfile(src, dst)


def prepare(directory, sod_data=None, only=None):
    """Fills directory with the files the app downloads. Returns the names of the files made."""
    os.makedirs(directory, exist_ok=True)
    made = []
    build_kanjidb.build(os.path.join(directory, "kanji.db"), only=only)
    made.append("kanji.db")
    for name, src in MODELS.items():
        if os.path.exists(src):
            _link(src, os.path.join(directory, name))
            made.append(name)
        else:
            print("model %s not found, %s is not served" % (src, name), file=sys.stderr)
    if sod_data:
        out = os.path.join(directory, "stroke-order.db")
        subprocess.check_call([sys.executable, os.path.join(HERE, "build_sod_db.py"),
                               "--data", sod_data, "--out", out])
        made.append("stroke-order.db")
    return made


class Handler(http.server.SimpleHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("resource_server: " + (fmt % args) + "\n")


def serve(port, directory):
    handler = functools.partial(Handler, directory=directory)
    httpd = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("serving %s on http://127.0.0.1:%d/" % (directory, httpd.server_address[1]), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


def main():
    p = argparse.ArgumentParser(description="Stub resource server for the app's downloads.")
    p.add_argument("--dir", required=True, help="folder with the files to serve")
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--prepare", action="store_true", help="build the served files into --dir and exit")
    p.add_argument("--sod-data", help="folder of hanzi-writer-data (one <char>.json per kanji)")
    p.add_argument("--only", help="only these kanji in kanji.db (small test databases)")
    args = p.parse_args()
    if args.prepare:
        made = prepare(args.dir, args.sod_data, set(args.only) if args.only else None)
        print("prepared %s in %s" % (", ".join(made), args.dir))
    else:
        serve(args.port, os.path.abspath(args.dir))


if __name__ == "__main__":
    main()
