#!/usr/bin/env python3
"""Writes the placeholder art (flat-colour boxes of the right sizes) under src/main/resources/u/
and tiny looping MIDI tunes under src/main/resources/m/. Run from anywhere: python3 tools/art.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def colour(i):
    return (60 + i * 97 % 190, 60 + i * 53 % 190, 60 + i * 31 % 190)


def png(path, w, h, boxes):
    """boxes: (x, y, w, h, (r, g, b), filled); the rest stays transparent."""
    px = [[(0, 0, 0, 0)] * w for _ in range(h)]
    for bx, by, bw, bh, c, filled in boxes:
        dark = tuple(v // 2 for v in c) + (255,)
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                edge = x in (bx, bx + bw - 1) or y in (by, by + bh - 1)
                if edge or filled:
                    px[y][x] = dark if edge else c + (255,)
    raw = b"".join(b"\0" + bytes(v for p in row for v in p) for row in px)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    open(os.path.join(ROOT, path), "wb").write(data)


def tables(*tabs):
    out = b""
    for t in tabs:
        out += struct.pack(">h", len(t))
        for row in t:
            out += struct.pack(">h%dh" % len(row), len(row), *row)
    return out


def sheet(path, frames, actions, tint=0):
    """frames: (w, h, anchorX, anchorY[, filled]); packed left to right in rows up to 256 wide."""
    x = y = rowh = 0
    rows, boxes = [], []
    for i, f in enumerate(frames):
        w, h, ax, ay = f[:4]
        if x + w > 256:
            x, y, rowh = 0, y + rowh, 0
        rows.append((x, y, w, h, ax, ay))
        c = colour(i + tint) if type(tint) is int else tint
        boxes.append((x, y, w, h, c, f[4] if len(f) > 4 else True))
        x, rowh = x + w, max(rowh, h)
    png(path, max(r[0] + r[2] for r in rows), y + rowh, boxes)
    open(os.path.join(ROOT, path + ".hy"), "wb").write(tables(rows, actions))


def midi(path, notes):
    ev = b"\0\xff\x51\x03\x07\xa1\x20"  # tempo 500000
    for n in notes:
        ev += b"\0\x90" + bytes([n, 90]) + b"\x60\x80" + bytes([n, 0])
    ev += b"\0\xff\x2f\0"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev
    open(os.path.join(ROOT, path), "wb").write(data)


def main():
    for d in ("u", "m"):
        os.makedirs(os.path.join(ROOT, d), exist_ok=True)
    # /u/ut, GameScene.uiSprites: sizes picked from where GameScene draws each frame
    ut = [(34, 20, 0, 0), (44, 18, 22, 16), (44, 18, 22, 16), (22, 22, 11, 21, False), (22, 22, 11, 21),
          (22, 22, 11, 21), (14, 10, 0, 0), (116, 26, 58, 13), (116, 26, 58, 13, False), (14, 11, 0, 0),
          (14, 11, 0, 0), (14, 11, 0, 0), (16, 16, 0, 0), (16, 16, 0, 0), (38, 10, 0, 0), (20, 16, 0, 0),
          (20, 16, 0, 0), (22, 22, 11, 11, False), (15, 15, 0, 0), (15, 15, 0, 0), (15, 15, 0, 0),
          (15, 15, 0, 0), (10, 10, 0, 0), (10, 10, 0, 0), (20, 16, 0, 0), (14, 14, 0, 0), (14, 14, 0, 0),
          (19, 19, 0, 0)] + [(10, 10, 5, 5)] * 6 + [(14, 14, 0, 0), (14, 14, 0, 0, False), (10, 10, 5, 5),
          (10, 8, 0, 0)] + [(10, 10, 5, 5)] * 20
    sheet("u/ut", ut, [[0]])
    sheet("u/re", [(40, 40, 20, 20)] * 4, [[0, 1, 2, 3]], (150, 110, 60))
    # /u/hud, World.hudSheet: 0 panel, 4/5 hp/mp fill (clipped by GameManager), 6 panel with hint
    hud = [(110, 48, 0, 0), (32, 16, 16, 8), (22, 22, 0, 0), (22, 22, 0, 0), (68, 6, -33, -12),
           (57, 6, -36, -22), (110, 48, 0, 0)] + [(12, 12, 6, 6)] * 17
    sheet("u/hud", hud, [[0]], 7)
    sheet("u/fx", [(s, s, s // 2, s // 2) for s in (12, 18, 24)] * 4, [[0, 1, 2], [3, 4, 5], [6, 7, 8], [9, 10, 11]])
    # unit sheets: action = state * 4 + direction, 2 frames each; one flat colour per sheet
    for name, tint in (("mon", (170, 40, 40)), ("hero", (40, 70, 170)), ("npc", (40, 140, 60))):
        sheet("u/" + name, [(24, 32, 12, 30)] * 32, [[2 * a, 2 * a + 1] for a in range(16)], tint)
    sheet("u/chest", [(24, 20, 12, 19), (24, 20, 12, 19, False)], [[0], [1]], 9)
    png("u/p", 160, 160, [(i % 8 * 20, i // 8 * 20, 20, 20, colour(i), True) for i in range(64)])
    png("u/heroPic", 60, 70, [(0, 0, 60, 70, (200, 170, 120), True)])
    png("u/tt0", 240, 120, [(0, 0, 240, 120, (40, 60, 110), True)])
    png("u/tt1", 240, 120, [(0, 0, 240, 120, (110, 50, 40), True)])
    for i, notes in enumerate(((60, 64, 67, 72), (57, 60, 64, 60), (62, 65, 69, 65, 62))):
        midi("m/%d.mid" % i, notes)


if __name__ == "__main__":
    main()
