"""Map scripts (ScriptRunner's bytecode) and story texts. tools/data.py imports SCRIPTS and STORIES:
SCRIPTS[mapId] is that map's table 5 (one row of shorts a script), STORIES[n] the glyph-id lines of /s/tt<n>.hy.

Script numbers (= row in the map's list; the actors' `script` column and trigger zones use them):
  map 0 town:    0 entry, 1 shopkeeper (money shop 0), 2 star-jade merchant (shop index 2, paid in item 5/4),
                 3 quest giver (task 1), 4 world-map NPC
  map 1 field:   0 entry (rain), 1 world map (trigger zone at the exit)
  map 2 boss:    0 entry (flash, shake, particles), 1 boss death (final battle end), 2 world map (trigger zone)
  map 71 arena:  0 entry, 1 opponent death (challenge battle end)
Task 0 is not a listed task: its state is the "intro story seen" flag. Task 1 is the quest.

Bytecode: a command is an opcode and its arguments; jump targets are positions in the row.
   0 end                           10 override colourHi colourLo (-1 -1 removes it)
   1 text type n u1..un            11 shake frames
   2 caption n u1..un (n 0 clears) 12 marker room action(1 add, 0 remove) x y
   3 wait frames (state 6 only)    13 task id state
   4 state s                       14 iftask id state target  (jump when taskStates[id] == state)
   5 shop type index               15 ifitem type id count target  (jump when the bag holds >= count)
   6 worldmap                      16 give type(0 money, 8 skill) id count  (a negative count takes items)
   7 story textId imageId          17 node i  (opens world map node i)
   8 weather type frames           18 battleend hasNext
   9 layer colourHi colourLo shown
Texts are UTF-16 code units (ordinary strings), not glyph ids. Text, shop, world map and story wait
until what they opened is closed.
"""

END, TEXT, CAPTION, WAIT, STATE, SHOP, WORLDMAP, STORY, WEATHER, LAYER, OVERRIDE, SHAKE, MARKER, TASK, \
    IFTASK, IFITEM, GIVE, NODE, BATTLEEND = range(19)


def s16(v):
    return v - 0x10000 if v >= 0x8000 else v


def units(s):
    b = s.encode('utf-16-be')
    return [s16(b[i] << 8 | b[i + 1]) for i in range(0, len(b), 2)]


def text(s, kind=1):
    u = units(s)
    return [TEXT, kind, len(u)] + u


def caption(s):
    u = units(s)
    return [CAPTION, len(u)] + u


def colour(c):
    return [-1, -1] if c < 0 else [s16(c >> 16), s16(c & 0xFFFF)]


def assemble(*parts):
    """Parts are command lists or label strings; a string inside a command is a jump to that label."""
    flat, labels = [], {}
    for p in parts:
        if isinstance(p, str):
            labels[p] = len(flat)
        else:
            flat.extend(p)
    return [labels[v] if isinstance(v, str) else v for v in flat]


QUEST_ITEM = (5, 1)  # the quest asks for 3 of this monster drop
MARKER_AT = (1, 240, 160)  # map 1 (room), x, y

SCRIPTS = {
    0: [
        assemble([IFTASK, 0, 0, 'story'],
                 'play', caption('\u9752\u77f3\u9547'), [WAIT, 30], caption(''), [STATE, 1], [END],
                 'story', [STORY, 0, 0], [TASK, 0, 1], [IFTASK, 0, 1, 'play']),
        assemble(text('\u5ba2\u5b98\uff0c\u770b\u770b\u6709\u4ec0\u4e48\u9700\u8981\u7684\uff1f'), [SHOP, 0, 0]),
        assemble(text('\u661f\u7389\u53ef\u4ee5\u6362\u5230\u7a00\u6709\u7684\u5b9d\u8d1d\u3002'), [SHOP, 1, 2]),
        assemble([IFTASK, 1, -1, 'done'], [IFTASK, 1, 1, 'running'],
                 text('\u57ce\u5916\u7684\u72fc\u5996\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c'
                      '\u5e26\u4e09\u5f20\u72fc\u76ae\u56de\u6765\uff0c\u6211\u91cd\u91cd\u6709\u8d4f\u3002'),
                 [TASK, 1, 1], [MARKER, MARKER_AT[0], 1, MARKER_AT[1], MARKER_AT[2]], [END],
                 'running', [IFITEM, QUEST_ITEM[0], QUEST_ITEM[1], 3, 'finish'],
                 text('\u72fc\u76ae\u8fd8\u4e0d\u591f\u4e09\u5f20\u3002'), [END],
                 'finish', [GIVE, QUEST_ITEM[0], QUEST_ITEM[1], -3], [GIVE, 0, 0, 500], [GIVE, 8, 4, 1], [TASK, 1, -1],
                 [MARKER, MARKER_AT[0], 0, MARKER_AT[1], MARKER_AT[2]],
                 text('\u591a\u8c22\u5c11\u4fa0\uff01\u8fd9\u662f\u4f60\u7684\u916c\u52b3\u3002'), [END],
                 'done', text('\u9547\u4e0a\u592a\u5e73\u591a\u4e86\u3002')),
        assemble(text('\u8981\u53bb\u54ea\u91cc\uff1f'), [WORLDMAP]),
    ],
    1: [
        assemble([NODE, 2], [WEATHER, 0, -1], caption('\u57ce\u5916\u8352\u91ce'), [WAIT, 30], caption(''), [STATE, 1]),
        assemble([WORLDMAP]),
    ],
    2: [
        assemble(caption('\u8840\u5f71\u6d1e'), [LAYER] + colour(0xFFFFFF) + [1], [SHAKE, 20], [WAIT, 3],
                 [LAYER] + colour(0) + [0], [WEATHER, 2, -1], [WAIT, 30], caption(''), [STATE, 1]),
        assemble([STORY, 1, 1], [BATTLEEND, 1]),
        assemble([WORLDMAP]),
    ],
    71: [
        assemble([OVERRIDE] + colour(0x302030), [WEATHER, 1, 200], caption('\u6311\u6218'), [WAIT, 30], caption(''),
                 [STATE, 1]),
        assemble([BATTLEEND, 0]),
    ],
}

# Story lines of invented glyph ids (drawn 4 lines a page)
STORIES = {
    0: [[301, 302, 303, 304, 305, 306, 307, 308],
        [309, 310, 311, 312, 313, 314],
        [315, 316, 317, 318, 319, 320, 321, 322, 323],
        [324, 325, 326, 327, 328]],
    1: [[331, 332, 333, 334, 335, 336],
        [337, 338, 339, 340, 341, 342, 343],
        [344, 345, 346, 347, 348],
        [349, 350, 351, 352, 353, 354, 355, 356],
        [357, 358, 359, 360],
        [361, 362, 363, 364, 365, 366]],
}
