#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: blank single-colour images,
the animation files TileMap.readFrom reads, small MIDI tracks and the text GameCanvas.loadText reads.
Run from the project root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# name: (width, height, colour). Sheet sizes follow the parts the animation files cut from them.
IMAGES = {
    'sp0.png': (128, 64, (200, 40, 40)), 'sp1.png': (128, 64, (40, 40, 200)), 'sp2.png': (200, 60, (230, 200, 60)),
    't1.png': (200, 100, (150, 110, 60)), 't2.png': (99, 82, (210, 190, 140)), 't3.png': (32, 32, (90, 70, 40)),
    'g0.png': (160, 60, (120, 0, 0)), '16.png': (40, 48, (250, 220, 180)),
    '0.png': (39 * 32, 16, (170, 150, 110)), '14.png': (40, 36, (20, 60, 20)), '15.png': (32, 16, (230, 230, 0)),
    '19.png': (48, 24, (200, 60, 60)), '20.png': (64, 32, (60, 160, 60)), '23.png': (64, 32, (200, 200, 200)), '24.png': (64, 32, (180, 180, 180)),
}
PALETTE = [(60, 120, 200), (200, 120, 60), (120, 200, 60), (200, 60, 120), (60, 200, 200), (200, 200, 60),
           (140, 60, 200), (60, 140, 60), (200, 100, 100), (100, 100, 200)]

# Animation files: for each animation group the image it cuts its part from, the part's size and
# its number of frames. Image indices are loaded (stageImageIds) in every stage where the sprite
# is drawn; groups that must finish before the code goes on have 4 frames.
def groups(count, image, w, h, longer=()):
    return [(image, w, h, 4 if g in longer else 1) for g in range(count)]


def chase(g):
    """helicar.dat: the helicopter (0, 2 downed, 4 hit, 9 hovering), the car (1, 3 hit, 5 throwing),
    the thrown bomb (6), the missile (7, 8 its blast) and the gun's shots (10)."""
    part = {0: (20, 64, 32), 2: (20, 64, 32), 4: (20, 64, 32), 9: (20, 64, 32), 1: (19, 48, 24), 3: (19, 48, 24),
            5: (19, 48, 24), 6: (21, 8, 8), 7: (22, 16, 8), 8: (22, 32, 16), 10: (10, 8, 4)}[g]
    return part + (4 if g in (2, 3, 4, 5, 8) else 1,)


def city(g):
    """item1.dat: buildings (2 to 6, 10), manholes (8 shut, 12 and 14 opening, 9 open, 13 closing)
    and falling bombs (11)."""
    if g in (8, 9, 12, 13, 14):
        return (18, 32, 16, 4 if g in (12, 13, 14) else 1)
    return (18, 8, 16, 1) if g == 11 else (18, 32, 48, 1)


ANIMS = {
    'sadamu.dat': groups(17, 5, 16, 32, longer=(14, 16)),        # the player
    'usArmy.dat': groups(18, 5, 12, 32, longer=(2, 5, 8, 11)),   # soldiers; turns wait for the end
    'npc.dat': groups(6, 5, 16, 32),                             # scene people, title planes (4)
    'chr.dat': groups(8, 16, 40, 48),                            # dialog portraits, image 16
    'item1.dat': [city(g) for g in range(15)],
    'item2.dat': [(11, 32, 32, 4), (11, 24, 16, 4), (11, 32, 32, 1), (11, 32, 32, 1), (11, 16, 16, 4),
                  (11, 32, 32, 1)],                              # blast 0, splash 1, smoke 4, room 0's items
    'bs.dat': groups(1, 12, 16, 8),                              # bomb shadows
    'item3.dat': groups(1, 1, 8, 4),                             # cigarettes
    'helicar.dat': [chase(g) for g in range(11)],
}
for n, image in enumerate([2, 3, 4, 6, 7, 8, 9, 17, 2, 3]):
    ANIMS['b%d.dat' % (n + 1)] = groups(2, image, 32, 32)       # map objects: standing 0, broken 1


def anim(name, groups_of):
    """Each group's frames draw its part, the frame's number of pixels lower, so frames differ."""
    parts = sorted(set((image, w, h) for image, w, h, frames in groups_of))
    frames = sorted(set((parts.index(g[:3]), f) for g in groups_of for f in range(g[3])))
    data = struct.pack('>h', len(parts)) + b''.join(struct.pack('>5h', image, 0, 0, w, h) for image, w, h in parts)
    data += struct.pack('>h', len(frames))
    for part, f in frames:
        image, w, h = parts[part]
        data += struct.pack('>h4h', 1, part, -w // 2, -h + f, 0) + struct.pack('>hhh', 0, 0, 0)
    data += struct.pack('>h?', len(groups_of), False)
    for image, w, h, count in groups_of:
        ids = [frames.index((parts.index((image, w, h)), f)) for f in range(count)]
        data += struct.pack('>h', count) + b''.join(struct.pack('>h', i) for i in ids)
    write(name, data)


def midi(name, note):
    track = bytes([0, 0x90, note, 80, 96, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def text(lines):
    """text.txt: UTF-16BE, each line its marker then its text, ended by CR LF; text.txb: a short
    count, then each line's byte offset as a short."""
    body, offsets = b'', []
    for line in lines:
        offsets.append(len(body))
        body += (line + '\r\n').encode('utf-16-be')
    write('text.txt', body)
    write('text.txb', struct.pack('>h', len(offsets)) + b''.join(struct.pack('>h', o) for o in offsets))


# ---- maps: /map0.dat to /map5.dat, 20 x 20, read by GameCanvas.loadMap ----
FLOOR, BORDER, DOOR = 9, 0, 28
# The door code crosses by the direction of the move: up (row - 1), down (row + 1), left
# (column - 1), right (column + 1). A door on the edge leads to the room whose door lies on the
# opposite edge at the same column (up and down) or row (left and right).
DOORS = {  # room: [(side, first, last, to)]
    0: [('up', 9, 10, 5), ('right', 4, 5, 3), ('down', 9, 10, 1)],
    1: [('up', 9, 10, 0), ('right', 16, 17, 2), ('left', 10, 11, 4)],
    2: [('up', 5, 6, 3), ('left', 16, 17, 1)],
    3: [('down', 5, 6, 2), ('left', 4, 5, 0)],
    4: [('right', 10, 11, 1)],
    5: [('down', 9, 10, 0)],
}
# Object codes each room holds: 40-52 (buildings, buildingSlots), 1-13 (room 0 items,
# itemSlots), 54-70 (props and manholes, propSlots).
CODES = {0: list(range(40, 45)) + list(range(1, 14)) + list(range(54, 57)), 1: list(range(40, 48)) + list(range(54, 67)),
         2: list(range(40, 50)) + list(range(54, 63)), 3: list(range(40, 53)) + list(range(54, 71)),
         4: list(range(40, 43)) + [54, 55], 5: list(range(40, 45)) + [54]}


def area(x1, y1, x2, y2):
    return {(x, y) for x in range(x1, x2 + 1) for y in range(y1, y2 + 1)}


# Tiles kept free of objects: walking lanes to the doors and zones, the zones, the targets, the
# cigarettes, the start and retry tiles, and the soldiers' places (npcRoutes).
KEEP = {
    0: area(1, 8, 18, 11) | area(8, 1, 11, 18) | area(3, 9, 7, 13) | area(2, 3, 8, 3) | area(4, 5, 4, 5)
       | area(8, 5, 8, 8) | area(15, 8, 15, 8) | area(16, 2, 16, 7) | area(4, 10, 4, 15) | area(15, 9, 15, 15)
       | area(3, 16, 3, 16) | area(9, 15, 9, 15),
    1: area(1, 8, 18, 12) | area(8, 1, 12, 18) | area(12, 15, 18, 18) | area(1, 0, 3, 3) | area(15, 4, 17, 7)
       | area(5, 1, 5, 10) | area(11, 3, 11, 8) | area(17, 6, 17, 6) | area(2, 13, 2, 13) | area(3, 17, 15, 17)
       | area(17, 15, 17, 15) | area(1, 9, 1, 9),
    2: area(1, 8, 18, 11) | area(4, 1, 7, 11) | area(1, 15, 8, 18) | area(15, 3, 15, 3) | area(17, 3, 17, 7)
       | area(1, 7, 1, 7) | area(3, 4, 3, 8) | area(7, 5, 7, 5) | area(9, 9, 9, 14) | area(13, 14, 13, 14)
       | area(10, 17, 15, 17) | area(5, 18, 5, 18) | area(17, 14, 17, 14),
    3: area(1, 2, 18, 5) | area(4, 6, 7, 18) | area(6, 12, 12, 14) | area(11, 14, 11, 16) | area(7, 7, 7, 13)
       | area(3, 6, 3, 6) | area(9, 9, 9, 9) | area(16, 8, 18, 8) | area(17, 10, 17, 10) | area(16, 11, 18, 11)
       | area(1, 16, 16, 16),
    4: area(1, 9, 18, 12) | area(1, 4, 3, 16) | area(4, 4, 18, 6) | area(17, 1, 18, 6) | area(8, 7, 8, 12)
       | area(7, 12, 7, 12) | area(2, 8, 9, 8) | area(12, 6, 12, 12) | area(13, 12, 13, 12) | area(8, 15, 8, 15),
    5: area(8, 1, 11, 18) | area(8, 7, 14, 11) | area(12, 1, 17, 4) | area(4, 2, 15, 2) | area(8, 6, 16, 6)
       | area(16, 3, 16, 16) | area(3, 3, 3, 16) | area(9, 12, 10, 12) | area(13, 12, 13, 12),
}


def place(room):
    """Puts each object on a free tile, none next to another, from the edges inward."""
    tiles_left = sorted((t for t in area(1, 1, 18, 18) if t not in KEEP[room]),
                        key=lambda t: (-max(abs(t[0] - 9.5), abs(t[1] - 9.5)), t[1], t[0]))
    placed = dict(FIXED.get(room, {}))
    for code in CODES[room]:
        if code in placed:
            continue
        for x, y in tiles_left:
            if not any((x + dx, y + dy) in placed.values() for dx, dy in ((0, 0), (1, 0), (-1, 0), (0, 1), (0, -1))):
                placed[code] = (x, y)
                break
        else:
            raise AssertionError('room %d: no tile left for object %d' % (room, code))
    return placed


MANHOLES = {0: (54, 55), 1: (56, 57, 62), 2: (57,), 3: (), 4: (54, 55), 5: ()}


# Edge tiles that are floor: stage 0's start (19, 10), and where stage 1's soldiers stand or walk.
OPEN = {0: [(19, 10), (0, 10)], 3: [(19, 8), (19, 11)]}
# Manholes where stage 1 can use them: beside the start in room 4, and in a soldier's outer sight.
FIXED = {4: {54: (2, 12), 55: (7, 14)}}


def tiles(room):
    kind = [[FLOOR] * 20 for _ in range(20)]
    obj = [[0] * 20 for _ in range(20)]
    for i in range(20):
        kind[0][i] = kind[19][i] = kind[i][0] = kind[i][19] = BORDER
    for side, first, last, to in DOORS[room]:
        for i in range(first, last + 1):
            x, y = {'up': (i, 0), 'down': (i, 19), 'left': (0, i), 'right': (19, i)}[side]
            kind[y][x], obj[y][x] = FLOOR, DOOR
    for x, y in OPEN.get(room, ()):
        kind[y][x] = FLOOR
    for code, (x, y) in place(room).items():
        obj[y][x] = code
    return kind, obj


def jdiv(a, b):
    """Java's integer division, which truncates toward zero."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b > 0) else -q


def jmod(a, b):
    return a - jdiv(a, b) * b


# GameCanvas.screenToCol/screenToRow/isEvenCell, to walk the maps as the game does.
def even(x, y):
    return jmod(x, 16) == 0 and jmod(y, 8) == 0 and (jdiv(x, 16) + jdiv(y, 8)) & 1 == 0


def to_tile(x, y):
    i, j = jdiv(x, 16), jdiv(y, 8)
    col, row = jdiv(j + i, 2), jdiv(j - i, 2)
    if even(x, y):
        return col, row
    i1, i2 = abs(jmod(x, 16)), abs(jmod(y, 8))
    if even(i * 16, j * 8):
        return (col if x > 0 or i2 > i1 // 2 else col - 1), (row if x <= 0 or i2 > i1 // 2 else row - 1)
    col3, row3 = jdiv(j + i - 1, 2), jdiv(j - 1 - i, 2)
    return (col3 + 1 if x > 0 and i2 > (16 - i1) // 2 else col3), (row3 + 1 if x <= 0 and i2 > (16 - i1) // 2 else row3)


def steep(x1, y1, x2, y2):
    dx, dy = x1 - x2, y1 - y2
    return 0 < dy < 8 and 0 < dx < 16 and abs(jdiv(dx * 1000, dy)) > 2000


# key: probe offset, step, direction argument of canMoveDirection, door shift
MOVES = {'up': ((10, -5), (6, -3), 0, (-272, 136)), 'right': ((10, 5), (6, 3), 1, (-272, -136)),
         'down': ((-10, 5), (-6, 3), 2, (272, -136)), 'left': ((-10, -5), (-6, -3), 3, (272, 136))}
CROSS = {('up', 0): 5, ('up', 1): 0, ('up', 2): 3, ('right', 0): 3, ('right', 1): 2, ('right', 4): 1,
         ('down', 0): 1, ('down', 3): 2, ('down', 5): 0, ('left', 1): 4, ('left', 2): 1, ('left', 3): 0}


def walk(room_tiles, start=(0, (19 - 10) * 16, (19 + 10) * 8)):
    """Every (room, tile) the player reaches on foot from the start of stage 0, crossing doors."""
    seen, todo, tiles_seen = {start}, [start], set()
    while todo:
        room, x, y = todo.pop()
        kind, obj = room_tiles[room]
        tiles_seen.add((room,) + to_tile(x, y))
        for name, ((px, py), (sx, sy), direction, (dx, dy)) in MOVES.items():
            col, row = to_tile(x + px, y + py)
            if not (0 <= col < 20 and 0 <= row < 20):
                continue
            t, o = kind[row][col], obj[row][col]
            passable = (0 < t < 16 or 18 < t < 40 and t not in (28, 36)) and (o in (0, DOOR) or o in MANHOLES[room])
            tx, ty, px, py = (col - row) * 16, (col + row) * 8, x + px, y + py
            edge = ((tx, ty + 6, px, py), (tx, py, px, ty - 6), (px, py, tx, ty - 6), (px, ty + 6, tx, py))[direction]
            if not passable and not steep(*edge):
                continue
            if o == DOOR:
                nxt = (CROSS[(name, room)], x + dx, y + dy)
            else:
                nxt = (room, x + sx, y + sy)
            if nxt not in seen:
                seen.add(nxt)
                todo.append(nxt)
    return tiles_seen


def maps():
    for room in range(6):
        kind, obj = tiles(room)
        data = bytes([0] * 5 + [20] + [0] * 3 + [20])
        for y in range(20):
            for x in range(20):
                data += bytes([0, 0, obj[y][x], kind[y][x]])
        write('map%d.dat' % room, data)


# Tiles the code walks to: stage zones (triggerZones, hintSpots, disguiseSpots), targets
# (objectiveTargets), the start, the cigarettes and the soldiers' places; all must be reachable.
REACH = {0: [(19, 10), (3, 12), (9, 15), (4, 12)],
         1: [(10, 11), (13, 11), (2, 8), (6, 8), (10, 8), (11, 8), (2, 1), (16, 5), (10, 12), (11, 11), (4, 8),
             (1, 9), (10, 13)],
         2: [(1, 16), (1, 18), (8, 9), (11, 9), (1, 17), (9, 9), (17, 14)],
         3: [(7, 7), (7, 13), (8, 13), (10, 13), (11, 14), (11, 16), (7, 10), (14, 2), (14, 3), (16, 3), (15, 3)],
         4: [(2, 5), (8, 7), (8, 12), (18, 1), (18, 3), (1, 15)],
         5: [(12, 8), (12, 10), (13, 9), (9, 12), (16, 2), (15, 1), (16, 1)]}


def check_maps():
    reached = walk({room: tiles(room) for room in range(6)})
    for room, points in REACH.items():
        for p in points:
            assert (room,) + p in reached, 'room %d: %s cannot be reached' % (room, p)


# ---- scenes: /triggersN.bin, read by GameCanvas.loadRecords and ByteTableReader.parse ----
# Conditions (evaluateCondition) and actions (executeCommand) by their codes.
TEXT_READ, SCENE, BEGIN_TURN, SPAWN, SET_ROOM, CENTRE, MOVE, END_TEXT = 6, 1, 9, 7, 6, 8, 4, 16


def record(phase, times, conditions, actions):
    """A record: its phase, how often it may run (-1 always), conditions and actions, each a
    code and its arguments."""
    def table(rows):
        return bytes([len(rows)]) + b''.join(bytes([len(r)] + [v & 0xff for v in r]) for r in rows)
    body = bytes([phase, times & 0xff]) + table(conditions) + table(actions)
    return bytes([len(body)]) + body


def scene(phase, first, last):
    """Shows text lines first to last, then ends the scene once the last one is read."""
    return [record(phase, 1, [], [(SCENE, first, last)]),
            record(phase, 1, [(TEXT_READ, last)], [(BEGIN_TURN,)])]


def triggers(name, records):
    write(name, struct.pack('>h', len(records)) + b''.join(records))


def line(n, marker):
    return '%s（台词%d）' % (marker, n)


# Stage 0: the opening (phase 0) scrolls line 0, then lines 1 and 2 are spoken; phases 1 to 7
# each show one line when the phase's zone is reached; phase 8 is the short opening that * skips to.
TEXT = [line(0, '0'), line(1, '1') + '…' * 40, line(2, '2')] + [line(n, str(n % 8 + 1)) for n in range(3, 11)]
STAGE0 = ([record(0, 1, [], [(SCENE, 0, 0)]), record(0, 1, [(TEXT_READ, 0)], [(SCENE, 1, 2)]),
           record(0, 1, [(TEXT_READ, 2)], [(BEGIN_TURN,)])]
          + [r for phase in range(1, 8) for r in scene(phase, phase + 2, phase + 2)] + scene(8, 10, 10))

# Stage 1 starts in room 4 at (1, 15) (phase 0, or phase 8 when * skips it); phases 1 to 5 each
# show one line when the phase's zone is reached.
START1 = [(SET_ROOM, 4), (CENTRE, 1, 15), (SPAWN, 0, 0, 2, 1, 15, 0, 0, 0)]
TEXT += [line(n, str(n % 8 + 1)) for n in range(11, 18)]
STAGE1 = ([record(0, 1, [], START1 + [(SCENE, 11, 11)]), record(0, 1, [(TEXT_READ, 11)], [(BEGIN_TURN,)])]
          + [r for phase in range(1, 6) for r in scene(phase, phase + 11, phase + 11)]
          + [record(8, 1, [], START1 + [(SCENE, 17, 17)]), record(8, 1, [(TEXT_READ, 17)], [(BEGIN_TURN,)])])

# Stage 2: the car (target 11), a soldier (target 10) and the player (target 0) appear; after a
# line the player walks to the car and the soldier away; after a second line the hint page opens.
TEXT += [line(18, '1'), line(19, '2')]
STAGE2 = [record(0, 1, [], [(SPAWN, 11, 0, 1, 4, 2, 0, 0, 0), (SPAWN, 10, 0, 0, 9, 2, 0, 0, 0),
                            (SPAWN, 0, 0, 2, 5, 6, 0, 0, 0), (SCENE, 18, 18)]),
          record(0, 1, [(TEXT_READ, 18)], [(MOVE, 0, 0, 4, 3, 9, 2, 1), (MOVE, 10, 0, 13, 2, 4, 2, 0), (SCENE, 19, 19)]),
          record(0, 1, [(TEXT_READ, 19)], [(END_TEXT, 0)])]
# Stage 3: three helicopters downed run record 0, which opens the credits.
STAGE3 = [record(0, 1, [], [(END_TEXT, 1)])]


def main():
    os.makedirs(OUT, exist_ok=True)
    sizes = {}
    for name, groups_of in ANIMS.items():
        anim(name, groups_of)
        for image, w, h, frames in groups_of:
            old = sizes.get(image, (0, 0))
            sizes[image] = (max(old[0], w), max(old[1], h))
    for n, (w, h) in sizes.items():
        if '%d.png' % n not in IMAGES:
            IMAGES['%d.png' % n] = (w, h, PALETTE[n % len(PALETTE)])
    for n in list(range(0, 13)) + [14, 15] + list(range(17, 25)):
        IMAGES.setdefault('%d.png' % n, (16, 16, PALETTE[n % len(PALETTE)]))
    for name, (w, h, rgb) in IMAGES.items():
        png(name, w, h, rgb)
    for track in range(4):
        midi('%d.mid' % track, 60 + track * 4)
    text(TEXT)
    check_maps()
    maps()
    triggers('triggers0.bin', STAGE0)
    triggers('triggers1.bin', STAGE1)
    triggers('triggers2.bin', STAGE2)
    triggers('triggers3.bin', STAGE3)


main()
