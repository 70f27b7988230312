#!/usr/bin/env python3
"""Writes src/main/resources/arrinit.dat, the tables read by MainScreen.readArrays, in its order.
Ints are big-endian 32-bit; byte tables are rows of signed bytes (readers mostly take them
unsigned). Run from anywhere: python3 tools/make_arrays.py"""
import os, struct

out = bytearray()
def ints(vals, n):                      # n big-endian ints, zero-padded
    assert len(vals) <= n, (len(vals), n)
    out.extend(struct.pack('>%di' % n, *(list(vals) + [0] * (n - len(vals)))))
def row(vals, n):                       # one byte row of n bytes, zero-padded, -128..255
    assert len(vals) <= n, (len(vals), n)
    out.extend(bytes((v & 255) for v in list(vals) + [0] * (n - len(vals))))
def table(rows, nrows, ncols):          # nrows rows of ncols bytes
    rows = list(rows) + [[]] * (nrows - len(rows))
    assert len(rows) == nrows
    for r in rows:
        row(r, ncols)

# --- colorTable: 190 colours 0xRRGGBB, indexed everywhere a colour is drawn. A soft hue ramp
# fills the table; named entries below are the ones the screens pair as text/background.
def hue(i):
    h, s = (i * 37) % 360, 0.55
    c = lambda n: int(255 * (0.35 + 0.5 * max(0, min(1, abs((h / 60 + n) % 6 - 3) - 1)) * s * 2))
    return c(0) << 16 | c(4) << 8 | c(2)
colours = [hue(i) for i in range(190)]
colours[0:6] = [0x000000, 0xC8C8C8, 0x808080, 0xFFFFFF, 0xFF00FF, 0x2E4A8A]  # black, light grey,
# grey, white, "no text bar" (exact 0xFF00FF), panel fill (drawn on 133)
named = {
    133: 0x1C2A5A,  # menu/screen background: white (3) and yellow (51) text read on it
    90: 0x0A1028,   # shadow boxes and dark text on light panels
    51: 0xFFD040,   # selected/own rows on 133
    46: 0xFFA020,   # highlighted option text
    30: 0x40C040, 33: 0x202020, 34: 0xE04040, 69: 0x60A0FF, 104: 0xFFFFFF, 114: 0xFFE060,
    119: 0x4070E0, 122: 0xFFFFFF, 127: 0xFFD040, 137: 0xFF4040, 138: 0x9090A0,
    78: 0x40C040, 109: 0x80D040, 113: 0xC0D040, 117: 0xE0C040, 121: 0xE09040, 125: 0xE06040,
    # event backgrounds (140..151) and their line/text colours (152..163), see mapTable[0]
}
for k, v in named.items():
    colours[k] = v
BG = [0x6090D0, 0x70A8E0, 0x80B8F0, 0x5080C0, 0x90C0E8, 0x406090,
      0x88B0D8, 0xA0C8F0, 0x507898, 0x6888B8, 0x304870, 0x78A0C8]
for e in range(12):
    colours[140 + e] = BG[e]            # sky behind event e
    colours[152 + e] = 0x000000 if (BG[e] >> 8 & 255) > 140 else 0xFFFFFF  # lines/text on it
for i in range(164, 190):
    colours[i] = hue(i)
ints(colours, 190)

# --- trackTable 2x21 bytes: per music track, row 0 = play length in 100 ms (restart timer),
# row 1 = priority (a track only interrupts one of lower priority). trackSounds: track -> N.mid.
LOOP, JINGLE, SFX = (200, 1), (40, 3), (8, 2)
tracks = [LOOP] * 3 + [SFX] * 15 + [JINGLE, JINGLE] + [SFX]   # 3: the player's action sound; 18/19 win/lose jingles
table([[t[0] for t in tracks], [t[1] for t in tracks]], 2, 21)
ints(range(21), 21)

# --- speedDelays: frame delay in ms for speed steps 0..9 (options screen), default step 1.
ints([130, 110, 100, 90, 80, 70, 60, 50, 45, 40], 10)

# --- mixTable: 256-entry XOR key for the saved record (bytes; any fixed values work).
x = 12345
key = []
for _ in range(256):
    x = (x * 1103515245 + 12345) & 0x7FFFFFFF
    key.append(x >> 16 & 255)
ints(key, 256)

# --- levelLayouts 51x63: stage rows [n, cols, rows, kind[n], x[n], top row[n], w[n], h[n]],
# 16-px cells, n <= 12. kind 0 = solid block; other kinds pick a block type through the
# mapTable[48] weights. buildStage writes a stage from slot 2 on (the runner's from descriptionSeen[33]);
# slots 0 and 1 are the side walls.
def stage(cols, rows, boxes):
    n = len(boxes)
    assert n <= 12
    cols_ = [[b[i] for b in boxes] for i in range(5)]
    return [n, cols, rows] + sum(cols_, [])
layouts = [[] for _ in range(51)]
FLOOR = lambda c, r: (0, 0, r - 1, c, 1)
for s in range(9):                      # block-stage arenas 0..8 (events of type 0/6)
    c, r = 20, 12
    layouts[s] = stage(c, r, [FLOOR(c, r),
                              (0, 3, 8, 4, 1), (0, 13, 8, 4, 1), (1, 8, 5, 4, 1), (1, 2, 3, 3, 1), (1, 15, 3, 3, 1)])
# level types 1..3: first part 9 (type 2) or 10 (types 1, 3), second part 11, above it (type 2,
# climbing) or below it (types 1, 3, descending).
# Special blocks are drawn from the pictures loadGameStage loads per event: event 2 (type 2) the
# pulley's, events 3 (type 1) and 8 (type 2) those of all four, event 10 (type 9) none. Layout 9 is
# built by type 2 alone (events 2 and 8), 16..23 by types 1 and 2 (events 2, 3, 8; updateGame): their
# boxes roll plain blocks or pulleys (kinds 5, 6). Layout 11 stays plain. Layout 10 is built only by
# type 1 (event 3; type 3 is used by no event): its shelves roll the pulley, thorn or reverse block (kinds 7, 8).
# A jump (23) rises 90 (dy 20+16+12+8+4, x1.5 by lookupValue, x(8+2)/10 for item 0's speed nibble)
# and moves 6 a frame; the second jump (24, 'up' again while in 23) 75 more. A solid block stops a
# head from below and pushes a body that overlaps it out sideways; a pulley is passed from below.
# Layout 9: the player starts at x 96, y -448 (setupLevel) and lands on the row-8 shelf (top -448,
# at the camera's line: all height above it scores). Over the floor, shelves of 7 cells with a
# 3-cell gap on alternate sides, 80 and 64 apart (the head clears the shelf above by 6 or more):
# from the wall end under the gap above, a diagonal jump ('1'/'3') clears the gap and lands on the
# shelf (the body is pushed out into the gap until the feet are above it). Layout 11's first shelf
# (16..128, top -592, built over layout 9 at -288) is 80 above row 4, whose right end is under its
# gap. A pulley here carries the climber toward its wall end, where the gap above is (kind 5 rolls
# the one to the right, 6 to the left).
layouts[9] = stage(12, 18, [(6, 0, 17, 12, 1), (5, 4, 12, 7, 1), (6, 1, 8, 7, 1), (5, 4, 4, 7, 1)])
# shelves every 4 rows with the gap on alternate sides (3 cells wide: the side walls push the
# player 22 in, the shelves test a half width of 15): standing still stays put, walking off the
# open end drops to the next shelf. Event 3 (type 1) starts in row 10 and scrolls down through
# rows 11 and 16..23 (updateGame builds one of those per 288 units scrolled). In 16..23 a shelf may be
# a pulley (one-way: landed on from above, jumped through from below) that carries the player toward
# its gap (layout kind 5 rolls the right one, 6 the left): one toward the wall would hold a walking player there (9 px a
# frame against his 6).
shelves = lambda right, left: stage(12, 18, [(left if k % 2 else right, 1 if k % 2 == 0 else 4, 17 - 4 * k, 7, 1) for k in range(5)])
layouts[11] = shelves(0, 0)
# Layout 10 is event 3's first part: kind 7 (gap on the right) or 8 (gap on the left) rolls a plain block,
# the pulley toward the gap, a thorn or reverse block. Not the jump block: a player lands on a shelf at
# its wall end, under the gap above, and a jump there throws him back up through it onto the shelf he
# came from, again and again, while each landing refills the time. The player is set down on shelf 2
# (setupLevel: posY[0] = -288 - screenCenterY, its top at -432); it stays plain (kind 0), since a
# pulley or reverse block there would carry or drop him down, and score, before any key.
layouts[10] = shelves(7, 8)
layouts[10][3 + 2] = 0
for s in range(16, 24):
    layouts[s] = shelves(5, 6)
# runner stages 29, 30 (start), then 28..50 drawn at random for each further stretch (updateGame
# case 5: buildStage(randomInRange(28, 51))): long floor with gaps and steps
run = [(0, 0, 9, 12, 1), (0, 14, 9, 10, 1), (0, 26, 9, 14, 1), (3, 8, 6, 3, 1), (3, 20, 6, 3, 1), (0, 32, 7, 4, 1)]
# the runner's steps are layout kind 3: each build rolls a pulley (either way), jump, thorn or
# reverse block (mapTable[48] row 3; their images load for events 3, 5 and 8)
for s in range(28, 51):
    layouts[s] = stage(40, 10, run)
# block stages of events 4 (row 26) and 7 (row 27): a floor narrower than the screen,
# so the computer characters stay within the player's reach; event 4's is wider (14 of the
# 240 screen's 15 cells), room for its bystander to stay out of the way of the player's hits
layouts[26] = stage(14, 8, [FLOOR(14, 8)])
layouts[27] = stage(9, 8, [FLOOR(9, 8)])
table(layouts, 51, 63)

# --- startPoints 51x58: [n, kind[n], x[n], y[n]]; kind 0 = player start cell, 4 = bonus
# (boss) slot; y is the stage row the feet stand on.
targets = [[] for _ in range(51)]
for s in range(9):
    targets[s] = [3, 0, 4, 4, 9, 4, 15, 11, 7, 7]
for s in range(28, 51):
    targets[s] = [1, 4, 20, 5]
targets[26] = [1, 0, 6, 7]
targets[27] = [1, 0, 3, 7]            # player in the middle of the floor
table(targets, 51, 58)

# --- spawnPoints 51x13: spawn cells of computer characters [m <= 6, x[m], y[m]].
spawns = [[] for _ in range(51)]
for s in range(9):
    spawns[s] = [4, 3, 16, 9, 5, 10, 10, 4, 7]
spawns[26] = [2, 2, 11, 6, 6]
spawns[27] = [2, 2, 6, 6, 6]           # (re)spawn on the floor either side of him
table(spawns, 51, 13)

# --- patternTable 74x7: key-duel patterns, row 2n = expected key codes (16 left, 17 right,
# 18 up, 19 down, 20 fire, 126 = toward facing), row 2n+1 = action the player must be in.
SAFE = [[20, 20, 20], [126, 20, 20], [18, 18, 20]]   # 126 126 turns walk into run, 18 20 20 cannot chain in the air: left out
# no 'down' first: it leaves the standing player standing, which counts as a miss. A key must come
# while the previous action runs (4 frames for 4 and 6): a player back at action 0 mid-row misses.
def acts(k):                            # the action each key puts the player in (updateLevelSelect)
    out, a = [], 0
    for key in k:
        if key == 20:                   # fire: combo 4, 6, 8 on the ground, 15 in the air
            a = 15 if a in (23, 24) else {4: 6, 6: 8}.get(a, 4)
        elif key == 18:                 # up: up-attack 11 out of 4 or 6, else jump 23, then 24
            a = 11 if a in (4, 6) else 24 if a == 23 else 23
        else:                           # toward the facing: side special 9 out of 6, else walk
            a = 9 if a == 6 else 1
        out.append(a)
    return out
# The duel draws a pattern by its score (updateGame): under 10 from 0..8, under 30 from 8..16,
# under 40 from 16..24, then from 24..36; the tutorial's duel (phase 5) plays 0, 1, 2, ... in
# turn to 10 points, and its practice (phase 3) plays pattern 10, keys fire then up
# (updateTurnState case 3 moves the player so: 4, then 11 out of 4; the check runs there only for
# steps 0 and 1, so the pattern has two keys). Higher bands: longer rows, ending in 11 or 9.
KEYS = [SAFE[n % 3] for n in range(10)] + [[20, 18]] + [SAFE[n % 3] for n in range(5)]
KEYS += [[[20, 20, 18], [20, 20, 126], [126, 20, 18]][n % 3] for n in range(8)]           # 16..23
KEYS += [[[126, 20, 20, 20], [126, 20, 20, 18], [126, 20, 20, 126]][n % 3] for n in range(13)]  # 24..36
assert len(KEYS) == 37 and all(len(k) <= 7 for k in KEYS)
pat = []
for k in KEYS:
    pat += [k, acts(k)]
table(pat, 74, 7)

# --- attachX/attachY: hand point (worn item) per body pose 0..79; backAttachX/backAttachY: second
# overlay point, -127 = none.
ints([6] * 80, 80)
ints([-20] * 80, 80)
ints([-127] * 80, 80)
ints([-127] * 80, 80)

# --- effectFrames 16x8: effect kinds, byte 0 = frame count, bytes 1..7 = effect image per frame
# (image 300 + v, -1 none).
EFF = [0, 1, 4, 5, 6, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19]
shapes = [[4] + [EFF[k]] * 4 + [-1] * 3 for k in range(16)]
# Kind 4 is the combo counter (queueEvent(0, 4) on a player's hit, eventTimer 6 down to 1, eventValue = the
# combo count): drawWorld draws the count and its label (image 74), rising, only where the byte is 99.
shapes[4] = [6] + [99] * 6
# Kinds 2, 3, 12..15 are queued by nothing: they are the attack trails (ACT below, flag 32), read at
# byte actorTimer, which the draw sees after the frame's count-down (0 on an action's last frame), so
# every byte holds the image; drawWorld shows 12 and 14 only on the ground.
for k in (2, 3, 12, 13, 14, 15):
    shapes[k] = [EFF[k]] * 8
# Kind 9 is the countdown over a bomb (queueEvent(unit, 9) at objLife 11): drawWorld starts it at
# byte 6 and counts down, drawing the byte minus 100 as digits (images 194..203), so 3 3 2 2 1 1.
shapes[9] = [6, 101, 101, 102, 102, 103, 103]
table(shapes, 16, 8)

# --- mapTable 49x230: configuration rows.
mt = [[] for _ in range(49)]
# row 0: per levelId e (0 hub, 1..10 events, 11 online match), twelve-byte blocks:
#   +0 stage row, +12 level type, +24 flag, +36 time in 10-frame steps, +48 units - 1,
#   +60 bonus counter, +72.. colours (background, lines, 3 spare), +132 score format,
#   +144.. scoring: points per hit, per action, penalty, spawn start, spawn min, spawn step.
TYPE = [4, 12, 2, 1, 0, 5, 6, 0, 2, 7, 9, 10]   # from the images each event loads (loadGameStage, loadUnitsByMode)
# event 10 is 9: setupLevel's case 10 drops its bomb between the pillars type 9 puts in units 1..10, and
# it loads the pillars' end caps (300 + 27, 28). Event 8 is 2, a climb scored 1 per 30 units scrolled in
# its Feet unit: it loads the bombs' warning marks (71) like event 3, but not the digits and scale
# label that type 1 draws (JavaNum, 43/1956: event 3 only)
STAGE = [0, 0, 13, 13, 26, 29, 1, 27, 13, 0, 0, 0]
TIME = [255, 15, 15, 15, 20, 15, 15, 20, 15, 15, 15, 15]
UNITS = [0, 3, 3, 3, 3, 8, 3, 3, 6, 3, 5, 1]   # hub 0: booth actors 1..3 must keep objLife 0 (bubble timer; landing needs objLife[2] == 0)
# 8: types 1/2 keep units in pairs (setUnitSlot: 1-2 characters, 3-4 pickups, 5-6 bombs), so 7 units;
# 10: setupLevel's case 10 makes it 11 + 5 = 16 units (all of unitType), bombs in 11..15: one lives about
# 53 frames (its fuse) while they come down to every 10 frames
# event 4: units 1, 2 fight, 3 and up are bystanders (setupLevel's case 4: objLife bit 4, picture 36);
# they never engage, and the player's hit on one ends the run (playerShoots). One bystander: he walks
# up to the player, who must have him behind him (hits reach forward only) to strike
FORMAT = [0, 4, 0, 5, 1, 2, 3, 1, 5, 4, 0, 6]   # unit image 39 + format - 1 must be the one loadUnitsByMode loads
# 11: the online points, a count with no icon (6: the hub's booth 10 label, the records' points row); the
# match itself draws its time by levelType 10 (drawLabels, updateGame) and never reaches the choice bar
HIT = [10, 10, 10, 10, 2, 10, 10, 2, 10, 10, 20, 10]   # time added per hit; 4, 7: hitting all along must not hold the time bar full
# 10 (type 9): the player's hits reach only the bombs (playerShoots skips the pillars); one still above the
# pillar tops takes 1000 and is gone at once, adding HIT + per action (+156, 5). A standing player can't strike
# one coming down on him (it lands on his head and goes off), but the up-attack (fire, up) rises into it. One
# falls every 41 frames at first (+180: 40): at 20 + 5 a bomb, 150 + 25 x 4 = 250 frames pass the goal's 240
# (mapTable[1]) for a player who strikes four of the first six out of the air; at 10 + 5 all six give 240 and
# an empty bar. Per action stays 5: a pillar a blast brings down pays it too. A landed bomb takes HIT per hit
# (80 of life, ~10 a hit) but its blast wears the pillars and costs the player the penalty (+168, 2).
blocks = [STAGE, TYPE, [0] * 12, TIME, UNITS, [0] * 12,
          [140 + e for e in range(12)], [152 + e for e in range(12)], [3] * 12, [0] * 12, [3] * 12,
          FORMAT, HIT, [5] * 12, [2] * 12, [40] * 12, [10] * 12, [5] * 12]
mt[0] = sum(blocks, [])
mt[1] = [0, 3, 120, 10, 10, 10, 3, 5, 5, 1, 120, 3]   # target per event to unlock the next booth
# events 2 and 10 score time (format 0, 1 point per 2 frames, 75 for the 150-frame bar when
# standing still), shown as minutes:seconds, and their intro shows the goal / 60: so the goal is
# whole minutes, 120 (2), which needs the bar refilled: each landing from a jump does in event 2
# (+2 x points per hit, types 1..3), hitting bombs in event 10 (HIT above). Event 10's run also ends
# when a bomb gets below the pillar tops with the player on them (updateGame case 9: through a gap a
# blast has made, or knocked off the row's end), or when he falls off the row. Event 3 scores 1 per 60 units
# descended, event 8 1 per 30 climbed (updateGame): its camera line is the spawn height -448 (the
# first frame scrolls 16), the start shelf's top; the jump to layout 9's row 4 peaks 90 above it
# (3), the jump from there into layout 11's first shelf 64 + 90 (5): two shelves climbed, some 40
# of the 150 frames (landings add 20). Past that shelf the computer characters setUnitSlot puts on
# each layout stand on layout 11's shelves and must be fought through (some 30 s more per shelf).
# (event 9: one block broken, worth its cells (playerShoots: runScore += cells); the belt carries the
# player right at 9 px a frame against a walk of 6, so a second block is seldom reached)
# row 2: per-event flags (levelStats.flags). Bit 0x2: the end of the event (mode 107) runs checkAchievements,
# which has items for events 1 (a score of 0: item 20; 77 or more: 18), 4 (no hit at all: 25; 50 or
# more: 21), 7 (100 or more: 3) and 9 (exactly 100: 14). Bit 0x4: a type-0 unit spawned by setUnitSlot
# carries, one at a time and with 5%, the item setUnitSlot names for events 2 (11), 3 (23), 5 (17) and
# 6 (1); it drops it when knocked out, and the player picks it up. No other bit is read.
mt[2] = [0, 2, 4, 4, 2, 4, 4, 2, 0, 2, 0, 0]
mt[3] = list(range(10))                             # unlock order of the ten booths
mt[4] = [5, 72, 74, 76, 78, 80]                     # title intro: last image shown per stage
for k in range(5):
    mt[5 + k] = [0, 0] * 10                         # title image offsets per stage
mt[10] = [40] * 6                                   # main-menu row half widths (x1.5)
mt[11] = [0, -3, -6, 0]                             # selected-row bounce offsets
mt[12] = [60] * 13                                  # speech bubble width per hub character
mt[13] = [30] * 13                                  # speech bubble height
for c in range(13):                                 # hub characters: static, animated, wobble parts
    mt[14 + c] = [1, c % 45, 0, 0]
mt[27] = [len(k) for k in KEYS]                    # duel pattern lengths, one per pattern (the icon row, the last step)
mt[28] = [4, 8, 12, 16, 20, 24]                     # breakable block heights
mt[29] = [9, 9, 11, 9, 10, 9, 9, 9, 12, 12, 12, 9]         # soft-key icon per label: images 88..91 (All.dat)
mt[30] = [30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30]  # rank title widths
for r in range(11):
    mt[31 + r] = [1, 32 + r]                        # rank title: glyph count, glyph images 79+g (InfoData1)
# rows 42/43: a computer character's weight for choice c is mt[42][c] + mt[43][c] x its level (objLife
# bits 12-15); updateGame then adds to, or zeroes, single choices and picks one; row 44 turns it into
# the action. Choices 1, 3, 7 face left, 2, 4, 8 right. 0 stand; 1/2 walk and 3/4 run (toward the
# player, or away for a unit with bit 2); 5 the jump (weight 20 on the ground, 0 in the air); 6 the
# second jump (+20 in the air unless already in 24: no weight of its own, or 24 would chain in the
# air); 7/8 the airborne run (they gain only in the air: the run's weight, or 30 with the player below
# within 60): a fall (19) that carries it by its facing, so none of their own either. On an attack
# (within reach, 30 + 10 x level percent) only 9..15 stay on the ground, 14..16 in the air:
# 9..13 the ground attacks 4, 6, 8 (fire combo), 9 (side special), 11 (up-attack); 14/15 the attacks
# 15, 17 (the player's own from the ground and in the air); 16 the stomp 13 (air only, +10).
mt[42] = [5] * 6 + [0] * 3 + [5] * 8
mt[43] = [5] * 6 + [0] * 3 + [5] * 8
mt[44] = [0, 1, 1, 2, 2, 23, 24, 19, 19, 4, 6, 8, 9, 11, 15, 17, 13]  # choice -> action
mt[45] = [0, 1, 2, 3, 4]                            # pause menu icons
# duel tutorial steps, read through descriptionSeen[59]: 0 the question ("Yes" reads the next
# entry), 1 a text step (the next entry is read once it is paged through), 2 fire practice,
# 3 the pattern-10 practice, 4 the '*' practice, 5 the duel. A finished practice goes back to a
# text step one entry on without reading it (updateGame): those entries (3, 6, 9) hold 1. Each
# text step moves the line (descriptionSeen[57], lang 172 + n) one on: line 2 comes after the
# fire practice (its text step blinks the time bar) and line 7 last (it ends the power-up).
mt[46] = [0, 1, 2, 1, 1, 3, 1, 1, 4, 1, 1, 5]
mt[47] = [0, 1, 2, 3, 4, 5]                         # main-menu order: play, records, options, help, about, exit
mt[48] = sum([[50, 30, 20, 0, 0, 0, 0, 0, 0, 0] for _ in range(23)], [])  # block kind weights
mt[48][30:40] = [0, 0, 0, 20, 20, 20, 20, 20, 0, 0]  # kind 3: pulley right/left, jump, thorn, reverse
mt[48][50:60] = [30, 0, 0, 70, 0, 0, 0, 0, 0, 0]     # kind 5: plain or pulley right
mt[48][60:70] = [30, 0, 0, 0, 70, 0, 0, 0, 0, 0]     # kind 6: plain or pulley left
# kinds 7, 8 (layout 10): buildStage turns pick 3 into block 6 (pushes a standing unit right), 4 into 5
# (left), 6 into the thorn (2), 7 the reverse block (7); each of the four as likely. Only the pulley
# toward the shelf's gap: one toward the wall pins a walking player there (9 px a frame, his 6)
mt[48][70:80] = [25, 0, 0, 25, 0, 0, 25, 25, 0, 0]  # kind 7: plain, pulley right, thorn, reverse
mt[48][80:90] = [25, 0, 0, 0, 25, 0, 25, 25, 0, 0]  # kind 8: plain, pulley left, thorn, reverse
table(mt, 49, 230)

# --- pieceOffsets: 5 effect frames x three (x, y) offsets.
ints([0, -8, -6, -4, 6, -4] * 5, 30)

# --- attributeTable: 4 stat nibbles per item (damage, speed, time bonus, strength), 32 items.
sizes = []
for i in range(32):
    sizes += [2 + i % 3, 2 + i // 8 % 3, i % 4, 3 + i % 2]
row(sizes, 128)

# --- per-action animation (42 actions): actionLengths = frame count, actionStepStart = start in
# the per-frame tables, actionParams at actionParamStart = [flags, next, effect, attack, from, to,
# damage...]. Per frame (lookupValue kinds 0/1/2): stepFrames = body pose, stepDX = dx
# (x1.5, by facing), stepDY = dy upward. actorTimer counts a frame down from the count to 1, so
# the per-frame lists below are given in time order and written reversed.
# Flag bits (read via objLayer / updatePlayer): 1 = at the end go to `next` (or 19 if nothing
# underfoot), otherwise restart the unit's default action (resumeAction); 4 = no gravity; 8 = needs
# ground (falls into 19 when unsupported); 16 = hold the last frame and bounce into 21 on landing
# (the hub needs this for 19: landing in a booth calls markVisited only for a unit with bit 16).
# Jumps and falls (19, 23, 24) move by their dx as the jump key left moveMode: standing 0, walking x1,
# running x2. Actions (from updateLevelSelect / updatePlayer): 0 stand, 1 walk, 2 run, 3 dash, 4/6/8 fire
# combo, 9 side special, 11 up-attack, 13 stomp, 15/17 air attacks, 19 fall, 21 land, 23 jump,
# 24 second jump, 25 charge, 26 turn-out, 27..30 hit, 32..40 knocked/dizzy, 41 out.
GROUND, AIR, HOLD, CHAIN = 8, 16, 16, 1
ACT = {  # action: (flags, next, frames, dx per frame, dy per frame, attack)
    0: (GROUND, 0, 4, 0, 0, 0),
    1: (GROUND, 0, 4, 4, 0, 0),
    2: (GROUND, 0, 4, 8, 0, 0),
    3: (CHAIN, 0, 4, 12, 0, 0),
    4: (GROUND | CHAIN, 0, 4, 1, 0, 1),
    6: (GROUND | CHAIN, 0, 4, 1, 0, 1),
    8: (GROUND | CHAIN, 0, 5, 2, 0, 1),
    9: (GROUND | CHAIN, 0, 5, 6, 0, 1),
    11: (CHAIN, 0, 5, 1, [16, 12, 8, 4, 0], 1),
    13: (AIR, 0, 3, 0, -10, 1),
    15: (CHAIN, 0, 4, 2, 0, 1),
    17: (CHAIN, 0, 4, 2, 0, 1),
    19: (HOLD, 19, 2, 4, 0, 0),
    21: (GROUND | CHAIN, 0, 2, 0, 0, 0),
    23: (CHAIN, 0, 6, 4, [20, 16, 12, 8, 4, 0], 0),
    24: (CHAIN, 0, 6, 4, [18, 14, 10, 6, 2, 0], 0),
    25: (GROUND, 0, 6, 0, 0, 0),
    26: (CHAIN, 0, 4, -4, 0, 0),
    41: (0, 41, 2, 0, 0, 0),     # no bit 16: landing would turn it into 21 and the knock-out never ends
}
for a in range(27, 41):
    ACT[a] = (CHAIN, 0, 4, -3, 0, 0)            # knocked back, then stand (or fall)
# Powered (unitType[0] = 1, after '*' on a full gauge) lookupValue reads the row after 4, 6, 9, 11, 13,
# 15 and 17 for all of it: frames, poses, flags, moves, trail, reach and hit window. isInRange still
# needs the attack byte of the action itself, and playerShoots reads the damage from that action's
# row at the powered actorTimer, so each powered window stays within the action's own frames.
for a in (4, 6, 9, 11, 15, 17):                 # the same moves; they share the action's actionParams entry
    ACT[a + 1] = ACT[a]                         # 10: shakes at actorTimer 2..4, hits all ahead at <= 5
# 14: the powered stomp keeps 13 on landing (no bit 16, which turns a landing into 21), falling fast;
# at actorTimer 3 on a platform updateGame makes the units on it dizzy (38); it hits in 3..1 (13's frames)
ACT[14] = (CHAIN, 0, 7, 0, -10, 1)
WINDOW = {14: 3}
# Flag 32: drawWorld draws the action's trail, effectFrames row `effect` at byte actorTimer (so <= 7
# frames). 12 and 14 show only on the ground: 12 for the up-attack as it leaves it, 14 for the
# powered stomp once landed.
TRAIL = {4: 2, 6: 2, 8: 2, 9: 3, 11: 12, 13: 15, 14: 14, 15: 13, 17: 13}
POSES = [p for p in range(80) if p not in (34, 60, 64, 71)]
counts, starts, poses, dxs, dys, look, lstart = [], [], [], [], [], [], []
for a in range(42):
    flags, nxt, F, dx, dy, attack = ACT.get(a, (GROUND, 0, 4, 0, 0, 0))
    dx = dx if isinstance(dx, list) else [dx] * F
    dy = dy if isinstance(dy, list) else [dy] * F
    counts.append(F)
    starts.append(len(poses))
    poses += [POSES[(a * 2 + k) % len(POSES)] for k in range(F)][::-1]
    dxs += dx[::-1]
    dys += dy[::-1]
    if a - 1 in (4, 6, 9, 11, 15, 17):
        lstart.append(lstart[a - 1])
        continue
    lstart.append(len(look))
    look += [flags | (32 if a in TRAIL else 0), nxt, TRAIL.get(a, 0), attack]
    if attack:
        look += [1, WINDOW.get(a, F)] + [10] * WINDOW.get(a, F)
assert len(poses) <= 227 and len(look) <= 232, (len(poses), len(look))
ints(counts, 42)
ints(starts, 42)
ints(poses, 227)
ints(dxs, 227)
ints(dys, 227)
ints(look, 232)
ints(lstart, 42)

ints([], 3)                                          # skipped by the reader
ints([], 6)                                          # skipped by the reader
# --- colour descriptors for recoloured palette images: [type, colour...] (type 2 = 2-entry
# palette, 3 = 4-entry), in readArrays order.
D3 = [2, 3, 0]
D5 = [3, 3, 0, 51, 90]
for size in [3] * 8 + [5] * 3 + [3] * 3 + [5] * 2 + [3] * 2 + [5] + [3] * 2 + [5] * 4 + [3] + [5] * 5 + [3] + [5] + [3]:
    ints(D3 if size == 3 else D5, size)
ints([], 3)                                          # skipped by the reader

assert len(out) == 26968, len(out)
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'arrinit.dat')
with open(path, 'wb') as f:
    f.write(out)
