#!/usr/bin/env python3
"""Makes the image banks (*.dat except arrinit.dat) and the music files (/N.mid) the game opens.

Run from anywhere: python3 make_images.py [OUT_DIR]  (default: ../src/main/resources).

Bank record, as loadImages / loadImageSet in MainScreen.java read it:
  u16 big-endian length L, L bytes of PNG, s8 anchor x, s8 anchor y.
The two trailing bytes land in imageOffsetX/imageOffsetY and are the anchor: drawImage(x, y, i)
puts the image's top-left at (x - ax, y - ay). L + 2 must fit imageData (1289 bytes).
Every record here is a blank palette PNG: colour type 3, bit depth 1, PLTE (2 entries) as the
second chunk (loadImageSet rewrites bytes 41.. of the PLTE and its CRC at byte 36's length) and,
for transparent ones, a tRNS after it. Each image is one flat colour: 'clear' (palette entry 0,
fully transparent) or an opaque RGB. Recoloured records get entry 1 of the recoloured palette.
Global image index = bank + offset (banks: 0 game sprites, 79 interface, 164 digit fonts,
204 worn items, 241 hub figure parts, 286 main-menu pictures, 292 logo/title/about,
300 stage objects, 329 stage marks, 331 small digits, 341 player body frames).
"""
import os, struct, sys, zlib

CLEAR = None


def png(w, h, fill):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
    if fill is CLEAR:
        plte, trns, bit = bytes(6), chunk(b'tRNS', b'\x00'), 0
    else:
        plte, trns, bit = bytes(3) + bytes(fill), b'', 1
    row = b'\x00' + (b'\xff' if bit else b'\x00') * ((w + 7) // 8)
    idat = zlib.compress(row * h, 9)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', plte) + trns
            + chunk(b'IDAT', idat) + chunk(b'IEND', b''))


def R(w, h, ax=0, ay=0, fill=(128, 128, 128)):
    """One record: w x h, anchor (ax, ay) from the top-left, flat fill (CLEAR = transparent)."""
    return (w, h, ax, ay, fill)


def C(w, h, ax=0, ay=0):
    """A record read by loadImageSet (recoloured): opaque, drawn in palette entry 1."""
    return (w, h, ax, ay, (255, 255, 255))


def many(n, rec):
    return [rec] * n


GREY, RED, BLUE, GREEN, YELLOW, BROWN, WHITE = (128, 128, 128), (200, 40, 40), (40, 60, 200), (40, 160, 60), (230, 200, 40), (140, 90, 40), (250, 250, 250)
DIGIT_BIG = [R(12, 16, 0, 0, WHITE)] * 10      # 164..173: drawn with pitch getImageWidth - 2 (or - 1)
DIGIT_SMALL = [R(8, 11, 0, 0, WHITE)] * 10     # 174..183 and 331..340: pitch 9
DIGIT_LARGE = [R(14, 20, 0, 0, WHITE)] * 10    # 194..203: pitch 16

FILES = {
    # loadLogo: 292 logo, centred on screenCenterX, top at (screenHeight - 65) / 2 (drawCenterPanel).
    'Logo.dat': [R(120, 65, 60, 0, BLUE)],
    # loadAllData: 164..183 (big and small digit fonts), 194..203 (large digits), then 88..91
    # the soft-key icons (79 + mapTable[29][...]; row height getImageHeight(88), left icon at
    # screenCenterX - 81, right one right-aligned).
    'All.dat': DIGIT_BIG + DIGIT_SMALL + DIGIT_LARGE + many(4, R(22, 12, 0, 0, GREY)),
    # loadPalette: 82 the main-menu cursor (drawn at row x - 9, y + 7), then two recoloured
    # copies (frames 1294, 1379).
    'pal.dat': [R(8, 8, 0, 0, YELLOW), C(8, 8), C(8, 8)],
    # loadTitle: 150..159 title pieces placed by mapTable[5..9] offsets, 97..102 (97..100 the name
    # letters laid side by side with getImageWidth, 101 "press a key", centred; 102 window figure),
    # 80/81 the title figure (two frames, bottom-centre anchor), 294 bottom strip centred on
    # screenCenterX at screenHeight - 15, 104 the cloud (wraps at -getImageWidth(104)).
    'Title.dat': many(10, R(24, 16, 0, 0, BLUE)) + many(4, R(30, 24, 0, 0, RED))
    + [R(100, 10, 50, 0, WHITE), R(12, 12, 6, 6, GREY)]
    + [R(32, 48, 16, 48, GREEN), R(32, 48, 16, 48, GREEN)]
    + [R(150, 12, 75, 0, GREY), R(40, 14, 0, 0, WHITE)],
    # loadGameIntro: 93..96, the event-intro pictures (79 + 14 + n).
    'GameIntro.dat': many(4, R(64, 48, 32, 24, BLUE)),
    # loadMainMenu: 286..291 the six menu-row pictures, centred in a 23-px row box whose width is
    # picture + 36; then the same six recoloured (selected row); 79 the heading (drawn at row
    # 0 y - 21), 80/81 the two-frame corner figure (min(screenCenterX + 90, screenWidth - 16)).
    'MainMenu.dat': many(6, R(64, 16, 32, 8, WHITE)) + many(6, C(64, 16, 32, 8))
    + [R(60, 16, 0, 0, YELLOW), R(16, 16, 0, 8, GREEN), R(16, 16, 0, 8, GREEN)],
    # loadMenu: 105..108 (105 list top bar, 106 list bottom bar, 107, 108 the arrow drawn mirrored
    # either side of a title), 141 the title tab + its recoloured copy (frame 1124), recoloured
    # 104 (frame 1209), 139/140.
    'Menu.dat': [R(120, 8, 60, 0, GREY), R(120, 8, 60, 8, GREY), R(16, 16, 8, 8, GREY),
                 R(8, 10, 4, 5, YELLOW), R(18, 18, 0, 0, GREY), C(18, 18, 0, 0), C(40, 14, 0, 0),
                 R(16, 16, 0, 0, GREY), R(16, 16, 0, 0, GREY)],
    # loadCommandYN: 142/143 the Yes/No buttons (60 px apart), then recoloured copies
    # (frames 1464, 1549).
    'CommandYN.dat': many(2, R(40, 16, 0, 0, WHITE)) + [C(40, 16, 0, 0), C(40, 16, 0, 0)],
    # loadMenuRank: 144 rank badge, 145 rank icon, then 14 recoloured: 144, 145, then twice the
    # unit icons 39..42, the time colon 38 (drawTimeText types 15/17 draw frames 530/1004) and
    # 43; same sizes and anchors as the Unit_* images, whose anchor slots they overwrite.
    'MenuRank.dat': [R(16, 16, 0, 0, YELLOW), R(16, 16, 0, 0, YELLOW), C(16, 16, 0, 0), C(16, 16, 0, 0)]
    + (many(4, C(10, 10, 0, 0)) + [C(4, 10, 0, 0), C(10, 10, 0, 0)]) * 2,
    # loadAbout: 295..299, centred on screenCenterX, stacked at +0, +19, +34, +58, +75.
    'About.dat': [R(100, 18, 50, 0, BLUE), R(100, 14, 50, 0, BLUE), R(100, 22, 50, 0, BLUE),
                  R(100, 16, 50, 0, BLUE), R(100, 16, 50, 0, BLUE)],
    # MaskData: 204..240 the worn items. Their half sizes become actor half sizes in the type-6
    # object (getImageWidth / 2); the dressing room centres them on a 70-px panel.
    'MaskData_0_32.dat': many(32, R(16, 16, 8, 8, RED)),
    'MaskData_32_5.dat': many(5, R(16, 16, 8, 8, RED)),
    # loadNpcData: 241..285 hub figure parts, stacked at the figure's foot point (selection box
    # x - 24 .. x + 21, y - 70 .. y - 3); 285 the booth sign at (x - 8, y - 24).
    'NPC.dat': many(44, R(40, 64, 20, 67, CLEAR)) + [R(16, 16, 0, 0, YELLOW)],
    # loadInfoData1: 109..122 rank-title pieces (glyph widths, 110 the leading label, 122 frame).
    'InfoData1.dat': [R(8, 12, 0, 0, WHITE), R(34, 12, 0, 0, WHITE)] + many(11, R(8, 12, 0, 0, WHITE))
    + [R(10, 14, 0, 0, GREY)],
    # loadInfoData2: 124..127 the result figures (45/46 either side, 47/48 the centre one),
    # 61..64 the win/lose pictures centred on screenCenterX.
    'InfoData2.dat': many(4, R(32, 48, 16, 48, GREEN)) + many(4, R(64, 32, 0, 0, YELLOW)),
    # loadInfoData3: 20/21 the speech-bubble top and bottom pieces, 22 the bubble tail.
    'InfoData3.dat': [R(20, 37, 20, 0, CLEAR), R(20, 12, 20, 12, CLEAR), R(10, 8, 0, 0, WHITE)],
    # loadInfo: 386/387 (341 + 45, 46), 123.
    'Info.dat': [R(24, 32, 12, 32, BROWN), R(24, 32, 12, 32, BROWN), R(16, 16, 0, 0, GREY)],
    # loadGameOverCommon: 128..130 (129/130 the row labels, 31 wide), 146, 141 + recoloured.
    'GameOver_Common.dat': [R(24, 24, 0, 0, GREY), R(26, 12, 0, 0, WHITE), R(26, 12, 0, 0, WHITE),
                            R(40, 12, 0, 0, WHITE), R(18, 18, 0, 0, GREY), C(18, 18, 0, 0)],
    'GameOver_Win.dat': [R(48, 24, 0, 0, YELLOW)],            # 132
    'GameOver_Lose.dat': many(2, R(64, 32, 0, 0, GREY)) + [R(48, 24, 0, 0, GREY)],  # 0, 1, 131
    # Units shown after numbers (right-aligned by getImageWidth): 42, 37/38, 40, 43, 39, 41.
    'Unit_Piece.dat': [R(10, 10, 0, 0, WHITE)],
    'Unit_Time.dat': [R(6, 12, 0, 0, WHITE), R(4, 10, 0, 0, WHITE)],
    'Unit_Meter.dat': [R(10, 10, 0, 0, WHITE)],
    'Unit_Feet.dat': [R(10, 10, 0, 0, WHITE)],
    'Unit_Person.dat': [R(10, 10, 0, 0, WHITE)],
    'Unit_Star.dat': [R(10, 10, 0, 0, WHITE)],
    # loadTransEffect: 5/6 effect frames at the player, 7 the marker above him.
    'GameTransEffect.dat': [R(32, 32, 16, 32, CLEAR), R(32, 32, 16, 32, CLEAR), R(16, 16, 8, 0, YELLOW)],
    # loadCommonData: 341..420 less 375, 401, 405, 412: the player body frames, foot-centre
    # anchor (the worn item hangs at attachX/attachY from the foot point).
    'CommonData.dat': many(76, R(16, 28, 8, 28, BROWN)),
    # loadGameCommon: 44..47 object frames, 36 the HUD separator.
    'GameCommon.dat': many(4, R(16, 16, 8, 16, GREY)) + [R(6, 12, 0, 0, WHITE)],
    # loadStage0Data (hub): 52, 128, 37..43, 108, 106.
    'GameStage_0.dat': [R(10, 10, 0, 0, WHITE), R(24, 24, 0, 0, GREY)] + many(7, R(10, 10, 0, 0, WHITE))
    + [R(8, 10, 4, 5, YELLOW), R(120, 8, 60, 8, GREY)],
    # loadStage0_OverData: 329/330, 300/301, 304..306, 308..312, 314..322, 8/9, 33..35,
    # 15, 17/18, 68..70, 73..77.
    'GameStage0_Over.dat': many(2, R(16, 16, 8, 16, GREY)) + many(2, R(16, 16, 8, 16, GREY))
    + many(3, R(16, 16, 8, 16, GREY)) + many(5, R(16, 16, 8, 16, GREY)) + many(9, R(16, 16, 8, 16, GREY))
    + many(2, R(16, 16, 8, 16, GREY)) + many(3, R(8, 8, 4, 2, WHITE)) + many(2, R(8, 8, 4, 4, RED))
    + many(2, R(8, 8, 4, 4, RED)) + many(3, R(16, 16, 8, 16, GREY)) + many(5, R(16, 16, 8, 16, GREY)),
    'GameStage1_NotOver.dat': many(4, R(8, 8, 4, 4, RED)),     # 15..18 bar markers
    'GameStage_2.dat': [C(16, 16, 0, 0)],                      # tile 25 (frame 1817)
    # 71/72, 71 recoloured, 67, then 43 recoloured (the scale label; its anchor overwrites
    # Unit_Feet's, which stage 3 also loads, so it keeps Unit_Feet's size and anchor).
    'GameStage_3.dat': many(2, R(16, 16, 8, 16, GREY)) + [C(16, 16, 8, 16), R(16, 16, 8, 16, GREY), C(10, 10, 0, 0)],
    'GameStage_4.dat': [C(16, 16, 0, 0)],
    'GameStage_5.dat': [C(16, 16, 0, 0)],
    'GameStage_6.dat': [C(16, 16, 0, 0)],
    'GameStage_7.dat': [C(16, 16, 0, 0)],
    'GameStage_8.dat': many(2, R(16, 16, 8, 16, GREY)) + [C(16, 16, 8, 16), R(16, 16, 8, 16, GREY)],
    'GameStage_9.dat': many(3, R(16, 16, 8, 16, GREY)),        # 72, 4, 67
    'GameStage_10.dat': many(2, R(16, 16, 8, 16, GREY)) + [C(16, 16, 8, 16)] + many(2, R(16, 16, 8, 16, GREY)) + [C(16, 16, 0, 0)],
    'GameStage_11.dat': [C(16, 16, 8, 16), C(16, 16, 0, 0)],
    # loadStageCommonData: 65/66, 48..51 trail objects, then two recoloured sets of 48..51.
    'GameStageCommon0.dat': many(2, R(16, 16, 8, 16, GREY)) + many(4, R(16, 16, 8, 16, GREY)) + many(8, C(16, 16, 8, 16)),
    # loadStage1bData: 138, 27, 23..26 recoloured twice, 106.
    'GameStage_1.dat': [R(16, 16, 8, 16, GREY), R(16, 16, 8, 16, GREY)] + many(8, C(16, 16, 8, 16)) + [R(120, 8, 60, 8, GREY)],
    # Special blocks: 10/11 pulley ends, 28..32 reverse-block edges, 12/13 jump, 14 thorn
    # (tiled every 22 px).
    'Game_SpecialBlock_Pulley.dat': many(2, R(6, 8, 0, 0, YELLOW)),
    'Game_SpecialBlock_Reverse.dat': many(5, R(6, 16, 0, 0, BLUE)),
    'Game_SpecialBlock_Jump.dat': many(2, R(16, 8, 8, 8, GREEN)),
    'Game_SpecialBlock_Thorn.dat': [R(22, 7, 0, 7, GREY)],
    'JavaNum.dat': DIGIT_SMALL,                                # 331..340
    'GameEffect.dat': many(2, R(16, 16, 8, 8, CLEAR)) + [R(16, 16, 8, 8, CLEAR)] + many(2, R(16, 16, 8, 8, CLEAR)),
    # loadDressingData: 53 the panel header, 54 the figure frame, 55, 56/57 arrows, 58/59.
    'DressingRoom.dat': [R(168, 20, 0, 0, GREY), R(40, 70, 0, 0, CLEAR)] + many(5, R(10, 10, 0, 0, WHITE)),
}

# Music: the code plays /N.mid for N = trackSounds[track] (arrinit.dat); the tracks are 0..20.
TRACKS = range(21)


def midi(note):
    trk = bytes([0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    for name, recs in FILES.items():
        data = b''
        for w, h, ax, ay, fill in recs:
            p = png(w, h, fill)
            assert len(p) + 2 <= 1289 and -128 <= ax < 128 and -128 <= ay < 128, name
            data += struct.pack('>H', len(p)) + p + struct.pack('bb', ax, ay)
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)
    for n in TRACKS:
        with open(os.path.join(out, '%d.mid' % n), 'wb') as f:
            f.write(midi(60 + n))


if __name__ == '__main__':
    main()
