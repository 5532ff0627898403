#!/usr/bin/env python3
"""World data: the readable source of the game's tables and maps, and the writer of their files.
Run from anywhere: python3 tools/data.py   (then commit what it wrote)

Writes, under src/main/resources/ (every table: short rowCount, then per row short length + shorts):
  s/w.hy    World.init: skills, skillNames, skillTexts, taskNames, taskTexts, mapNames (indexed by map
            id, rows up to 71), mapNodes {mapId, x, y, open at start}, shopItems (row per shop:
            type,id,type,id...), chestContents (row per chest id: type,id,count,...), then for item
            types 1..5 its items table and its names table, gemTexts, monsterNames[0], monsterNames[1]
  s/m<id>.hy the maps (tables below), s/h.hy GameScene's hint table, s/tt<n>.hy story lines
  u/wmi.hy  world map: rooms {x, y, w, h, flag} indexed by map id (flag -1 = drawn in the boss colour;
            unused ids are empty rooms far off the view), then links {x, y, w, h}

Map file tables:
  1 header   {widthTiles, heightTiles, music, startX, startY, startDir, area name as UTF-16 units...}
  2 tiles    heightTiles rows of widthTiles codes: 0 ground, 1 wall, 2 water (both blocked),
             3 path, 4 raised ground (floor 1)
  3 actors   {kind, type, id, x, y, dir, level, script, flag}: kind 0 NPC, 1 monster, 2 boss (flag =
             World.unlocked index), 3 challenge opponent, 4 companion (once); type/id index monsterNames[type][id];
             dir 0 down, 1 left, 2 up, 3 right; script -1 = none
  4 entities {kind, x, y, a, b, script}: kind 0 chest at its feet point (a = chest id into chestContents,
             b = chestIndex into World.chestOpened); kind 1 trigger zone, top left x, y, a = width,
             b = height: script runs when the hero steps into it
  5 scripts  one row a script (tools/scripts.py, H6); script 0 is the map's entry script

Names are glyph ids (invented numbers drawn by the glyph sheet), never characters; the comments
say what they name.
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

from art import tables

try:
    from scripts import SCRIPTS, STORIES
except ImportError:
    SCRIPTS, STORIES = {}, {}

# ---------------------------------------------------------------------------------------------
# Skills {kind (-1 passive, 0 attack), required level (-k = bit k of Player.skillFlags), mana,
#         power (% of attack; passive: % of the stat per skill level), range (passive: stat id),
#         icon, cooldown (frames), upgrade price per level}
SKILLS = [
    ([0, 1, 10, 150, 40, 40, 60, 100], [400, 401, 402], [403, 404, 405, 406, 407, 408]),      # whirl cut
    ([0, 3, 20, 220, 56, 41, 90, 200], [409, 410, 411], [412, 413, 414, 415, 416]),           # flame blade
    ([-1, 2, 0, 5, 7, 42, 0, 150], [417, 418], [419, 420, 421, 422, 423]),                    # iron skin (defence)
    ([-1, 5, 0, 5, 6, 43, 0, 200], [424, 425], [426, 427, 428, 429]),                         # fury (attack)
    ([0, -1, 30, 300, 64, 44, 150, 300], [430, 431, 432, 433], [434, 435, 436, 437, 438]),   # blood shadow (flag bit 1)
]

# Tasks: task 0 is not listed (its state = intro story seen), 1 the town quest, 2 the boss
TASKS = [
    ([440, 441], [442, 443, 444]),
    ([445, 446, 447], [448, 449, 450, 451, 452, 453, 454, 455, 456, 457]),
    ([458, 459, 460], [461, 462, 463, 464, 465, 466, 467]),
]

# Maps: id -> name glyphs (World.mapNames); all other ids up to 71 have an empty name
MAP_NAMES = {0: [210, 211, 212], 1: [213, 214, 215, 216], 2: [217, 218, 219], 71: [220, 221, 222]}

# World map nodes {mapId, x, y (where the hero arrives), open at start}
NODES = [[0, 240, 440, 1], [1, 64, 240, 1], [2, 160, 336, 0]]

# Items: rows {icon, level needed, price unit, icon back, kind, stat count, stat id, value, ...};
# stats 0..4 attributes, 5 max hp, 6 attack, 7 defence, 8 max mana, 9..17 further.
# Type 5 kind: 0 usable, 1 gem (its id goes into a socket), 2 described by gemTexts[field 6].
ITEMS = {
    1: [  # weapons
        ([8, 1, 10, 0, 0, 1, 6, 5], [230, 231]),                # iron sword
        ([9, 5, 15, 1, 0, 2, 6, 12, 0, 2], [232, 233]),         # steel blade
        ([10, 10, 80, 2, 0, 2, 6, 25, 9, 5], [234, 235, 236]),  # blood shadow blade
    ],
    2: [  # helmets
        ([12, 1, 8, 0, 0, 1, 7, 2], [237, 238]),                # cloth cap
        ([13, 5, 25, 1, 0, 2, 7, 5, 5, 20], [239, 240]),        # iron helm
    ],
    3: [  # armour
        ([16, 1, 10, 0, 0, 1, 7, 3], [241, 242]),               # cloth robe
        ([17, 5, 35, 1, 0, 2, 7, 8, 5, 30], [243, 244, 245]),   # chain mail
    ],
    4: [  # accessories
        ([20, 1, 15, 0, 0, 1, 8, 10], [246, 247]),              # jade pendant
        ([21, 6, 40, 1, 0, 2, 2, 3, 9, 3], [248, 249, 250]),    # amulet
    ],
    5: [
        ([24, 1, 2, 0, 0, 1, 5, 50], [251, 252, 253]),          # 0 healing pill: hp +50
        ([25, 1, 3, 0, 2, 0, 1], [254, 255]),                   # 1 wolf pelt (quest drop): gemTexts[1]
        ([26, 1, 3, 2, 1, 1, 6, 5], [256, 257]),                # 2 ruby: attack +5
        ([27, 1, 3, 2, 1, 1, 7, 5], [258, 259]),                # 3 emerald: defence +5
        ([28, 1, 10, 3, 2, 0, 0], [260, 261]),                  # 4 star jade (currency): gemTexts[0]
        ([29, 1, 3, 0, 0, 1, 8, 30], [262, 263, 264]),          # 5 spirit pill: mana +30
    ],
}
GEM_TEXTS = [
    [270, 271, 272, 273, 274, 275, 276, 277],  # star jade: paid to the star-jade merchant
    [278, 279, 280, 281, 282, 283],            # wolf pelt: the elder wants three
]
MONSTER_NAMES = [
    [[290, 291], [292, 293], [294, 295]],                       # type 0: wolf, bandit, snake
    [[296, 297, 298, 299], [366, 367], [368, 369, 370, 371],    # type 1: boss, shopkeeper, star-jade merchant,
     [372, 373], [374, 375, 376], [377, 378, 379], [380, 381]], #   elder, carter, challenger, companion
]

# Shops: rows of (type, id); shop 0 is the town shop and the character menu's shop tab,
# shop 1 a second money shop, shop 2 the star-jade merchant (prices in item 5/4)
SHOPS = [
    [(5, 0), (5, 5), (1, 0), (2, 0), (3, 0), (4, 0), (1, 1), (2, 1), (3, 1)],
    [(1, 1), (3, 1), (4, 1)],
    [(1, 2), (4, 1), (5, 2), (5, 3)],
]
# Chest contents by chest id (type, id, count); chest id = its chestIndex here
CHESTS = [
    [(1, 1, 1), (5, 0, 3)],
    [(5, 2, 1), (5, 4, 5)],
]

# ---------------------------------------------------------------------------------------------
# Maps: '.' ground, '#' wall, '~' water, '=' path, '^' raised ground
TILE = {'.': 0, '#': 1, '~': 2, '=': 3, '^': 4}

MAPS = {
    0: dict(  # town
        music=0, start=(240, 440, 2), name="\u9752\u77f3\u9547",
        tiles="""
##############################
#............................#
#............................#
#...######..######...........#
#...######..######....~~~~...#
#...######..######....~~~~...#
#.....=.......=.......~~~~...#
#.....=.......=..............#
#.....==========.............#
#.............=..............#
#.............=..............#
#.............=...#######....#
#.............=...#######....#
#.............=...#######....#
#.............=..............#
#.............=..............#
#.............=..............#
#.............=..............#
#..^^^^.......=..............#
#..^^^^.......=..............#
#..^^^^.......=..............#
#.............=..............#
#.............=..............#
#.............=......####....#
#.............=......####....#
#.............=..............#
#.............=..............#
#.............=..............#
#.............=..............#
##############################""",
        actors=[
            [0, 1, 1, 104, 120, 0, 1, 1, 0],    # shopkeeper: script 1, shop 0
            [0, 1, 2, 232, 120, 0, 1, 2, 0],    # star-jade merchant: script 2, shop index 2
            [0, 1, 3, 312, 232, 1, 1, 3, 0],    # elder, the quest giver: script 3
            [0, 1, 4, 400, 420, 0, 1, 4, 0],    # carter: script 4, the world map
            [4, 1, 6, 200, 300, 0, 1, -1, 0],   # the companion: joins the hero at the first visit
        ],
        entities=[],
    ),
    1: dict(  # field
        music=1, start=(64, 240, 3), name="\u57ce\u5916\u8352\u91ce",
        tiles="""
########################################
#......................................#
#......................................#
#.....###..............~~~~............#
#.....###..............~~~~.......##...#
#......................~~~~.......##...#
#......................................#
#..............^^^^^^..................#
#..............^^^^^^..................#
#..............^^^^^^..........###.....#
#..............................###.....#
#......................................#
#......................................#
#======================================#
#======================================#
#......................................#
#......................................#
#.........####.........................#
#.........####..............~~~~.......#
#...........................~~~~.......#
#......................................#
#......................................#
#...........................###........#
#...........................###........#
#......................................#
#....~~~~..............................#
#....~~~~..............................#
#......................................#
#......................................#
########################################""",
        actors=[
            [1, 0, 0, 300, 150, 0, 1, -1, 0],   # wolf
            [1, 0, 0, 420, 300, 1, 1, -1, 0],   # wolf
            [1, 0, 1, 520, 200, 0, 2, -1, 0],   # bandit
            [1, 0, 2, 250, 390, 3, 2, -1, 0],   # snake
        ],
        entities=[
            [0, 600, 56, 0, 0, -1],             # chest 0
            [1, 16, 208, 16, 48, 1],            # exit at the left edge: script 1, the world map
        ],
    ),
    2: dict(  # boss area
        music=2, start=(160, 336, 2), name="\u8840\u5f71\u6d1e",
        tiles="""
####################
#..................#
#..................#
#...^^^^^^^^^^^^...#
#...^^^^^^^^^^^^...#
#...^^^^^^^^^^^^...#
#..................#
#..##..........##..#
#..##..........##..#
#..................#
#..................#
#~~~............~~~#
#~~~............~~~#
#..................#
#..................#
#.......====.......#
#.......====.......#
#.......====.......#
#.......====.......#
#.......====.......#
#.......====.......#
#.......====.......#
#.......====.......#
####################""",
        actors=[
            [2, 1, 0, 160, 72, 0, 5, 1, 0],     # the boss: flag 0, death script 1 (final battle)
            [1, 0, 1, 96, 200, 0, 3, -1, 0],    # bandit
            [1, 0, 1, 224, 200, 0, 3, -1, 0],   # bandit
        ],
        entities=[
            [0, 264, 40, 1, 1, -1],             # chest 1
            [1, 128, 352, 64, 16, 2],           # exit at the bottom: script 2, the world map
        ],
    ),
    71: dict(  # challenge arena
        music=2, start=(120, 260, 2), name="\u6bd4\u6b66\u573a",
        tiles="""
###############
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
#.............#
###############""",
        actors=[
            [3, 1, 5, 120, 100, 0, 1, 1, 0],    # the opponent: stats from the challenge, death script 1
        ],
        entities=[],
    ),
}

# World map rooms by map id {x, y, w, h, flag}: a room is the map at 3/64 of its pixel size
ROOM_AT = {0: (100, 100, 0), 1: (140, 96, 0), 2: (190, 100, -1)}
LINKS = [[123, 108, 17, 4], [170, 106, 20, 4]]

# GameScene's hint table (read once, kept): a few hint glyph lines
HINTS = [[480, 481, 482, 483], [484, 485, 486]]


def units(s):
    b = s.encode('utf-16-be')
    return [struct.unpack('>h', b[i:i + 2])[0] for i in range(0, len(b), 2)]


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "wb").write(data)


def flat(rows):
    return [v for r in rows for v in r]


def main():
    world = [
        [s[0] for s in SKILLS], [s[1] for s in SKILLS], [s[2] for s in SKILLS],
        [t[0] for t in TASKS], [t[1] for t in TASKS],
        [MAP_NAMES.get(i, []) for i in range(72)],
        NODES,
        [flat(s) for s in SHOPS],
        [flat(c) for c in CHESTS],
    ]
    for t in range(1, 6):
        world += [[i[0] for i in ITEMS[t]], [i[1] for i in ITEMS[t]]]
    world += [GEM_TEXTS, MONSTER_NAMES[0], MONSTER_NAMES[1]]
    write("s/w.hy", tables(*world))

    rooms = [[-3000, -3000, 0, 0, 0] for _ in range(72)]
    for mid, m in MAPS.items():
        rows = [[TILE[c] for c in line] for line in m["tiles"].strip().split("\n")]
        w, h = len(rows[0]), len(rows)
        assert all(len(r) == w for r in rows), mid
        header = [w, h, m["music"]] + list(m["start"]) + units(m["name"])
        # fallback while tools/scripts.py is missing: every referenced script just ends
        count = 1 + max([a[7] for a in m["actors"]] + [e[5] for e in m["entities"]] + [0])
        scripts = SCRIPTS.get(mid, [[0]] * count)
        write("s/m%d.hy" % mid, tables([header], rows, m["actors"], m["entities"], scripts))
        if mid in ROOM_AT:
            x, y, flag = ROOM_AT[mid]
            rooms[mid] = [x, y, (w * 16 * 3 + 63) // 64, (h * 16 * 3 + 63) // 64, flag]
    write("u/wmi.hy", tables(rooms, LINKS))
    write("s/h.hy", tables(HINTS))
    for n, lines in STORIES.items():
        write("s/tt%d.hy" % n, tables(lines))


main()
