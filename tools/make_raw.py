#!/usr/bin/env python3
"""Writes the client's data files: src/main/res/raw/* (read through Gamelet.openRawStream, the
sounds through SoundPlayer) and stubs/data/* (the game tables and the tile set the stand-in server sends).

Run from anywhere: python3 tools/make_raw.py   (Python 3 standard library only)
Every number below is big-endian, as DataInputStream reads it. The layout of each file is the one
its reader parses; the comments here name the reader of each part (a class in
src/main/java/unnamed, or stubs/server/StandInServer.java for what it hands out).
"""
import io
import math
import os
import struct
import wave
import zlib

from raw_texts import DIALOG_TEXTS, TIPS

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RAW = os.path.join(ROOT, 'src', 'main', 'res', 'raw')
DATA = os.path.join(ROOT, 'stubs', 'data')
WIDTHS = (320, 270, 240)  # ScreenWidths.screenWidths: one p_/b_/m_ file per width


def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)


def utf(s):
    """u16 byte length + UTF-8 (DataInputStream.readUTF and ResourceReader.readUtf agree on the
    characters used here)."""
    b = s.encode('utf-8')
    return u16(len(b)) + b


def text_lines(lines):
    """TextLines: u16 count, then count readUTF strings."""
    return u16(len(lines)) + b''.join(utf(s) for s in lines)


# ---- images ---------------------------------------------------------------------------------

def png(w, h, rgb, cell=None):
    """A w x h RGBA PNG holding one solid rectangle (a 1-pixel clear margin when both sides are 6
    or more, so neighbouring placeholders stay apart); with cell (cw, ch) a sheet of such
    rectangles, one per cw x ch cell."""
    cw, ch = cell or (w, h)
    m = 1 if min(cw, ch) >= 6 else 0
    on = bytes(rgb) + b'\xff'
    off = b'\0\0\0\0'
    body = (off * m + on * (cw - 2 * m) + off * m) * (w // cw)
    inner = b'\0' + body
    edge = b'\0' + off * w
    raw = b''.join(edge if (y % ch < m or y % ch >= ch - m) else inner for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(index, sat, val):
    """Hue by the golden angle, so neighbouring indexes get far-apart hues."""
    hue = (index * 0.618034) % 1.0
    i = int(hue * 6)
    f = hue * 6 - i
    p, q, t = val * (1 - sat), val * (1 - sat * f), val * (1 - sat * (1 - f))
    r, g, b = [(val, t, p), (q, val, p), (p, val, t), (p, q, val), (t, p, val), (val, p, q)][i % 6]
    return int(r * 255), int(g * 255), int(b * 255)


# Plain figures and words: a 3 x 5 pixel font (5 rows of 3 pixels per character), drawn in one
# solid colour at a whole scale, for the placeholders that must show a digit or a word.
FONT = {
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
    '8': '111101111101111', '9': '111101111001111', 'A': '010101111101101', 'B': '110101110101110',
    'C': '011100100100011', 'D': '110101101101110', 'E': '111100110100111', 'F': '111100110100100',
    'G': '011100101101011', 'H': '101101111101101', 'I': '111010010010111', 'J': '001001001101010',
    'K': '101101110101101', 'L': '100100100100111', 'M': '101111111101101', 'P': '110101110100100',
    'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
    'U': '101101101101111',
}


def canvas(w, h):
    """A clear w x h RGBA picture to draw figures on (pixel n at bytes 4n .. 4n + 3)."""
    return bytearray(w * h * 4)


def fill(px, w, x, y, fw, fh, rgb):
    for j in range(y, y + fh):
        px[(j * w + x) * 4:(j * w + x + fw) * 4] = (bytes(rgb) + b'\xff') * fw


def text_width(text, scale):
    return (4 * len(text) - 1) * scale


def draw_text(px, w, text, x, y, scale, rgb):
    """The text in FONT at x, y (its top left), one pixel of space between characters."""
    for n, ch in enumerate(text):
        for k, bit in enumerate(FONT[ch]):
            if bit == '1':
                fill(px, w, x + (4 * n + k % 3) * scale, y + k // 3 * scale, scale, scale, rgb)


def draw_centred(px, w, text, x, y, cw, ch, scale, rgb):
    draw_text(px, w, text, x + (cw - text_width(text, scale)) // 2, y + (ch - 5 * scale) // 2, scale, rgb)


def picture(w, h, px):
    """The canvas as a PNG."""
    raw = b''.join(b'\0' + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def digit_strip(cw, ch, rgb):
    """A digit strip (GameScreen.drawPaddedNumber, Widget2.drawNumber: digit d is the cell d * ch
    down, cw x ch): each cell shows its digit in one colour, at the largest scale that fits."""
    scale = max(1, min(cw // 3, ch // 5))
    px = canvas(cw, 10 * ch)
    for d in range(10):
        draw_centred(px, cw, str(d), 0, d * ch, cw, ch, scale, rgb)
    return picture(cw, 10 * ch, px)


def level_strip(w, ch, levels, rgb):
    """A level strip (the settings' sound level, p 143: frame k at y k * ch): frame k a bar
    filled to k of levels - 1, so each level shows its own length."""
    px = canvas(w, levels * ch)
    for k in range(levels):
        fill(px, w, 1, k * ch + 2, 2 + (w - 4) * k // (levels - 1), ch - 4, rgb)
    return picture(w, levels * ch, px)


def plate(w, h, word, back, fore, scale):
    """A solid w x h plate with a word centred on it."""
    px = canvas(w, h)
    fill(px, w, 0, 0, w, h, back)
    draw_centred(px, w, word, 0, 0, w, h, scale, fore)
    return picture(w, h, px)


def cell_sheet(cw, ch, colours):
    """One solid cw x ch square per colour, side by side (1-pixel clear margin)."""
    px = canvas(cw * len(colours), ch)
    for i, rgb in enumerate(colours):
        fill(px, cw * len(colours), i * cw + 1, 1, cw - 2, ch - 2, rgb)
    return picture(cw * len(colours), ch, px)


CARD_RANKS = ['A', '2', '3', '4', '5', '6', '7', '8', '9', '10', 'J', 'Q', 'K']
CARD_SUITS = [('S', (20, 20, 20)), ('H', (210, 0, 0)), ('C', (0, 120, 0)), ('D', (0, 60, 220))]


def card_sheet(cw, ch, suit_scale):
    """A card sheet (GameRoomScreen.drawTile: column suit, row rank - 1; row 13 the jokers,
    column 0 the small one, column 1 the big one, which tile 15 draws too): a white card per cell,
    its rank at the top left and its suit's letter below it, in the suit's colour."""
    w, h = 4 * cw, 14 * ch
    px = canvas(w, h)
    for col in range(4):
        for row in range(14 if col < 2 else 13):
            x, y = col * cw, row * ch
            fill(px, w, x + 1, y + 1, cw - 2, ch - 2, (250, 250, 240))
            if row < 13:
                rank, (mark, rgb) = CARD_RANKS[row], CARD_SUITS[col]
            else:
                rank, mark, rgb = 'JK', 'SB'[col], CARD_SUITS[col][1]
            draw_text(px, w, rank, x + 2, y + 2, 2, rgb)
            draw_text(px, w, mark, x + 2, y + 14, suit_scale, rgb)
    return picture(w, h, px)


def bid_badge():
    """m 65, the call's badge (CardGameScreen.drawRankBadge cuts x 0-7, 7-16, 16-25: the bids 1-3,
    25-41: 分 (points), 41-72: 不叫 (no call)): one plate with those words."""
    px = canvas(72, 16)
    fill(px, 72, 0, 0, 72, 16, (120, 30, 30))
    for text, x, w in (('1', 0, 7), ('2', 7, 9), ('3', 16, 9), ('PT', 25, 16), ('PASS', 41, 31)):
        draw_centred(px, 72, text, x, 0, w, 16, 2, (255, 230, 120))
    return picture(72, 16, px)



# ---- BinArchive containers ------------------------------------------------------------------

def archive(entries):
    """BinArchive: u8 count, count x s32 offsets from the data start, then the entries.
    count = entries + 1 (the last offset is the data length). With a fixed entry count the reader
    adds 256 to the byte until it reaches the entry count; with (0, 0) the byte is the count, so
    such archives hold at most 254 entries."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return u8(len(offsets)) + b''.join(s32(o) for o in offsets) + b''.join(entries)


def stream_archive(sections):
    """A (0, 0) archive read with nextStream: header byte 0 (no offsets), then the sections one
    after another in one stream, each reader taking exactly its own bytes."""
    return u8(0) + b''.join(sections)


def image_archive(count, default, sizes, sat, val, salt=0, cells={}, art={}):
    """count placeholders, one solid rectangle each; art replaces those that show a digit or word."""
    return archive([art[i] if i in art else png(*sizes.get(i, default), colour(i + salt, sat, val), cells.get(i))
                    for i in range(count)])


# 'p' (GameScreen.spriteSheet, 308 entries; also mapRenderer.imageSet, battle.iconBank ...).
# Sizes where the code measures an entry (widthOf, getWidth) or cuts regions out of it.
P_SIZES = {
    0: (111, 37),      # BattleUnit: 3 frames of 37 x 37 (fr * 37, 34 wide)
    13: (560, 70),     # BackpackScreen radial menu: 8 icons of MainLayout.iconSize (p_art: per width)
    18: (80, 80), 19: (120, 200),  # chat emoticon sheets, 20 x 20 cells: 4 x 4 and 6 x 10
    15: (98, 24), 43: (440, 105),  # PetSprite / BattleUnit: 4 frames of 110 x 105
    31: (30, 6),       # frame * 4, 4-5 x 6
    40: (32, 8),       # frame * 8, 8 x 8
    54: (5, 70), 55: (4, 50),      # digit strips: 10 cells of 5 x 7 / 4 x 5, one above the next
    143: (29, 90),     # sound level bar: rows of 15
    146: (45, 27),     # 9 x 9 particle cells, 3 rows
    156: (64, 16),     # HP/MP frame the small digits (54) sit on
    192: (320, 26),    # chat ticker bar (ChatWindow.drawFrame, cut to the screen width)
    193: (32, 16),     # chat input buttons: emoticons, send (16 x 16 each)
    157: (160, 20), 158: (160, 20), 159: (160, 20),  # 8 cells of 20 x 20 per row
    200: (12, 12), 218: (12, 12),  # coin icons; GameScreen.drawCoinBar measures widthOf
    220: (16, 16), 221: (16, 16),  # loading spinner
    222: (148, 7),     # progress bar frame (DialogScreen: a 144 x 3 bar at halfWidth + 2)
    265: (8, 140), 266: (8, 140), 267: (8, 140),  # digit strips 8 x 14 (drawPaddedNumber)
    269: (29, 78),     # region (0, 65, 29, 13)
    270: (8, 10),
    300: (64, 6),      # title ornament GameScreen.drawPanel draws on every panel's top edge
}
for i in range(103, 109):
    P_SIZES[i] = (24, 24)  # class badges (stats[0] + 103): login role list, world HUD
I_SIZES = {i: (256, 16) for i in range(17, 67)}  # icon strips: 16 icons of 16 x 16 (icon >> 4, icon & 15)
M_SIZES = {0: (200, 11), 8: (18, 18), 55: (22, 19), 58: (96, 27), 60: (100, 37), 62: (7, 100), 65: (72, 16)}
# The card sheets (GameRoomScreen.setSeatLayout: 5 small, 6 large, ScreenLayout tile sizes at
# height 470): 4 columns (suit) x 14 rows (rank 1-13, then the jokers), one card per cell.
M_CELLS = {5: (17, 21), 6: (24, 28)}
for i, (cw, ch) in M_CELLS.items():
    M_SIZES[i] = (4 * cw, 14 * ch)

# The placeholders that carry a figure or a word (the others stay one solid rectangle each).
LIGHT_RGB, UP_RGB, DOWN_RGB = (255, 255, 136), (96, 255, 96), (255, 96, 96)
# BackpackScreen.drawSelectionMenu / drawCommandMenu (the hero's and the pet's battle bars): the
# buttons 202 + b, their labels 208 + b on the lower half and, over the selected one, 213 + b.
BATTLE_WORDS = ['FIGHT', 'GUARD', 'SKILL', 'ITEM', 'FLEE']  # attack, defend, skill, item, escape


def p_art(width):
    art = {
        # the radial menu (BackpackScreen.drawMenuWheel): 8 icons of MainLayout.iconSize, each its colour
        13: cell_sheet(width * 28 // 128, width * 28 // 128, [colour(3 * i, 0.75, 0.9) for i in range(8)]),
        54: digit_strip(5, 7, (255, 255, 255)),     # hp / mp on the status frame (drawStatusBars)
        55: digit_strip(4, 5, (255, 255, 255)),     # counts on item icons
        143: level_strip(29, 15, 6, (96, 220, 96)),  # sound level 0, 20 .. 100
        265: digit_strip(8, 14, LIGHT_RGB),         # numbers (drawPaddedNumber, Widget2 kind 13)
        266: digit_strip(8, 14, UP_RGB),            # GameScreen.drawBar: a value that rises
        267: digit_strip(8, 14, DOWN_RGB),          # and one that falls
    }
    for b, word in enumerate(BATTLE_WORDS):
        art[202 + b] = png(38, 32, colour(2 * b + 1, 0.6, 0.75))
        art[208 + b] = plate(38, 14, word, (40, 40, 60), LIGHT_RGB, 2)
        art[213 + b] = plate(38, 14, word, (255, 210, 64), (30, 30, 30), 2)
    return art


M_ART = {
    5: card_sheet(17, 21, 1), 6: card_sheet(24, 28, 2),  # the card faces (M_CELLS)
    62: digit_strip(7, 10, (255, 255, 255)),  # the card table's timer and card counts
    65: bid_badge(),
}


# ---- ModelData ------------------------------------------------------------------------------

def model(w, h, actions=40):
    """ModelData.load: s16 boxes, box {x, y, w, h}; s16 frames, frame {s16 parts, part {box, dx, dy,
    transform}}; s16 actions, action {s16 frames, s8 type (0: one short per frame), s16 default
    transform, frames}; 7 bytes extraData (-1: no equipment slot replaces a box).
    One box (the whole w x h image), one frame drawing it with its foot at the sprite's point, and
    `actions` one-frame actions (PetSprite and Monster index actions and directions by number)."""
    out = s16(1) + s16(0) + s16(0) + s16(w) + s16(h)
    out += s16(1) + s16(1) + s16(0) + s16(-(w // 2)) + s16(-h) + s16(0)
    out += s16(actions) + (s16(1) + u8(0) + s16(0) + s16(0)) * actions
    return out + b'\xff' * 7


SPRITE_W, SPRITE_H = 24, 32


# ---- widget pages (raw j) -------------------------------------------------------------------

LIGHT = 0xFFFF88   # text colour the screens use (16777096)
FOCUS = 0xFF9D39   # colour of a selected row (16751929)
# A page's own background, one solid rectangle: the panels' colour (GameScreen.drawBottomPanel,
# 5465698), under which LIGHT and FOCUS stay readable, as they do not on the screens' beige fill.
PAGE = 0x536662
NONE = -1


def head(text, wcode, hcode):
    """Bytes 0-6 of every item payload: text index (-1 none), width code (0x12), height code (0x32),
    vertical alignment (0x51), hidden flag (0x61)."""
    return u8(text) + s16(wcode) + s16(hcode) + u8(0) + u8(0)


def item(kind, ident, payload, focus_payload=None, align_x=0, align_y=-1, align_flags=0):
    """Widget2.load: s8 id (sizeCode), s8 alignX (1: takes the focus), s8 alignY (items whose alignY
    is the focused item's id light up with it), s8 spanCount, s8 spanLength, s8 alignFlags,
    s16 layoutBits, s8 styleFlags (4: a second payload for the focused state), u8 extra, then the
    7 + extra payload bytes (and the focused payload)."""
    flags = 4 if focus_payload is not None else 0
    out = (u8(kind) + u8(ident) + u8(align_x) + u8(align_y) + u8(1) + u8(1) + u8(align_flags)
           + s16(0) + u8(flags) + u8(len(payload) - 7) + payload)
    return out + (focus_payload or b'')


def text_item(ident, text, col=LIGHT, focus=None, **kw):
    """ScrollingText (kind 4): wraps its text to the full width. 0x71 scroll mode, 0x81 markup
    flag, 0x92 line height code (20), 0xb4 colour, 0xf4 / 0x104 outline colour (-1: none)."""
    def body(c):
        return head(text, 0x2000, -1) + u8(0) + u8(0) + s16(20) + s32(c) + b'\xff' * 5
    return item(4, ident, body(col), body(focus) if focus is not None else None, **kw)


def list_item(ident, text, delim=ord('|'), col=LIGHT, focus=None, **kw):
    """ScrollingTextList (kind 9): one line per part of its text split at 0x71. 0x81 scroll mode,
    0x91 markup flag, 0xa2 line height code, 0xc4 colour, 0x104 outline colour (-1: none)."""
    def body(c):
        return head(text, 0x2000, -1) + u8(delim) + u8(0) + u8(0) + s16(20) + s32(c) + s32(NONE)
    return item(9, ident, body(col), body(focus) if focus is not None else None, **kw)


def label_item(ident, text, col=LIGHT, focus=None, width=-1, **kw):
    """LabelText (kind 8): one line. 0x71 scroll mode, 0x81 markup flag, 0x94 colour,
    0xd4 outline colour, 0x111 outline offsets."""
    def body(c):
        return head(text, width, -1) + u8(0) + u8(0) + s32(c) + s32(NONE) + u8(0)
    return item(8, ident, body(col), body(focus) if focus is not None else None, **kw)


def option_item(ident, text):
    """OptionSelector (kind 6): the choices of its text split at 0x71 ('|'); 0x81 / 0x91 ids of
    items whose tap steps it (255: none), 0xa4 colour, 0xe4 outline, 0x121 offsets, 0x131 index."""
    def body(c):
        return head(text, -1, -1) + u8(ord('|')) + u8(255) + u8(255) + s32(c) + s32(NONE) + u8(0) + u8(0)
    return item(6, ident, body(LIGHT), body(FOCUS), align_x=1, align_y=ident)


def number_item(ident, low, high, value):
    """NumberInput (kind 5): 0x74 minimum, 0xb4 maximum (its digit count sizes the field),
    0xf4 value, 0x154 digit colour, 0x194 cursor fill, 0x1d4 cursor digit colour."""
    def body(c):
        return head(-1, -1, -1) + s32(low) + s32(high) + s32(value) + u16(0) + s32(c) + s32(FOCUS) + s32(0)
    return item(5, ident, body(LIGHT), body(FOCUS), align_x=1, align_y=ident)


def input_item(ident, limit):
    """TextInput (kind 10): typed text. 0x71 input modes (1 digits, 2 / 4 letters), 0x84 colour,
    0xc1 the length it must have (0: any)."""
    def body(c):
        return head(-1, 120, -1) + u8(3) + s32(c) + u8(limit)
    return item(10, ident, body(LIGHT), body(FOCUS), align_x=1, align_y=ident)


def image_item(ident, letter, image):
    """Image (kind 3): 0x71 archive letter (GameScreen.getEntry: b, d, i, p, u), 0x82 entry
    (-n: part n of the page's label), 0xa1 transform. Sized by the entry's PNG header."""
    return item(3, ident, head(-1, -1, -1) + u8(ord(letter)) + s16(image) + u8(0))


def digits_item(ident, letter, image, fixed=0):
    """Digit strip number (kind 13): 0x71 archive, 0x82 strip entry, 0xa1 cell width (0: the
    strip's width), 0xb4 value, 0xf1 fixed digit count, 0x101 zero fill."""
    return item(13, ident, head(-1, -1, -1) + u8(ord(letter)) + s16(image) + u8(0) + s32(0) + u8(fixed) + u8(0))


def part(items, type_code=0x2064, flags=0):
    """AttributeNode: s16 width rule (0x2064: 100% of what the row has left; -1: its items'
    width), s16 margins, u8 item count, then per item its kind byte and Widget2.load data (the
    kind byte is the first byte item() writes)."""
    return s16(type_code) + s16(flags) + u8(len(items)) + b''.join(items)


def row(parts, size_expr=-1, padding=0x0011):
    """Element: s16 height rule (-1: the tallest part), s16 padding (nibbles top, bottom, left,
    right), u8 part count, parts."""
    return s16(size_expr) + s16(padding) + u8(len(parts)) + b''.join(parts)


def page(rows, texts, scroll=0, width_spec=0x4200, height_spec=-1, style=0, background=PAGE):
    """Widget.read: s16 width spec (0x4200: the screen width), s16 height spec (-1: the rows'
    height), s16 insets (nibbles top, bottom, left, right), s8 scroll mode, s8 style (soft-key
    look), s8 scroll column side, s8 background mode, s32 background colour (-1: none), u8 rows,
    rows, then a TextLines with the texts the items name by index."""
    return (s16(width_spec) + s16(height_spec) + s16(0x4444) + u8(scroll) + u8(style) + u8(0)
            + u8(0) + s32(background) + u8(len(rows)) + b''.join(rows) + text_lines(texts))


def one_row(*items, widths=None):
    """Items side by side: the items of one part share its origin, so each gets its own part,
    of a fixed width (an auto part with an empty label would stay unsized and push the rest off);
    the last part takes what the row has left."""
    widths = widths or [64] * (len(items) - 1)
    parts = [part([it], w) for it, w in zip(items[:-1], widths)] + [part([items[-1]])]
    return row(parts)


def list_page(first_items, texts, widths=None):
    """A list page: one template row the screen duplicates per entry (its items light up
    together when the focus-taking one has the focus)."""
    return page([one_row(*first_items, widths=widths)], texts, scroll=1)


def widget_pages():
    """The pages Widget.showPage / showCommand open, by index; the others are empty pages."""
    p = {}
    # DialogScreen: 14 the plain label, 15 the label split at '|' or '_' (writeAll(113, sep)),
    # 16 the queued-message panel (row 0 duplicated per '|' part).
    p[14] = page([one_row(text_item(0, -1, align_flags=1))], [])
    p[15] = page([one_row(list_item(0, -1, align_flags=1))], [])
    p[16] = page([one_row(text_item(0, -1))], [], scroll=1)
    # 2 / 3: a server notice (BackpackScreen.readScript, the sign-up notice): item 0 the text;
    # 3 splits it at '|'. 11 / 12: the same with a fee row: 1 label, 2 amount, 3 unit (also the
    # bet panel: 0 team, 1 "下注金币数:", 2 amount).
    fee = one_row(label_item(1, -1), number_item(2, 1, 9999, 1), label_item(3, -1), widths=[96, 72])
    p[2] = page([one_row(text_item(0, -1))], [])
    p[3] = page([one_row(list_item(0, -1))], [])
    p[11] = page([one_row(text_item(0, -1)), fee], [])
    p[12] = page([one_row(list_item(0, -1)), fee], [])
    # 8: bet list: 0 the team, then a template row: 1 player and odds, 2 odds, 3 keeps the option.
    p[8] = page([one_row(label_item(0, -1)),
                 one_row(list_item(1, -1, focus=FOCUS, align_x=1, align_y=1),
                         label_item(2, -1, align_y=1), label_item(3, -1, align_y=1), widths=[200, 60])],
                [], scroll=1)
    # 13 (also readRecordList): template row, 0 the text (its heightRef the value), 1 the type
    # (readRecordList: the value); 1 takes the focus, as the screens read the focused item's
    # heightRef, and 0 lights up with it.
    p[13] = list_page([label_item(0, -1, focus=FOCUS, align_y=1),
                       label_item(1, -1, align_x=1, align_y=1)], [], widths=[240])
    # 18: the market search form: 1 colour, 4 order, 6 / 7 class range, 8 the name (kind 9).
    texts18 = ['品质', '不限|白色|绿色|蓝色|紫色', '排序', '等级|价格', '职业', '不限|剑客|法师|医师',
               '至', '名称', '']
    p[18] = page([one_row(label_item(-1, 0), option_item(1, 1), widths=[40]),
                  one_row(label_item(-1, 2), option_item(4, 3), widths=[40]),
                  one_row(label_item(-1, 4), option_item(6, 5), label_item(-1, 6), option_item(7, 5),
                          widths=[40, 64, 24]),
                  one_row(label_item(-1, 7), list_item(8, 8, delim=0, focus=FOCUS, align_x=1, align_y=8),
                          widths=[40])],
                 texts18, scroll=1)
    # 19: the auction form: 1 colour (choice 0-2), 4 type, 6 level, 9 start price, 12 ratio.
    texts19 = ['品质', '白色|绿色|蓝色', '方式', '一口价|竞价', '等级上限', '起拍价', '比例']
    p[19] = page([one_row(label_item(-1, 0), option_item(1, 1), widths=[72]),
                  one_row(label_item(-1, 2), option_item(4, 3), widths=[72]),
                  one_row(label_item(-1, 4), number_item(6, 1, 99, 99), widths=[72]),
                  one_row(label_item(-1, 5), number_item(9, 0, 999999, 0), widths=[72]),
                  one_row(label_item(-1, 6), number_item(12, 1, 100, 100), widths=[72])], texts19, scroll=1)
    # 22: a lottery ticket (label ",39": the ticket picture is entry 39 of 'p'): 7 number,
    # 1 serial, 2 / 4 texts, 3 state (setColors writes 0x94), 5 marker, 8 drawn number.
    p[22] = page([one_row(image_item(-1, 'p', -1), label_item(7, -1), label_item(8, -1), widths=[24, 48]),
                  one_row(label_item(1, -1)), one_row(label_item(2, -1)), one_row(label_item(3, -1)),
                  one_row(label_item(4, -1)), one_row(label_item(5, -1))], [])
    # 29 (network settings) and 33 (card game rules): panels the screens only show.
    p[29] = page([one_row(text_item(0, 0))], ['选择网络连接方式'])
    p[33] = page([one_row(text_item(0, 0))], ['出牌规则：大的牌压小的牌，先出完者胜。'])
    # 35: the achievement popup: template row, 0 the name, 1 its reward (selectAchievementCategory).
    p[35] = list_page([label_item(0, -1, focus=FOCUS, align_x=1, align_y=0),
                       label_item(1, -1, focus=FOCUS, align_y=0)], [], widths=[160])
    # 38: MessageScreen's detail form: 0 the text. 50: its option list: template row, 0 the text.
    p[38] = page([one_row(text_item(0, -1))], [], scroll=1)
    p[50] = list_page([label_item(0, -1, focus=FOCUS, align_x=1, align_y=0)], [])
    # 45: the recharge menu (BackpackScreen mode 75, readRewardDialog; label ",265,218": the digit
    # strip and the coin of 'p'): coin and 0 the points, 3 recharge (MessageScreen), 1 the lottery
    # tickets (mode 82), 2 the claim row, 4 the wish text.
    p[45] = page([one_row(image_item(-1, 'p', -2), digits_item(0, 'p', -1), widths=[16]),
                  one_row(label_item(3, 0, focus=FOCUS, align_x=1, align_y=3)),
                  one_row(label_item(1, 1, focus=FOCUS, align_x=1, align_y=1)),
                  one_row(label_item(2, -1, focus=FOCUS, align_x=1, align_y=2)),
                  one_row(text_item(4, -1))], ['充值', '我的彩票'])
    # 58: an event notice: 0 the NPC, 1 the end date, 2 the text, 3 a value.
    p[58] = page([one_row(label_item(0, -1)), one_row(label_item(1, -1)), one_row(text_item(2, -1)),
                  one_row(number_item(3, 0, 99, 0))], [])
    empty = page([], [])
    return [p.get(i, empty) for i in range(60)]


def payment_forms():
    """The forms of the payment pages (MessageScreen.readPage loads one after the page's head, the
    stand-in sends it with 16653), by page type: 1 SMS (its panel is not shown), 2 recharge card
    (0 the server's text, 1 card number (10 digits), 2 password (6 digits), 3 submit, 4 the
    channel, 5 the page's notes: CardBindScreen tells the lengths and checks them), 3 online
    payment (0 / 1 texts, 2 the link and then the order), 5 a link (0 the text, 1 the channel)."""
    return {1: page([one_row(text_item(0, 0))], ['短信充值']),
            2: page([one_row(label_item(0, -1)),
                     one_row(label_item(-1, 0), input_item(1, 10), widths=[40]),
                     one_row(label_item(-1, 1), input_item(2, 6), widths=[40]),
                     one_row(label_item(4, -1)),
                     one_row(label_item(3, 2, focus=FOCUS, align_x=1, align_y=3)),
                     one_row(text_item(5, -1))], ['卡号', '密码', '提交'], scroll=1),
            3: page([one_row(text_item(0, -1)), one_row(text_item(1, -1)), one_row(text_item(2, -1))], []),
            5: page([one_row(text_item(0, -1)), one_row(label_item(1, -1))], [])}


# ---- raw r ----------------------------------------------------------------------------------

def trig_tables():
    """GameView.loadTables: 91 x u16 sin(0..90 degrees) * 1024, then 90 x u16 tan(0..89) * 1024."""
    out = b''.join(u16(round(math.sin(math.radians(a)) * 1024)) for a in range(91))
    return out + b''.join(u16(round(math.tan(math.radians(a)) * 1024)) for a in range(90))


GRASS, PATH, WALL, WATER = 0, 1, 2, 3  # tile ids; the tile set's palette puts id n at sheet column n
BLOCKING = (WALL, WATER)


def town_tiles(cols, rows):
    t = []
    for y in range(rows):
        for x in range(cols):
            if x in (0, cols - 1) or y in (0, rows - 1):
                t.append(WALL)
            elif x == cols // 2 or y == rows // 2:
                t.append(PATH)
            else:
                t.append(GRASS)
    # the gate on the right edge, where the path leaves the town
    t[(rows // 2) * cols + cols - 1] = PATH
    return t


def field_tiles(cols, rows):
    t = []
    for y in range(rows):
        for x in range(cols):
            if 8 <= x <= 12 and 20 <= y <= 24:
                t.append(WATER)
            elif y == rows // 2:
                t.append(PATH)
            else:
                t.append(GRASS)
    return t


FARM_COLS, FARM_ROWS = 20, 30  # a little more than the screen (320 x 470), as the camera shows no more than the map


def farm_tiles(cols, rows):
    """The farm (a private map, MapRenderer.confirmTarget): grass in a fence; its plots are points
    the server places on it (16751), drawn with the tile set's frames (tile_set)."""
    return [WALL if x in (0, cols - 1) or y in (0, rows - 1) else GRASS for y in range(rows) for x in range(cols)]


def map_data(cols, rows, tiles, scripts, scenes, names, lines):
    """One map of loadTiles: TileMap.load (u16 flags, u8 origin x, u8 origin y, u8 cols, u8 rows,
    tile ids, u16 overlay count 0), then readBasicData (u8 cols, u8 rows, one byte per cell,
    0 free, then the scripts, the scenes, the speaker names and the dialogue lines)."""
    out = u16(0) + u8(0) + u8(0) + u8(cols) + u8(rows) + bytes(tiles) + u16(0)
    out += u8(cols) + u8(rows) + bytes(1 if t in BLOCKING else 0 for t in tiles)
    return out + scripts + scenes + text_lines(names) + text_lines(lines)


def scripts(segments, unit_count, records):
    """QuestManager.loadScripts: s16 records, s16 segments, s16 NPC segments (the first
    unit_count), segment {s16 first record, s16 x, s16 y}, s8 parameter count per record, then per
    record the command and its parameters as s16."""
    out = s16(len(records)) + s16(len(segments)) + s16(unit_count)
    out += b''.join(s16(f) + s16(x) + s16(y) for f, x, y in segments)
    out += b''.join(u8(len(r) - 1) for r in records)
    return out + b''.join(s16(v) for r in records for v in r)


def scenes(speaker_count, scene_lines):
    """QuestManager.loadScenes: s8 speakers, s16 scenes, s16 lines, s16 first line per scene,
    u8 line count per scene, s8 speaker per line. scene_lines: per scene the speaker of each line
    (line numbers run on through the scenes)."""
    firsts, total = [], 0
    for s in scene_lines:
        firsts.append(total)
        total += len(s)
    out = u8(speaker_count) + s16(len(scene_lines)) + s16(total)
    out += b''.join(s16(f) for f in firsts) + bytes(len(s) for s in scene_lines)
    return out + b''.join(u8(sp) for s in scene_lines for sp in s)


MAP_COLS, MAP_ROWS = 32, 32
# NPC placements (record 0x7000000B) and what they do; pixel positions on the map.
NPCS = [  # (map, x, y, npc table index, facing, script segment)
    (0, 12 * 16 + 8, 12 * 16 + 8, 0, 0, 0),    # 村长: segment 0 talks (scene 0)
    (0, 20 * 16 + 8, 12 * 16 + 8, 1, 1, -1),   # 商人: no script, the shop below
    (1, 6 * 16 + 8, 16 * 16 + 8, 2, 0, -1),    # 守卫
    (0, 5 * 16 + 8, 9 * 16 + 8, 2, 0, -1),     # 守卫 in town, below the start: the fight below
    (0, 12 * 16 + 8, 3 * 16 + 8, 3, 0, -1),    # 武师, above the start's row: the skills below
    (0, 1 * 16 + 8, 5 * 16 + 8, 4, 0, -1),     # 店小二, left of the start: the inn below
    (0, 4 * 16 + 8, 1 * 16 + 8, 5, 0, -1),     # 车夫, up the start's column: the travel below
    (0, 8 * 16 + 8, 1 * 16 + 8, 6, 0, -1),     # 副本使者, right of the 车夫: the dungeons below
    (0, 2 * 16 + 8, 12 * 16 + 8, 7, 0, -1),    # 仓库管理员, down-left of the start: the storage below
    (1, 2 * 16 + 8, 14 * 16 + 8, 5, 0, -1),    # 车夫 on 城外, by the arrival from town: the travel back
    # Monsters: their service is the town guard's fight, which begins when the player walks into
    # the cell they stand in (MapRenderer.enterCell); facing 2 makes one wander round its place.
    (0, 10 * 16 + 8, 9 * 16 + 8, 8, 0, -1),    # 野狼 by the town guard, five right of his column
    (1, 16 * 16 + 8, 16 * 16 + 8, 8, 2, -1),   # 野狼 wandering on 城外
    (0, 8 * 16 + 8, 9 * 16 + 8, 9, 0, -1),     # 孟婆, right of the town guard: rebirth below
    # a row of services along the town's south (stand above one to talk): the NPC menus below
    (0, 3 * 16 + 8, 19 * 16 + 8, 10, 0, -1),   # 工匠: the guild's buildings
    (0, 6 * 16 + 8, 19 * 16 + 8, 11, 0, -1),   # 帮会总管: guild info, donation
    (0, 9 * 16 + 8, 19 * 16 + 8, 12, 0, -1),   # 月老: weddings
    (0, 12 * 16 + 8, 19 * 16 + 8, 13, 0, -1),  # 判官: divorces
    (0, 15 * 16 + 8, 19 * 16 + 8, 14, 0, -1),  # 擂台官: the life-and-death pact
    (0, 18 * 16 + 8, 19 * 16 + 8, 15, 0, -1),  # 炮台守将: the 龙虎炮
    (0, 21 * 16 + 8, 19 * 16 + 8, 16, 0, -1),  # 技能导师: training the hero's skills
    (0, 8 * 16 + 8, 6 * 16 + 8, 17, 0, -1),    # 灵兽导师, down-right of the start: a pet's skills
    (0, 24 * 16 + 8, 19 * 16 + 8, 18, 0, -1),  # 驯兽师: training a pet's skills
    (0, 26 * 16 + 8, 3 * 16 + 8, 19, 0, -1),   # 寄卖商, up-right in town, off the walks: the consignment below
    # three 孟婆 in a row below the 村长, off the walks: 锻骨重生, the rebirth with a new race and the
    # third rebirth (action 22, below)
    (0, 7 * 16 + 8, 15 * 16 + 8, 9, 0, -1), (0, 11 * 16 + 8, 15 * 16 + 8, 9, 0, -1), (0, 14 * 16 + 8, 15 * 16 + 8, 9, 0, -1),
]
NPC_NAMES = ['村长', '商人', '守卫', '武师', '店小二', '车夫', '副本使者', '仓库管理员', '野狼', '孟婆',
             '工匠', '帮会总管', '月老', '判官', '擂台官', '炮台守将', '技能导师', '灵兽导师', '驯兽师', '寄卖商']


def map_table():
    """loadTiles: u8 primaryKind (town maps), u8 secondaryKind, u16 maps, then per map
    {u8 kind, u8 music (GameScreen.soundsA), u8 flags (bit 0 seamless), u16 length, data}."""
    # Segment 0 (NPC 村长, QuestManager.runScript): 46 his portrait, 59 0 empty the option list,
    # 1 talk scene 0, 32 add the rows "任务:" + quest 1 and scene 1's line, 53 show them
    # (BackpackScreen mode 40); the row chosen continues at its label (22): row 0 asks to finish
    # quest 1 (64, with action 0) when its state is 1 (58: taken; the server answers that it is
    # not finished yet) or 2 (done, the goal met), else offers it (56), then 28 ends the script;
    # row 1 is the last record, so the script ends after it.
    # (QuestManager.jumpToLabel reads a parameter of every record: the last one needs one.)
    chief = [[46, 0], [59, 0], [1, 0], [32, 1, 0, 1], [32, 0, 1, 0], [53],
             [22, 0], [58, 1, 1, 0], [64, 1, 0], [58, 1, 2, 0], [64, 1, 0], [56, 1], [28], [22, 1]]
    town = map_data(MAP_COLS, MAP_ROWS, town_tiles(MAP_COLS, MAP_ROWS),
                    scripts([(0, 0, 0)], 1, chief),
                    scenes(2, [[0, 1, 0], [1]]),
                    ['村长', '我'],
                    ['欢迎来到新手村！', '村长好，我刚到这里。', '出了东门就是城外，小心野兽。', '告辞。'])
    field = map_data(MAP_COLS, MAP_ROWS, field_tiles(MAP_COLS, MAP_ROWS),
                     scripts([], 0, []), scenes(0, []), [], [])
    # 2: the farm (农场), the private map the stand-in names in its answer to 16877
    farm = map_data(FARM_COLS, FARM_ROWS, farm_tiles(FARM_COLS, FARM_ROWS),
                    scripts([], 0, []), scenes(0, []), [], [])
    out = u8(1) + u8(2) + u16(3)
    for kind, music, data in ((1, 0, town), (0, 1, field), (0, 0, farm)):
        out += u8(kind) + u8(music) + u8(0) + u16(len(data)) + data
    return out


def areas():
    """loadAreas: u16 areas, area {u16 map, u8 col, u8 row, u8 cols, u8 rows} (areaNames order)."""
    rects = [(0, 8, 8, 16, 16), (1, 0, 0, 32, 32)]
    return u16(len(rects)) + b''.join(u16(m) + bytes([c, r, w, h]) for m, c, r, w, h in rects)


def appearance_table():
    """Section 7: s8 rows, rows x {u8, u8, u8, s32 x 5 (default equipment ids), u8 image ('u'
    entry of the body), u8 model ('s' entry)}, then rows x 12 count bytes and rows x 12 panel
    bytes. Rows: 4 per race (PetSprite.getRowIndex: 4 * (race - 1) + 2 * sex + attack flag)."""
    rows = 20
    out = u8(rows)
    for r in range(rows):
        out += bytes(3) + s32(0) * 5 + u8(1 + r // 2) + u8(0)
    return out + bytes(rows * 12) + bytes(rows * 12)


def raw_r():
    return stream_archive([
        trig_tables(),                       # 1 GameView.loadTables
        map_table(),                         # 2 MapRenderer.loadTiles
        text_lines(['新手村', '城外', '农场']),  # 3 mapNames
        s16(-1) * 256,                       # 4 TileMap.animFrames (-1: no edge parts)
        text_lines(['新手村广场', '城外草地']),  # 5 areaNames
        areas(),                             # 6 MapRenderer.loadAreas
        appearance_table(),                  # 7 appearanceTable, countBytes, panelBytes
        text_lines(DIALOG_TEXTS),            # 8 DialogScreen.texts
        text_lines(TIPS),                    # 9 GameClient.tips
    ])


# ---- BinIndex ('<name>_idx' + '<name>_<segment>') -------------------------------------------

def bin_index(ids, segment=0):
    """BinIndex: u16 count, count x {s32 id, s32 value (the version sent when no stored copy
    exists), s8 segment}; all entries in segment 0 here."""
    return u16(len(ids)) + b''.join(s32(i) + s32(1) + u8(segment) for i in ids)


# ---- game tables (records 0x70000001 ... 0x70000012, sent by the server) --------------------

# The id names the equipment slot (PacketHandler.checkEquip): below 0x40000000 a weapon (主手,
# slot 11), 0x40001xxx 帽子 (0), 0x40005xxx 衣服 (3), 0x40007xxx 鞋子 (5). 草鞋 is of level 3, the
# least 炼化's target grid lists (BackpackScreen.rebuildVisibleList(false, 3)); the mall sells it.
EQUIP = [  # (id, name, icon (strip << 4 | column in tileIcons 17 + strip), level)
    (0x00010001, '木剑', 0x00, 1), (0x40005001, '布衣', 0x01, 1),
    (0x40001001, '皮帽', 0x02, 1), (0x40007001, '草鞋', 0x03, 3)]
CONSUMABLES = [  # (id, name, icon (tileIcons 46 + strip), required level)
    (0x70010001, '小还丹', 0x00, 1), (0x70010002, '回城符', 0x01, 1),
    (0x70D00001, '金创药', 0x02, 1),  # 0x70Dxxxxx: usable in a fight (BackpackScreen.refreshMatches)
    # The farm's (BackpackScreen.filterBagItems, drawFarmStore): 0x7038xxxx seeds to sow, 0x7037xxxx
    # crops to sell, 0x7093xxxx tools to use on a plot (the sickle harvests).
    (0x70380001, '菜种', 0x03, 1), (0x70370001, '白菜', 0x04, 1), (0x70930001, '镰刀', 0x05, 1)]
# A gem: 0x7036xxxx with its gem number in the low byte (GameScreen.drawLabelRow shows an
# item's gems, a byte each, by that id); a strengthen stone.
CONSUMABLES += [(0x70360001, '红宝石', 0x06, 1), (0x70350001, '强化石', 0x07, 1)]
# What the third rebirth takes (dialog 329: "三|70|洗髓丹|60|8"; the stand-in's WASH_PILL).
CONSUMABLES += [(0x70010003, '洗髓丹', 0x08, 1)]
# The consumables' effects (the item tips' rows, GameScreen.drawSlotRow): {id: [(type, param,
# value)]}. 27: a gem of level param (镶嵌, the item popup's 镶嵌 row); 48: a stone that
# strengthens equipment of level value and up (param 0: 装备; the popup's 强化 row).
EFFECTS = {0x70360001: [(27, 1, 0)], 0x70350001: [(48, 0, 1)]}
# Skill flags (guildLevels column 0): bits 12-14 the kind (1-3 fight skills, which the skill panel
# puts on the battle hot-keys), 0x400 aimed at the enemies, low 4 bits the area (1 one target).
# The skill id is the row; 0 stands for no skill (an empty hot-key), so row 0 is left blank.
SKILLS = [  # (name, description with [0] for the level's parameter, parameter at level 1, flags)
    ('', '', 0, 0), ('猛击', '对一个敌人造成[0]点伤害。', 10, 0x1401), ('治疗术', '为一个同伴恢复[0]点生命。', 20, 0x2001),
    ('火球术', '对一个敌人造成[0]点火焰伤害。', 15, 0x1401)]  # 3: not known at first, the 武师 teaches it
# A fight plays the use of a bag item as skill 24 (BattleScreen, action type 3): blank rows up to it.
SKILLS += [('', '', 0, 0)] * (25 - len(SKILLS))
# 25: 捉宠, known from the start: a beast it hits becomes a pet (the server judges the capture).
SKILLS += [('捉宠', '捕捉一只野兽作为宠物。', 1, 0x1401)]
# A skill's levels: as many as the skill levels by experience (SKILL_LEVELS, the tables'
# levelThresholds; the top one, 12, is the one the skill page shows without progress), each one's
# parameter half the first's more than the last's.
SKILL_LEVELS = 12
# The mall's skill goods (its lists 510 提升人物技能 and 534 提升宠物技能, BackpackScreen mode 74
# names and draws them): a 修炼书 per skill, 0x7040xxxx the hero's (every named skill) and
# 0x7041xxxx the pet's (the fight skills), the skill id in the low bits; buying one trains it.
BOOKS = [(0x70400000 + i, SKILLS[i][0]) for i in (1, 2, 3, 25)] + [(0x70410000 + i, '宠物' + SKILLS[i][0]) for i in (1, 2, 3)]
CONSUMABLES += [(book, name + '修炼书', 0x08 + k, 1) for k, (book, name) in enumerate(BOOKS)]


def game_tables():
    t = {}
    # 01 npc names, 03 npc table: u16 n, u16 max id, n x {u16 id, s16 image (eimg key), s16 model
    # (espr key), s8 flags}. Monster kind 5 draws eimg valuesB[id] with espr valuesA[id].
    t[0x01] = text_lines(NPC_NAMES)
    t[0x03] = u16(len(NPC_NAMES)) + u16(len(NPC_NAMES) - 1) + b''.join(u16(i) + s16(i + 1) + s16(1 + i % 2) + u8(0) for i in range(len(NPC_NAMES)))
    # 02 GameScreen.readGameData: u8, u8, s16 hotRankId (the mall's 热门 list), s16, then six
    # tables {u8 count, count + 1 x s32}: exp to the next level by level (hpThresholds, to 100),
    # skill and contribution levels by experience (levelThresholds), inlay costs by gems inlaid
    # (expThresholds, to 10), contribution levels (mpThresholds), enhancement bonus by level
    # (attackThresholds), star levels (defenseThresholds); 16 x {s8 element of the attribute,
    # s8 element bonus %}; then the inlay success rate % by gems inlaid (expCount + 1 bytes).
    # The stand-in levels a role up by the first (30 experience more for each level).
    tables = [[30 * i for i in range(101)], [50 * i * (i + 1) for i in range(SKILL_LEVELS + 1)],
              [50 * i * (i + 1) for i in range(11)], [100 * i * i for i in range(11)],
              [10 * i for i in range(21)], [9 * i for i in range(21)]]
    t[0x02] = (u8(0) + u8(0) + s16(507) + s16(0)
               + b''.join(u8(len(v) - 1) + b''.join(s32(x) for x in v) for v in tables)
               + bytes([i % 6, 0][k] for i in range(16) for k in range(2))
               + bytes(100 - 10 * i for i in range(11)))
    # 04 equipment names, 05 ItemDataTable.loadItems: u16 n; n x u8 parameter counts; n x {s32 id,
    # s16 icon}; n x u8 level, races (bit per race, typeCodes), classes (subtypeCodes), sexes
    # (rarityCodes: 3 both), quality; parameters (none); u8 link units (0).
    n = len(EQUIP)
    t[0x04] = text_lines([e[1] for e in EQUIP])
    t[0x05] = (u16(n) + bytes(n) + b''.join(s32(e[0]) + s16(e[2]) for e in EQUIP)
               + bytes(e[3] for e in EQUIP) + bytes([0x3F] * n) + bytes([0x3F] * n) + bytes([3] * n) + bytes(n) + u8(0))
    # 06 consumable names, 07 loadSubItems: u16 n; n x u8 effect counts; n x {s32 id, s16 icon};
    # n x u8 level needed (extraBytes); n x u8 aux; then the effects: types, params (u8 each),
    # values (s16 each).
    n = len(CONSUMABLES)
    effects = [e for c in CONSUMABLES for e in EFFECTS.get(c[0], [])]
    t[0x06] = text_lines([c[1] for c in CONSUMABLES])
    t[0x07] = (u16(n) + bytes(len(EFFECTS.get(c[0], [])) for c in CONSUMABLES)
               + b''.join(s32(c[0]) + s16(c[2]) for c in CONSUMABLES)
               + bytes(c[3] for c in CONSUMABLES) + bytes(n)
               + bytes(e[0] for e in effects) + bytes(e[1] for e in effects) + b''.join(s16(e[2]) for e in effects))
    # 08 the achievements (GameScreen.typeIds, attrTable, formatter; a role's come as
    # type << 11 | sub << 5 | levels): s8 types, {s8 id, s8 subs}; {s8 sub id, s8 levels}; per
    # level {s8 flag, s8 kind, s16 bonus} (RecordTable(137L, 3), the reward line); then a
    # TextLines: the type names (the page's tabs), then per sub its name ("name|name..." by level).
    # 战斗 1/1 初战告捷: the first win; 宠物 2/1 初获宠物: the first beast captured.
    t[0x08] = (u8(2) + u8(1) + u8(1) + u8(2) + u8(1) + u8(1) + u8(1) + u8(1) + u8(1)
               + u8(1) + u8(0) + s16(0) + u8(2) + u8(0) + s16(0)
               + text_lines(['战斗', '宠物', '初战告捷', '初获宠物']))
    # 09 ItemDataTable.formatter: descriptions the shop shows by line number.
    t[0x09] = text_lines(['可以装备的物品。', '可以使用的物品。'])
    # 0A names of the placed NPCs, 0B MapRenderer.loadNpcs: u16 n, {u16 map, s16 x, s16 y,
    # s16 npc table index, u8 facing, s16 script segment}.
    t[0x0A] = text_lines([NPC_NAMES[k] for _, _, _, k, _, _ in NPCS])
    t[0x0B] = u16(len(NPCS)) + b''.join(u16(m) + s16(x) + s16(y) + s16(k) + u8(f) + s16(s)
                                        for m, x, y, k, f, s in NPCS)
    # 0C BackpackScreen.cityLayout: building descriptions by line number.
    t[0x0C] = text_lines(['帮派大厅：帮派的中心。', '仓库：存放帮派的物资。'])
    # 12 BackpackScreen.attributeNames: the buildings' names by the same number.
    t[0x12] = text_lines(['帮派大厅', '仓库'])
    # 0D QuestManager.loadQuests (via MapRenderer.loadQuests): s16 n, MissionData.loadFromStream:
    # s8 kind, s16 map, s8 flag, s8 type (0 单人), s16 x 3, s8 goals, goal {s8 type, utf name,
    # s16 x 5}, s8 mode, 2 bytes, s8 before-quests, utf title, utf text, s8 pairs. The goal's
    # five values: count, 0, then the map, x and y the way (寻路, QuestManager.requestPathTo) leads
    # to (a map id above 0); goal type 1 counts beasts of its name beaten. The hand-in place (the
    # chief, map 0) has no way.
    quest = (u8(0) + s16(0) + u8(1) + u8(0) + s16(0) + s16(0) + s16(0)
             + u8(1) + u8(1) + utf('野狼') + s16(1) + s16(0) + s16(1) + s16(192) + s16(256)
             + u8(0) + u8(0) + u8(0) + u8(0) + utf('初到新手村') + utf('城外有野狼出没，打败一只野狼，再回来找村长。')
             # two rewards: {s8 type, s32, s32 amount}: 3 经验, 1 铜币
             + u8(2) + u8(3) + s32(0) + s32(100) + u8(1) + s32(0) + s32(50))
    t[0x0D] = s16(1) + quest
    # 0E skill names and descriptions (two lines per skill), 0F skill table: u16 n, n x {s16 flags,
    # u8 levels, mp, mp per level, hp, hp per level, cost mode, animation, grade, icon, 0, 0,
    # parameters per level}, then levels x parameters s16 per skill.
    t[0x0E] = text_lines([s for name, desc, _, _ in SKILLS for s in (name, desc)])
    t[0x0F] = (u16(len(SKILLS)) + b''.join(s16(SKILLS[i][3]) + bytes([SKILL_LEVELS, 5, 1, 0, 0, 0, 0, 0, i, 0, 0, 1])
                                           for i in range(len(SKILLS)))
               + b''.join(s16(p + level * p // 2) for _, _, p, _ in SKILLS for level in range(SKILL_LEVELS)))
    # 10 twenty SpriteTables: 7 x {s16 0} and 7 x (s8, s8): equipment images have no offsets.
    t[0x10] = (s16(0) * 7 + bytes(14)) * 20
    # 11 MapRenderer.loadShops: u16 n, {u16 npc (placement index), s16 item, s16 action}: the
    # merchant's action 2 (the shop: buy and sell, BackpackScreen mode 35) sends the list request
    # for shop 1; the town guard's action 8 sends request 16891 (fight 1), which the stand-in
    # answers with a battle; the 武师's action 1 (learn skills, BackpackScreen mode 38) asks for
    # list 2, the skills he teaches; the 店小二's action 0 (the inn, BackpackScreen mode 36) asks
    # for list 3 (the inn: its answer only ends the wait); the 车夫's action 14 (travel, BackpackScreen
    # mode 73) asks for list 4, the destinations and fares; the 副本使者's action 5 opens the
    # dungeon list (mode 34); the 仓库管理员's action 11 opens the storage menu (mode 64); the
    # 车夫 on 城外 asks for list 4 too; the two 野狼 fight as the town guard does (fight 1); 孟婆's
    # action 12 (rebirth, BackpackScreen mode 72) asks for list 5 (its answer only ends the wait).
    # The row along the south: the 工匠's action 9 (the guild's buildings, mode 51) asks for list 6;
    # the 帮会总管's 18 (mode 76), the 月老's 20 (mode 95), the 判官's 21 (mode 96), the 擂台官's 24
    # (mode 100) and the 炮台守将's 25 (mode 101, the cannon's side: item 1) open their menus at
    # once; the 技能导师's 15 (mode 80) and the 驯兽师's 17 (mode 81) ask for lists 8 and 9 (the
    # hero's and the pet's skills to train); the 灵兽导师's 16 (mode 79) for list 7, the
    # skills a pet learns. The 寄卖商's action 6 asks for the consignment's first page (16802,
    # BackpackScreen mode 37). The three 孟婆 below the 村长 take action 22 with items 521, 550 and
    # 559 (BackpackScreen.onActionChanged): each asks first (dialogs 264, 317, 329), and the map
    # opens 锻骨重生 (mode 97), the rebirth with race, portrait and class (107) or the third (110).
    t[0x11] = (u16(24) + u16(1) + s16(1) + s16(2) + u16(3) + s16(1) + s16(8) + u16(4) + s16(2) + s16(1)
               + u16(5) + s16(3) + s16(0) + u16(6) + s16(4) + s16(14) + u16(7) + s16(5) + s16(5)
               + u16(8) + s16(0) + s16(11) + u16(9) + s16(4) + s16(14) + u16(10) + s16(1) + s16(8)
               + u16(11) + s16(1) + s16(8)
               + u16(12) + s16(5) + s16(12)
               + u16(13) + s16(6) + s16(9) + u16(14) + s16(0) + s16(18) + u16(15) + s16(0) + s16(20)
               + u16(16) + s16(0) + s16(21) + u16(17) + s16(0) + s16(24) + u16(18) + s16(1) + s16(25)
               + u16(19) + s16(8) + s16(15) + u16(20) + s16(7) + s16(16) + u16(21) + s16(9) + s16(17)
               + u16(22) + s16(0) + s16(6)
               + u16(23) + s16(521) + s16(22) + u16(24) + s16(550) + s16(22) + u16(25) + s16(559) + s16(22))
    return t


def tile_set():
    """TileSet data, the bytes the 16855 reply carries after s32 id, s32 version, u16 length
    (readTiles, then readImage): 256 palette bytes (id n -> sheet column n, row 0), s8 edge rule
    variants (0), u8 sprites, u8 highest frame, the sprites {u8 frame, s16 x, s16 y, s8 w, s8 h,
    s8 anchor x, s8 anchor y, s8 0}, u16 PNG length, PNG: one 16 x 16 square per tile id (grass,
    path, wall, water), then one per sprite frame: the farm's plots (ActionSprite state 3), 1
    empty, 2 sown, 3 ripe, at the sheet columns after the tiles."""
    cols = [(60, 140, 60), (170, 140, 90), (90, 90, 100), (50, 90, 180)]
    cols += [(110, 70, 40), (150, 200, 90), (230, 200, 40)]
    plots = b''.join(u8(f) + s16(16 * (3 + f)) + s16(0) + u8(16) + u8(16) + u8(8) + u8(8) + u8(0) for f in (1, 2, 3))
    w, h = 16 * len(cols), 16
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(bytes(cols[x // 16]) + b'\xff' for x in range(w))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    sheet = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
             + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    return bytes(range(256)) + u8(0) + u8(3) + u8(3) + plots + u16(len(sheet)) + sheet


# ---- sounds (raw a0 .. a7) ------------------------------------------------------------------

def tone(freq, beep=0.15, rest=0.15, rate=8000):
    """SoundPlayer(n) plays raw a<n> with MediaPlayer.create, looping: a WAV (8-bit mono PCM at
    rate Hz) of a sine at freq for beep seconds, then rest seconds of silence."""
    samples = bytes(128 + int(60 * math.sin(2 * math.pi * freq * n / rate)) for n in range(int(beep * rate)))
    out = io.BytesIO()
    with wave.open(out, 'wb') as f:
        f.setnchannels(1)
        f.setsampwidth(1)
        f.setframerate(rate)
        f.writeframes(samples + b'\x80' * int(rest * rate))
    return out.getvalue()


# GameScreen.createObjects: a0 the dialogs' sound (emptyImage), a1-a4 the maps' music (soundsA,
# by the map's music byte), a5-a7 the battles' (soundsB); one pitch each.
SOUND_PITCHES = [523, 587, 659, 698, 784, 880, 988, 1047]


# ---- output ---------------------------------------------------------------------------------

def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def main():
    raw = {}
    # l<N> splash (GameScreen.updateLoading): N = (width / 100) * (height / 100) of the logical
    # screen, l1 when that one is missing; l12 is Robolectric's 320 x 470.
    raw['l1'] = archive([png(120, 60, (40, 80, 160))])
    raw['l12'] = archive([png(200, 100, (40, 80, 160))])
    raw['j'] = archive(widget_pages())
    raw['r'] = raw_r()
    for w in WIDTHS:
        raw['p_%d' % w] = image_archive(308, (16, 16), P_SIZES, 0.55, 0.60, art=p_art(w))
        raw['b_%d' % w] = image_archive(14, (16, 16), {}, 0.45, 0.75, 3)
        raw['m_%d' % w] = image_archive(71, (16, 16), M_SIZES, 0.50, 0.70, 5, M_CELLS, M_ART)
    raw['u'] = image_archive(90, (SPRITE_W, SPRITE_H), {}, 0.70, 0.80, 7)
    raw['i'] = image_archive(67, (16, 16), I_SIZES, 0.50, 0.85, 11)
    raw['a'] = image_archive(848, (16, 16), {}, 0.40, 0.65, 13)
    raw['s'] = stream_archive([model(SPRITE_W, SPRITE_H)] * 100)
    # eimg: NPC pictures 1-4 (npc table column valuesB); espr: their models 1-2 (valuesA);
    # npcimg: talk portraits 9000 + npc.
    raw['eimg_idx'] = bin_index([i + 1 for i in range(len(NPC_NAMES))])
    raw['eimg_0'] = archive([png(SPRITE_W, SPRITE_H, colour(i, 0.8, 0.9)) for i in range(len(NPC_NAMES))])
    raw['espr_idx'] = bin_index([1, 2])
    raw['espr_0'] = archive([model(SPRITE_W, SPRITE_H), model(SPRITE_W, SPRITE_H)])
    raw['npcimg_idx'] = bin_index([9000 + i for i in range(len(NPC_NAMES))])
    raw['npcimg_0'] = archive([png(48, 48, colour(i + 17, 0.5, 0.8)) for i in range(len(NPC_NAMES))])
    for n, freq in enumerate(SOUND_PITCHES):
        raw['a%d.wav' % n] = tone(freq)
    for name, data in raw.items():
        write(os.path.join(RAW, name), data)
    for key, data in game_tables().items():
        write(os.path.join(DATA, '%08x.bin' % (0x70000000 | key)), data)
    write(os.path.join(DATA, 'tileset_0.bin'), tile_set())
    for kind, data in payment_forms().items():
        write(os.path.join(DATA, 'payform_%d.bin' % kind), data)


if __name__ == '__main__':
    main()
