#!/usr/bin/env python3
"""Write the game's placeholder art, sound and data files under src/main/resources.

Run from anywhere: python3 tools/make-resources.py
Standard library only. Every file is a blank or minimal stand-in that lets the game boot,
show the title and menus, and start a new game on its first map. The layouts follow the
readers in src/main/java. All binary data is
little-endian, as the game's readShort/readInt read it.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

BACKDROP = (32, 40, 64)  # opaque colour for full-screen backgrounds
FLOOR = (72, 96, 72)     # opaque colour for the map tile sheets


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def png(path, w, h, rgb=None):
    """One-colour 8-bit indexed PNG: fully transparent, or opaque rgb when given."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
    data += chunk(b"PLTE", bytes(rgb or (0, 0, 0)))
    if rgb is None:
        data += chunk(b"tRNS", b"\x00")
    data += chunk(b"IDAT", zlib.compress(b"\x00" * ((w + 1) * h), 9))
    write(path, data + chunk(b"IEND", b""))


def images():
    """Every image path the code loads; sizes cover the largest region the code cuts from it."""
    # /image/<name>.png loaded by name (pieces 3, 4, 8, 9; TitleScreen)
    png("/image/titlename.png", 185, 40)
    for name in ("logo", "logo1", "grade"):
        png("/image/%s.png" % name, 120, 60)
    png("/image/key.png", 195, 13)  # 13x13 key icons up to x=195
    # /image/logo/ (TitleScreen)
    png("/image/logo/bg.png", 240, 320, BACKDROP)
    for name in ("s0", "s1"):
        png("/image/logo/%s.png" % name, 120, 40)
    for i in range(8):
        png("/image/logo/%d.png" % i, 24, 24)
    png("/image/logo/exit.png", 200, 120)
    for i in range(4):
        png("/image/logo/0%d.png" % i, 40, 20)
    # /title/0..7: title screen layers; 1 is the bottom layer, 6 and 7 scroll with a 263 px period
    for i in range(8):
        w, h = {5: (100, 20), 6: (263, 100), 7: (263, 35)}.get(i, (240, 320))
        png("/title/%d.png" % i, w, h, BACKDROP if i == 1 else None)
    # GI (index 4 is never loaded)
    gi = {0: (10, 44), 1: (10, 44), 2: (80, 20), 3: (165, 180), 5: (216, 13), 6: (48, 18),
          7: (70, 7), 8: (10, 10), 9: (106, 7), 10: (240, 44), 11: (84, 60), 13: (210, 16),
          14: (81, 17), 15: (17, 11)}
    for i in range(18):
        if i != 4:
            png("/image/GI/%d.png" % i, *gi.get(i, (32, 32)))
    # PopMenu (index 1 is never loaded)
    pop = {0: (165, 180), 2: (82, 75), 3: (131, 40), 4: (139, 29), 5: (144, 13), 6: (7, 11),
           8: (50, 12)}
    for i in range(10):
        if i != 1:
            png("/image/PopMenu/%d.png" % i, *pop.get(i, (32, 32)))
    menu = {1: (157, 172), 2: (157, 38), 3: (123, 87), 4: (104, 325), 5: (104, 325), 7: (104, 119)}
    png("/image/Menu/0.png", 280, 320, BACKDROP)  # full screen, drawn from x=40
    for i in range(1, 8):
        png("/image/Menu/%d.png" % i, *menu.get(i, (104, 119)))
    level = {0: (240, 92), 1: (90, 18), 2: (151, 28)}
    for i in range(8):
        png("/image/level/%d.png" % i, *level.get(i, (174, 72)))
    common = {0: (156, 13), 1: (42, 41), 4: (164, 13), 5: (80, 10), 8: (58, 20), 11: (29, 190),
              12: (83, 7), 13: (69, 20), 14: (96, 34), 18: (102, 18), 20: (546, 20),
              21: (22, 10), 22: (14, 32), 23: (167, 20), 25: (97, 42)}
    for i in range(26):
        png("/image/commonGI/%d.png" % i, *common.get(i, (32, 32)))
    for i in range(14):  # TBack 2t = top half, 2t+1 = bottom half (drawn at y=160)
        png("/image/TBack/%d.png" % i, 240, 160, BACKDROP)
    tcgi = {0: (148, 41), 1: (40, 80), 2: (120, 77), 3: (90, 30), 4: (78, 28), 11: (102, 17)}
    for t, count in enumerate((2, 8, 14, 5, 2, 2, 2)):  # costTable
        for i in range(count):
            png("/image/TcGI%d/%d.png" % (t, i), *tcgi.get(i, (32, 32)))
    tcgi3 = {1: (235, 42), 4: (72, 41), 5: (172, 39)}
    for k in range(3):  # farm sub-type k = 0..2
        for i in range(11):
            png("/image/TcGI3%d/%d.png" % (k, i), *tcgi3.get(i, (32, 32)))
    for i in range(12):  # 4 frames side by side
        png("/image/dress/%d.png" % i, 128, 32)
    for i in range(37):
        png("/image/CustomerS/%d.png" % i, *((75, 26) if i == 32 else (32, 32)))
    for i in range(48):  # 0..23 heads of 3 frames, 24..47 bodies
        png("/image/CustomerL/%d.png" % i, *((96, 32) if i < 24 else (32, 40)))
    for kind, sw in enumerate((26, 24, 24, 19, 20)):  # world pets: 12 frames of spriteWidths[kind]
        png("/image/Pet/%d.png" % kind, 12 * sw, 32)
    for i in range(5, 16):  # minigame pets: odd = work, even = rest, 15 = effect
        png("/image/Pet/%d.png" % i, *((140, 35) if i == 15 else (168, 29) if i % 2 else (70, 35)))
    for i in range(12):  # 0..3 world sheets (12 frames, h>=45), 4..7 standing, 8..11 faces (5 frames)
        png("/image/Hero/%d.png" % i, *((264, 45) if i < 4 else (120, 180) if i < 8 else (385, 69)))
    for i in list(range(1, 9)) + list(range(10, 18)):  # 1..8 portraits, 10..17 faces
        png("/image/illust/%d.png" % i, *((120, 180) if i < 9 else (385, 69)))
    soft = {7: (8, 8), 8: (8, 8), 9: (84, 21)}
    for i in range(15):
        png("/image/softmenu/%d.png" % i, *soft.get(i, (180, 240)))
    png("/image/softmenu/3_1.png", 160, 160)
    for i in range(20):  # 15 icons of 17x17 per sheet
        png("/image/item/%d.png" % i, 255, 17)
    for i in range(9):  # tile sheets: 16 px tiles, 8 per row, room for 256 tile ids
        png("/image/Map/title/%d.png" % i, 128, 512, FLOOR)
    for i in range(356):
        png("/image/Map/object/map/%d.png" % i, 32, 32)
    for i in range(1, 117):  # typeId-1000; < 100 are 16-frame sheets, 100.. one static image
        png("/image/Npc/%d.png" % i, *((384, 45) if i < 100 else (24, 45)))


def midi():
    """Silent Standard MIDI File, format 0, one track: tempo, a note-off, end of track after
    384 ticks (2 s), so a looping player does not restart on every tick."""
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"   # tempo 500000 us per quarter note
             b"\x00\x80\x3c\x00"                # note-off, middle C (no sound)
             b"\x83\x00\xff\x2f\x00")           # delta 384, end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def wav():
    """400 samples of silence, PCM 8 kHz, 8-bit unsigned, mono."""
    pcm = b"\x80" * 400
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(pcm)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(pcm)) + pcm)


def sounds():
    write("/G+.mid", midi())  # TitleScreen reads "G+.mid" relative, i.e. at the root
    # SoundPlayer.soundNames with soundTypes: 0 = /sound/<name>.mid, 1 = /sound/<name>.wav
    names = ["title", "intro", "seoul", "tokyo", "newyork", "milano", "paris",
             "coolm", "coolw", "bad", "tcstart", "tcover"] + [str(i) for i in range(1, 21)] + [
             "feeble", "happy", "sad", "nervous", "energy"]
    types = [1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0] + [1] * 14 + [0] * 5
    for name, kind in zip(names, types):
        write("/sound/%s.%s" % (name, "wav" if kind else "mid"), wav() if kind else midi())


def item_dat():
    # 312 records of 28 bytes (readSpriteHeader): 12 shorts at 0..22, int32 at 24.
    # +24 is the unit price (a divisor when buying), set to 100; +22 is the minimum rank, 0.
    # The record has no name field: names come from ItemNames in the code. Other shorts are 0.
    write("/item.dat", b"".join(struct.pack("<12hi", *([0] * 12), 100) for n in range(312)))


def quest_dat():
    # 341 records of 40 bytes (readCounters): 14 shorts then 3 int32. Read in the GameCanvas
    # constructor, so it must be complete. All zero: giver/finisher 0 match no NPC, so inert.
    write("/quest.dat", bytes(341 * 40))


def event_lst():
    # 28-byte records (readStatBlock, 14 shorts). Only +0 (map id) and +2 (area id) are fixed by
    # loadMap; the order of the other 12 shorts is not. One record for map -1, which no map has,
    # so no story event ever fires and script.lst/event.cfg are not read.
    write("/event.lst", struct.pack("<14h", -1, -1, *([0] * 12)))


def script_lst():
    # 28-byte records (readAnimData): opcode, actor, two shorts (+4/+6), args[0..9] at +8.
    # One record: opcode 0 = dialog script.res[args[1] = 0] spoken by the hero. Unused while
    # event.lst matches nothing.
    write("/script.lst", bytes(28))


def event_cfg():
    # 28-byte records, same shape as script.lst; type 0 is none of the handled types 1..3,
    # so this single record does nothing.
    write("/event.cfg", bytes(28))


def script_res(count=300):
    # Index of `count` entries of 6 bytes (int32 absolute offset, int16 byte length), then the
    # UTF-8 texts "Line <id>". NPC talk asks for ids up to 269. Entry 0 is read from offset+1
    # and, after trim, loses its first two and its last character, so it gets "-" + "--" + "-".
    texts = [b"---Line 0-"] + [b"Line %d" % i for i in range(1, count)]
    index, body, pos = b"", b"", 6 * count
    for i, t in enumerate(texts):
        index += struct.pack("<ih", pos + len(body), len(t) - 1 if i == 0 else len(t))
        body += t
    write("/script.res", index + body)


def param_dat():
    # 7 stages x 25 days x 24 bytes (readTileInfo, 12 shorts), the same record for every day:
    # patience min/max, spawn delay min/max, order size min/max, two stage values (farm: feed
    # interval min/max), shift length in ticks, experience x3, and two stage values (garment and
    # jewelry: ticks a finished piece waits, then making time; boutique: fitting-room time; farm:
    # water per collect, then the water tank). None is 0 (several are divisors, some after
    # halving). The first customer comes 20 ticks into the shift (300 at the jewelry and farm),
    # inside the shift length; the spawn delay is longer, so a story shift gets one customer.
    # Stages 4..6 keep every short at 5 (field 10 is a row of a 6-row table there).
    work = [
        [400, 400, 200, 200, 1, 1, 5, 5, 30, 30, 100, 10],       # 0 garment workshop
        [400, 400, 200, 200, 1, 1, 5, 5, 30, 30, 100, 20],       # 1 boutique
        [400, 400, 400, 400, 1, 1, 5, 5, 320, 30, 100, 10],      # 2 jewelry
        [400, 400, 400, 400, 1, 1, 200, 200, 320, 30, 60, 60],   # 3 farm
    ]
    stages = work + [[5] * 12] * 3
    write("/param.dat", b"".join(struct.pack("<12h", *rec) * 25 for rec in stages))


def customer_dat():
    # 25 days x 24 bytes, one per customer kind; 1 = kind available that day.
    write("/customer.dat", b"\x01" * (25 * 24))


def map_smd(map_id=100, cols=20, rows=20):
    # New game starts on map 100 at (127, 95) px (createSettings, inn reset in piece 9).
    # short cols, short rows, 1 unused byte, layer A (tile 1 = first tile of
    # /image/Map/title/5.png), layer B (0 = walkable), then object, actor and trigger counts 0.
    # 20x20 tiles = 320x320 px, above the 15x17 minimum of paintWorld.
    n = cols * rows
    write("/%d.smd" % map_id, struct.pack("<hhB", cols, rows, 0) + b"\x01" * n + bytes(n)
          + struct.pack("<hhh", 0, 0, 0))


if __name__ == "__main__":
    images()
    sounds()
    item_dat()
    quest_dat()
    event_lst()
    script_lst()
    event_cfg()
    script_res()
    param_dat()
    customer_dat()
    map_smd()
