#!/usr/bin/env python3
"""Builds the app's SQLite databases from the committed text sources.

    python3 build/databases.py <acordes.txt> <catalogo.txt> <assets dir> <song database file>

- <assets dir>/acordes.obb, acordesCavaco.obb, acordesUkulele.obb: the chord dictionaries
  (tables acorde, acorde_variacao), shipped as assets and read by app.dao.ChordDatabase.
  acorde_variacao.acor_cd_acorde holds crypto.Crypto.encrypt(chord id): SHA-256 hex.
- <song database file>: the native song database the setup screen downloads
  (SplashScreenDownloader), with the schema of app.dao.DatabaseHelper2; each chord sheet is
  a zip holding cifra.txt, stored unencrypted.
"""
import hashlib
import io
import os
import sqlite3
import sys
import zipfile

INSTRUMENTS = {
    'violao': ('acordes.obb', ['e1', 'b2', 'g3', 'd4', 'a5', 'e6']),
    'cavaco': ('acordesCavaco.obb', ['d1', 'b2', 'g3', 'd4']),
    'ukulele': ('acordesUkulele.obb', ['a1', 'e2', 'c3', 'g4']),
}
TOCAR, NAO_TOCAR, BAIXO = 0, 1, 2  # music.StringState ordinals
DOWNLOAD = 0  # enums.SongKind.download
VERSION = 3200000

SONG_DDL = [
    "CREATE TABLE genero (gene_cd_genero INTEGER PRIMARY KEY, gene_nm_genero COLLATE NOCASE)",
    "CREATE TABLE artista (arti_cd_artista INTEGER PRIMARY KEY, gene_cd_genero INTEGER, arti_nm_artista COLLATE NOCASE,"
    " arti_vl_letra TEXT NOT NULL, arti_vl_acesso INTEGER DEFAULT ( 0 ))",
    "CREATE TABLE musica (musi_cd_musica INTEGER PRIMARY KEY, arti_cd_artista NUMERIC, musi_nm_musica COLLATE NOCASE,"
    " musi_vl_tipo INTEGER DEFAULT ( 0 ), musi_vl_acesso INTEGER DEFAULT ( 0 ))",
    "CREATE TABLE cifra (cifr_cd_cifra INTEGER PRIMARY KEY AUTOINCREMENT, musi_cd_musica INTEGER NOT NULL,"
    " cifr_bb_cifra BLOB NOT NULL, cifr_tx_afinacao TEXT, cifr_vl_capo INTEGER DEFAULT ( 0 ), cifr_tx_tom TEXT)",
    "CREATE TABLE favorito_artista (faar_cd_favorito INTEGER PRIMARY KEY, arti_cd_artista INTEGER)",
    "CREATE TABLE favorito_musica (famu_cd_favorito INTEGER PRIMARY KEY, arti_cd_artista INTEGER, musi_cd_musica INTEGER)",
    "CREATE TABLE recente (rece_cd_recente INTEGER PRIMARY KEY, arti_cd_artista INTEGER, musi_cd_musica INTEGER)",
    "CREATE TABLE repertorio (repe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, repe_nm_repertorio TEXT NOT NULL UNIQUE)",
    "CREATE TABLE repertorio_musica (remu_cd_codigo INTEGER PRIMARY KEY AUTOINCREMENT, repe_cd_repertorio INTEGER NOT NULL"
    " CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), musi_cd_musica INTEGER NOT NULL,"
    " remu_vl_ordem INTEGER NOT NULL)",
    "CREATE TABLE visualizador (musi_cd_musica INTEGER NOT NULL, visu_vl_rolagem INTEGER DEFAULT ( 16 ),"
    " visu_vl_tamanho_fonte INTEGER, visu_vl_mp3 TEXT, visu_vl_video TEXT, visu_vl_anotacao TEXT)",
    "CREATE INDEX indice_artista ON artista (arti_cd_artista,arti_nm_artista)",
    "CREATE INDEX indice_musica ON musica (musi_cd_musica,musi_nm_musica)",
    "CREATE INDEX indice_cifra ON cifra (musi_cd_musica)",
    "CREATE INDEX indice_genero ON genero (gene_cd_genero)",
    "CREATE INDEX indice_repertorio ON repertorio (repe_cd_repertorio,repe_nm_repertorio)",
    "CREATE INDEX indice_repertorio_musica ON repertorio_musica (repe_cd_repertorio,musi_cd_musica)",
    "CREATE INDEX indice_favorito_artista ON favorito_artista (faar_cd_favorito,arti_cd_artista)",
    "CREATE INDEX indice_favorito_musica ON favorito_musica (famu_cd_favorito,arti_cd_artista,musi_cd_musica)",
    "CREATE INDEX indice_recente ON recente (rece_cd_recente,arti_cd_artista,musi_cd_musica)",
]


def records(path):
    """The source's lines split on '|', skipping comments; a record ending in '.' lines gets the text."""
    lines = open(path, encoding='utf-8').read().split('\n')
    i = 0
    while i < len(lines):
        line = lines[i]
        i += 1
        if not line.strip() or line.startswith('#'):
            continue
        fields = line.split('|')
        if fields[0] == 'cifra':
            text = []
            while lines[i] != '.':
                text.append(lines[i])
                i += 1
            i += 1
            fields.append('\n'.join(text) + '\n')
        yield fields


def new_database(path):
    if os.path.exists(path):
        os.remove(path)
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    return sqlite3.connect(path)


def chord_databases(source, out_dir):
    rows = {name: [] for name in INSTRUMENTS}
    for instrument, name, start, barre, frets in records(source):
        rows[instrument].append((name, int(start), int(barre), frets.split()))
    for instrument, (file_name, strings) in INSTRUMENTS.items():
        db = new_database(os.path.join(out_dir, file_name))
        db.execute("CREATE TABLE acorde (acor_cd_acorde INTEGER PRIMARY KEY, acor_nm_acorde TEXT)")
        db.execute("CREATE TABLE acorde_variacao (acva_cd_variacao INTEGER PRIMARY KEY, acor_cd_acorde TEXT,"
                   " acva_casa_inicial INTEGER, acva_casa_pestana INTEGER, "
                   + ", ".join("acva_casa_%s INTEGER" % s for s in strings) + ", "
                   + ", ".join("acva_tocar_%s INTEGER" % s for s in strings) + ")")
        ids = {}
        for name, start, barre, frets in rows[instrument]:
            if len(frets) != len(strings):
                sys.exit("%s %s: %d casas, %d cordas" % (instrument, name, len(frets), len(strings)))
            if name not in ids:
                ids[name] = len(ids) + 1
                db.execute("INSERT INTO acorde VALUES (?, ?)", (ids[name], name))
            casas = [0 if f == 'x' else int(f.rstrip('*')) for f in frets]
            tocar = [NAO_TOCAR if f == 'x' else BAIXO if f.endswith('*') else TOCAR for f in frets]
            key = hashlib.sha256(str(ids[name]).encode('utf-8')).hexdigest()
            db.execute("INSERT INTO acorde_variacao VALUES (NULL, ?, ?, ?, %s)" % ", ".join("?" * len(strings) * 2),
                       [key, start, barre] + casas + tocar)
        db.commit()
        db.close()


def zipped(text):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, 'w', zipfile.ZIP_DEFLATED) as archive:
        archive.writestr('cifra.txt', text.encode('utf-8'))
    return buffer.getvalue()


def song_database(source, path):
    db = new_database(path)
    for statement in SONG_DDL:
        db.execute(statement)
    for fields in records(source):
        kind = fields[0]
        if kind == 'genero':
            db.execute("INSERT INTO genero VALUES (?, ?)", (int(fields[1]), fields[2]))
        elif kind == 'artista':
            db.execute("INSERT INTO artista VALUES (?, ?, ?, ?, ?)",
                       (int(fields[1]), int(fields[2]), fields[3], fields[3][0].upper(), int(fields[4])))
        elif kind == 'musica':
            db.execute("INSERT INTO musica VALUES (?, ?, ?, ?, ?)",
                       (int(fields[1]), int(fields[2]), fields[3], DOWNLOAD, int(fields[4])))
        elif kind == 'cifra':
            db.execute("INSERT INTO cifra (musi_cd_musica, cifr_bb_cifra, cifr_tx_afinacao, cifr_vl_capo, cifr_tx_tom)"
                       " VALUES (?, ?, ?, ?, ?)", (int(fields[1]), zipped(fields[5]), fields[3], int(fields[4]), fields[2]))
    db.execute("PRAGMA user_version = %d" % VERSION)
    db.commit()
    db.close()


if __name__ == '__main__':
    if len(sys.argv) != 5:
        sys.exit(__doc__)
    chord_databases(sys.argv[1], sys.argv[3])
    song_database(sys.argv[2], sys.argv[4])
