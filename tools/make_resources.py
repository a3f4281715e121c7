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
    '23.png': (64, 32, (200, 200, 200)), '24.png': (64, 32, (180, 180, 180)),
}
PALETTE = [(60, 120, 200), (200, 120, 60), (120, 200, 60), (200, 60, 120), (60, 200, 200), (200, 200, 60),
           (140, 60, 200), (60, 140, 60), (200, 100, 100), (100, 100, 200)]

# Animation files: image index, part size, and the number of frames of each group (a list, one
# entry per group). Image indices are loaded (stageImageIds) in every stage where the sprite is drawn.
def groups(count, frames=1, longer=()):
    return [4 if g in longer else frames for g in range(count)]

ANIMS = {
    'sadamu.dat': (5, 16, 32, groups(17, longer=(14, 16))),          # the player
    'usArmy.dat': (5, 16, 32, groups(18, longer=(2, 5, 8, 11))),     # soldiers; turns wait for the end
    'npc.dat': (5, 16, 32, groups(6)),                               # scene people, title planes (4)
    'chr.dat': (16, 40, 48, groups(8)),                              # dialog portraits, image 16
    'item1.dat': (18, 32, 48, groups(15, longer=(12, 13, 14))),      # buildings, bombs (11), manhole
    'item2.dat': (11, 32, 32, groups(6, longer=(0, 1, 4))),          # room 0 items, blast 0, splash 1, smoke 4
    'bs.dat': (12, 16, 8, groups(1)),                                # bomb shadows
    'item3.dat': (1, 8, 4, groups(1)),                               # cigarettes
    'helicar.dat': (19, 48, 24, groups(11, longer=(2, 3, 4, 5, 8))), # the chase
}
for n, image in enumerate([2, 3, 4, 6, 7, 8, 9, 17, 2, 3]):
    ANIMS['b%d.dat' % (n + 1)] = (image, 32, 32, groups(2))          # map objects: standing 0, broken 1


def anim(name, image, w, h, counts):
    """One sprite part; frame f draws it shifted f pixels, so frames of one group differ."""
    most = max(counts)
    data = struct.pack('>h5h', 1, image, 0, 0, w, h)
    data += struct.pack('>h', most)
    for f in range(most):
        data += struct.pack('>h4h', 1, 0, -w // 2, -h + f, 0) + struct.pack('>hhh', 0, 0, 0)
    data += struct.pack('>h?', len(counts), False)
    for c in counts:
        data += struct.pack('>h', c) + b''.join(struct.pack('>h', f) for f in range(c))
    write(name, data)
    return w, h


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


TEXT = ['1……']


def main():
    os.makedirs(OUT, exist_ok=True)
    sizes = {}
    for name, (image, w, h, counts) in ANIMS.items():
        anim(name, image, w, h, counts)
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


main()
