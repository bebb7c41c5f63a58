#!/usr/bin/env python3
"""Builds the sample databases in src/main/assets from the SQL beside this script: each .sql
becomes an SQLite file, gzip-compressed, under the file names the app opens."""
import gzip, os, sqlite3, tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, "..", "assets")
OUTPUTS = {
    "biblia.sql": ["biblia.db"],
    "arc.sql": ["versions/arc.jpg", "apostolica.db"],
    "dicionario.sql": ["libplayservices.jpg"],
    "hinario.sql": ["imagemhiservices.jpg"],
}

for sql, names in OUTPUTS.items():
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "db")
        con = sqlite3.connect(path)
        with open(os.path.join(HERE, sql), encoding="utf-8") as f:
            con.executescript(f.read())
        con.commit()
        con.close()
        data = open(path, "rb").read()
    for name in names:
        out = os.path.join(ASSETS, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(gzip.compress(data, mtime=0))
        print(out, len(data))
