#!/usr/bin/env python3
"""Write the game's placeholder art, sound and data files under src/main/resources.

Run from anywhere: python3 tools/make-resources.py
Standard library only. Every file is a blank or minimal stand-in that lets the game boot,
show the title and menus, and play a new game in a small world: the start map 100 with the
NPCs of the town's services and one task, the lobby 101, and the cities 20, 30 and 40 with
the workplaces and the airport; and the story: an event in city 20, a second one there that
starts the show's tutorial, and the ending in the lobby. The layouts follow the readers in
src/main/java. All binary data is little-endian, as the game's readShort/readInt read it.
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
    # 312 records of 28 bytes, as readSpriteHeader reads them into HeroStats: 12 shorts at
    # +0 buyPrice, +2 attackPower, +4 agility, +6 defense2, +8 atkBonus, +10 charm, +12 duration,
    # +14 level, +16 ammo, +18 dodgeRate, +20 angle, +22 defense, then the int colorKey at +24.
    # The record has no name field: names come from ItemNames in the code. Values set:
    # - +0 buyPrice is the city (0..4) whose NPC shop lists the item (filterByMode for shop types
    #   0, 2 and 3); id % 5 puts a share of each shop's ids in every city.
    # - +6 defense2 is the category. Materials 0..44 come in three runs of 15 (cloth, gems,
    #   clothes: hasWorkplaceItems), categories 1..3, whose texts showItemInfo shows. For the rest it is the
    #   equipment slot, 1-based (handleGameMenuKey): pets 171..175 go to slot 4; the outfits from 180 come
    #   in sets of three, whose parts are 衣 1, 鞋 3 and 包 2 (showItemInfo), in the order of the new
    #   game's equipment 201, 203, 202 in slots 0, 1, 2. The fittings 50..159 take the catalogue
    #   filters 1..5 (garment workshop, boutique, jewelry, farm, common) in runs of five ids, so
    #   every city's shop (id % 5) has each of them.
    # - +24 colorKey is the unit price, 100 (a divisor when buying). +22 defense, the rank needed
    #   to buy, is 0. Other shorts are 0.
    def category(n):
        if n < 45:
            return 1 + n // 15
        if 50 <= n < 160:
            return 1 + n // 5 % 5
        if 171 <= n <= 175:
            return 4
        return (1, 3, 2)[(n - 180) % 3] if n >= 180 else 0
    write("/item.dat", b"".join(struct.pack("<12hi", n % 5, 0, 0, category(n), *([0] * 8), 100)
                                for n in range(312)))


TASK, TASK_NPC, TASK_ITEM = 36, 1001, 160


def quest_dat():
    # 341 records of 40 bytes, as readCounters reads them into RecordData: 14 shorts at
    # +0 mainOrSide (1 accept only, 2 accept or refuse), +2 city, +4 minLevel, +6 prerequisite
    # (task needed first, -1 none), +8 offerNpc, +10 handInNpc, +12 moneyReward, +14 region
    # (region flag, 0 none), +16 kind, +18 workplace, +20 farmType, +22 textId (name text), +24
    # targetId (item or person), +26 recordByte, then ints at +28 rewardItemOrCoins (item given,
    # or coins for kinds 9 and up), +32 expReward, +36 goal.
    # Read in the GameCanvas constructor, so it must be complete. All zero is inert: offering and
    # taking NPC 0 match no NPC. One task, TASK (the new game leaves it at state 0), is offered
    # and taken back by NPC TASK_NPC in city 2, the new game's city: kind 3, done once the hero
    # holds 1000 money, which checkLevelTasks sees at once; it pays 500 money and 100 experience
    # and gives item TASK_ITEM.
    data = bytearray(341 * 40)
    struct.pack_into("<14h3i", data, TASK * 40, 2, 2, 0, -1, TASK_NPC, TASK_NPC, 500, 0, 3, 0, 0, 0,
                     0, 0, TASK_ITEM, 100, 1000)
    write("/quest.dat", bytes(data))


CITY_EVENT_FLAG = 42  # the first story flag a new game leaves at 0
# Flags of the later events: the story event that starts the show's tutorial, the tutorial
# itself (set by finishTutorial when it ends) and the ending.
STORY_FLAG, TUTORIAL_FLAG, ENDING_FLAG = 43, 44, 45
TUTORIAL_EVENT = 2     # event.lst record of the tutorial, which the story script's move names
CREDITS_TEXT = 302     # script.res id of the credits


def event_lst():
    # 28-byte records, as loadMap/readStatBlock read them into ShortState: +0 mapId, +2 areaId
    # (GameState.areaId), +4 flagId (flag set when the script ends; the event runs while it is
    # 0), +6 triggerType (1 on entering, 2 standing on a point), +8 flagOrPointX (entering: flag
    # needed first, 0 none; point: x), +10 pointY, +12 tickOrMinLevel (entering: tick after
    # arrival in updateField; point: level needed), +14 pointTick, +16 scriptStart (first
    # script.lst record), +18 scriptCount (script.lst record count), +20 setupStart (first
    # event.cfg record), +22 setupCount (event.cfg record count), +24 blackOut (1 blacks the
    # screen first), +26 stateByte (unused). enterMapOrEvent also runs entering events
    # right after a map loads, the first one in table order whose flag is 0. Records:
    # 0 the first arrival in city 20 runs script records 0..1;
    # 1 the next arrival in city 20 runs record 2, which moves into the show's tutorial;
    # 2 that tutorial (map -1 matches no map; loadEvent reads it by number), records 3..7;
    # 3 after the tutorial, entering the lobby runs the ending, records 8..9.
    events = [(20, 0, CITY_EVENT_FLAG, 1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0),
              (20, 0, STORY_FLAG, 1, CITY_EVENT_FLAG, 0, 0, 0, 2, 1, 0, 0, 0, 0),
              (-1, -1, TUTORIAL_FLAG, 0, 0, 0, 0, 0, 3, 5, 0, 0, 0, 0),
              (101, 0, ENDING_FLAG, 1, TUTORIAL_FLAG, 0, 0, 0, 8, 2, 0, 0, 0, 0)]
    write("/event.lst", b"".join(struct.pack("<14h", *e) for e in events))


def script_lst():
    # 28-byte records, as readAnimData reads them into AnimData: +0 eventType (opcode), +2
    # endFrame (speaker: 0 hero, 1..8 with portraits), +4 eventCount (wait mode), +6 count
    # (waypoints), +8 history[0..9]. In a story script (runScript), opcode 0 shows
    # script.res[history[1]] with the speaker's face frame history[0]; 1 shows script.res
    # [history[0]]; 14 is a chapter note "剧情 history[0]-history[1]" over script.res[history[2]],
    # and 2, 5, 757 starts the ending, whose next talk (1) scrolls as the credits and returns to
    # the main menu; 10 sets the event's flag and moves into the tutorial of workplace history[0]
    # (0..6) from event.lst record history[1] (state 43). In a tutorial (runTutorialScript) opcode 0 is
    # a dialog (FIRE past the last record returns to the map), 18 blinks hint history[0] (25: a
    # model walks in), 17 waits for the player's step of mode history[0] (10: choose the model's
    # outfit), skipping the next record on success and going to it, the "try again" dialog, on
    # failure.
    def record(opcode, speaker, *args):
        return struct.pack("<4h10h", opcode, speaker, 0, 0, *(list(args) + [0] * (10 - len(args))))
    write("/script.lst", b"".join([
        # 0..1 the city event: NPC 1 speaks a long line (it pages), then the hero answers.
        record(0, 1, 1, 300), record(0, 0, 1, 301),
        # 2 the story event: into the show's tutorial (workplace 4).
        record(10, 0, 4, TUTORIAL_EVENT),
        # 3..7 the show's tutorial: dialog, hint, choose the outfit, try again, last dialog.
        record(0, 0, 0, 1), record(18, 0, 25), record(17, 0, 10), record(0, 0, 0, 2),
        record(0, 0, 0, 3),
        # 8..9 the ending: the chapter note that starts it, then the credits.
        record(14, 0, 2, 5, 757), record(1, 0, CREDITS_TEXT)]))


def event_cfg():
    # 28-byte records, same shape as script.lst (readAnimData): type 1 freezes actor
    # history[0], 2 places actor history[0] at (history[1], history[2]) facing history[3], 3
    # plays sound history[0]. Read only for events with setupCount > 0, which none has; the single
    # record is type 0, which does nothing.
    write("/event.cfg", bytes(28))


def script_res(count=758):
    # Index of `count` entries of 6 bytes (int32 absolute offset, int16 byte length), then the
    # UTF-8 texts "Line <id>". NPC talk asks for ids up to 269; the ending's note asks for 757.
    # Entry 0 is read from offset+1 and, after trim, loses its first two and its last character,
    # so it gets "-" + "--" + "-". 300 and 301 (the city event) repeat theirs, so the dialogue box
    # pages them. CREDITS_TEXT holds the credits.
    texts = [b"---Line 0-"] + [b"Line %d" % i for i in range(1, count)]
    for i in (300, 301):
        texts[i] = b" ".join([b"Line %d" % i] * 10)
    texts[CREDITS_TEXT] = b"The End"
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
    # Stages 4..6 (show, exhibition, studio): patience 400..600, spawn delay 20..40, groups of
    # 1..2, time window 1200, bonus 30, speed row 2 (0..5) and color 92, so the walk ratio
    # (color - speed row) / 30 is 3, not 0 (a divisor).
    work = [
        [400, 400, 200, 200, 1, 1, 5, 5, 30, 30, 100, 10],       # 0 garment workshop
        [400, 400, 200, 200, 1, 1, 5, 5, 30, 30, 100, 20],       # 1 boutique
        [400, 400, 400, 400, 1, 1, 5, 5, 320, 30, 100, 10],      # 2 jewelry
        [400, 400, 400, 400, 1, 1, 200, 200, 320, 30, 60, 60],   # 3 farm
    ]
    stages = work + [[400, 600, 20, 40, 1, 2, 5, 5, 1200, 30, 2, 92]] * 3
    write("/param.dat", b"".join(struct.pack("<12h", *rec) * 25 for rec in stages))


def customer_dat():
    # 25 days x 24 bytes, one per customer kind; 1 = kind available that day.
    write("/customer.dat", b"\x01" * (25 * 24))


def rect(x, y, w, h):
    """Trigger hit rectangle (minX, minY, maxX, maxY); isInside tests the hero's point."""
    return (x, y, x + w, y + h)


def map_smd(map_id, cols, rows, blocked=(), objects=(), actors=(), triggers=()):
    # The layout loadMap reads, little-endian:
    #   short cols, short rows, 1 unused byte,
    #   layer A: cols*rows bytes, the tile drawn (1-based; 1 = first tile of /image/Map/title/<t>)
    #   layer B: cols*rows bytes, > 0 blocks walking (isTileFree)
    #   short count, then 10-byte objects: short image id (/image/Map/object/map/<id>.png), x, y,
    #     layer (0 under, 1 over, other: sorted by depth), frame count
    #   short count, then 8-byte NPCs: short type id, x, y, facing (0 right, 1 up, 2 left, 3 down)
    #   short count, then 18-byte triggers: short destination map (kind; 0 on maps 101..103
    #     means the current city; for type 4 the farm's kind 0..2), type (agility: 0 door, 1..7
    #     workplace stage type-1 asking through message 6+type, 8 airport), destination x,
    #     destination y, arrival facing, then the hit rectangle minX, minY, maxX, maxY
    #     (checkTriggers, isInside with the hero's point).
    # The outer ring of tiles and the tiles in `blocked` are walls (layer B 1).
    n = cols * rows
    wall = bytearray(n)
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1) or (c, r) in blocked:
                wall[r * cols + c] = 1
    data = struct.pack("<hhB", cols, rows, 0) + b"\x01" * n + bytes(wall)
    data += struct.pack("<h", len(objects)) + b"".join(struct.pack("<5h", *o) for o in objects)
    data += struct.pack("<h", len(actors)) + b"".join(struct.pack("<4h", *a) for a in actors)
    data += struct.pack("<h", len(triggers)) + b"".join(struct.pack("<9h", *t) for t in triggers)
    write("/%d.smd" % map_id, data)


# The lobby's exit (map 101, destination 0) leaves for city count*10 at spawn3[count]
# (checkTriggers); the airport (handleAirportKey) lands at these points in cities 2..4.
LOBBY_EXIT = {2: (544, 768), 3: (1088, 464), 4: (808, 160)}
AIRPORT_LANDING = {2: (86, 352), 3: (100, 448), 4: (448, 816)}
# Where finishTutorial puts the hero back after the tutorial of workplace stage 0..6 (a shift
# itself leaves him where he stood before its door).
SHIFT_RETURN = ((64, 720), (592, 432), (160, 736), (544, 144), (320, 448), (182, 176), (240, 432))


def maps():
    # 100 公寓, the new game's map (the hero starts at (127, 95), facing down): 20x20 tiles.
    # Straight walks from the start end beside one NPC each: up 1001 (talks, offers and takes
    # back the task), right 1116 (shop 1, materials), down 1121 (inn). Beyond: 1114 (shop 0)
    # below 1116, 1120 (wardrobe) and 1115 (promotion) to the right. Left ends at the wall, and
    # then down leads through the door to the lobby. One object stands over two wall tiles.
    map_smd(100, 20, 20, blocked={(17, 1), (18, 1)},
            objects=[(0, 272, 16, 2, 1)],
            actors=[(TASK_NPC, 127, 44, 3), (1116, 200, 95, 2), (1121, 127, 200, 1),
                    (1114, 191, 200, 1), (1120, 260, 175, 2), (1115, 260, 250, 2)],
            triggers=[(101, 0, 160, 72, 3) + rect(16, 272, 32, 32)])
    # 101 公寓大厅, the lobby: back up to 100, or down and out to the current city.
    map_smd(101, 20, 20,
            triggers=[(100, 0, 32, 250, 1) + rect(144, 16, 32, 32),
                      (0, 0, 0, 0, 3) + rect(144, 272, 32, 32)])
    # Cities 20, 30, 40 (纽约, 米兰, 巴黎: the airport's destinations), 69x52 tiles so every
    # fixed point of the code lies inside. Each has a door to the lobby just above where the
    # lobby's exit lands, an airport just above where a flight lands, and the seven workplaces,
    # each just above where its tutorial ends.
    for city in (2, 3, 4):
        (lx, ly), (ax, ay) = LOBBY_EXIT[city], AIRPORT_LANDING[city]
        triggers = [(101, 0, 160, 250, 1) + rect(lx - 16, ly - 32, 32, 24),
                    (0, 8, 0, 0, 0) + rect(ax - 16, ay - 40, 32, 24)]
        triggers += [(0, stage + 1, 0, 0, 0) + rect(x - 16, y - 40, 32, 24)
                     for stage, (x, y) in enumerate(SHIFT_RETURN)]
        map_smd(city * 10, 69, 52, triggers=triggers)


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
    maps()
