# Stand-in server, part of stubs/server/standin.py: draws a licence plate (state name over the
# plate number) as a greyscale PNG, with a 5x7 dot font. The stand-in uses it for the photos of
# the LPR violations in seed.json, which in the real system come from the LPR cameras; the
# pictures are made from each violation's own plate, and OpenALPR's stand-in can read them back.
import struct
import zlib

_FONT = {
    "A": "01110 10001 10001 11111 10001 10001 10001", "B": "11110 10001 10001 11110 10001 10001 11110",
    "C": "01110 10001 10000 10000 10000 10001 01110", "D": "11110 10001 10001 10001 10001 10001 11110",
    "E": "11111 10000 10000 11110 10000 10000 11111", "F": "11111 10000 10000 11110 10000 10000 10000",
    "G": "01110 10001 10000 10111 10001 10001 01111", "H": "10001 10001 10001 11111 10001 10001 10001",
    "I": "01110 00100 00100 00100 00100 00100 01110", "J": "00111 00010 00010 00010 00010 10010 01100",
    "K": "10001 10010 10100 11000 10100 10010 10001", "L": "10000 10000 10000 10000 10000 10000 11111",
    "M": "10001 11011 10101 10101 10001 10001 10001", "N": "10001 10001 11001 10101 10011 10001 10001",
    "O": "01110 10001 10001 10001 10001 10001 01110", "P": "11110 10001 10001 11110 10000 10000 10000",
    "Q": "01110 10001 10001 10001 10101 10010 01101", "R": "11110 10001 10001 11110 10100 10010 10001",
    "S": "01111 10000 10000 01110 00001 00001 11110", "T": "11111 00100 00100 00100 00100 00100 00100",
    "U": "10001 10001 10001 10001 10001 10001 01110", "V": "10001 10001 10001 10001 10001 01010 00100",
    "W": "10001 10001 10001 10101 10101 10101 01010", "X": "10001 10001 01010 00100 01010 10001 10001",
    "Y": "10001 10001 10001 01010 00100 00100 00100", "Z": "11111 00001 00010 00100 01000 10000 11111",
    "0": "01110 10001 10001 10001 10001 10001 01110", "1": "00100 01100 00100 00100 00100 00100 01110",
    "2": "01110 10001 00001 00010 00100 01000 11111", "3": "11111 00010 00100 00010 00001 10001 01110",
    "4": "00010 00110 01010 10010 11111 00010 00010", "5": "11111 10000 11110 00001 00001 10001 01110",
    "6": "00110 01000 10000 11110 10001 10001 01110", "7": "11111 00001 00010 00100 01000 01000 01000",
    "8": "01110 10001 10001 01110 10001 10001 01110", "9": "01110 10001 10001 01111 00001 00010 01100",
    "-": "00000 00000 00000 11111 00000 00000 00000", " ": "00000 00000 00000 00000 00000 00000 00000",
}
_PITCH = 7  # columns per character: 5 of glyph, 2 of space


def _draw_text(pixels, width, text, left, top, scale):
    for n, ch in enumerate(text.upper()):
        rows = _FONT.get(ch, _FONT[" "]).split()
        for r, bits in enumerate(rows):
            for c, bit in enumerate(bits):
                if bit != "1":
                    continue
                x0 = left + (n * _PITCH + c) * scale
                for y in range(top + r * scale, top + (r + 1) * scale):
                    base = y * width
                    for x in range(x0, x0 + scale):
                        pixels[base + x] = 0


def _soften(pixels, width, height):
    """3x3 box blur: rounds the square dots so that OCR reads them as letters."""
    out = bytearray(pixels)
    for y in range(1, height - 1):
        for x in range(1, width - 1):
            total = 0
            for b in ((y - 1) * width, y * width, (y + 1) * width):
                total += pixels[b + x - 1] + pixels[b + x] + pixels[b + x + 1]
            out[y * width + x] = total // 9
    return out


def _png(width, height, pixels):
    raw = b"".join(b"\x00" + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def plate_png(plate, state_name=""):
    """PNG bytes of a plate showing `plate` under `state_name`."""
    big, small, margin = 3, 2, 30
    text_w = max(len(plate) * _PITCH * big, len(state_name) * _PITCH * small)
    width = text_w + 2 * margin
    height = margin + 7 * small + 20 + 7 * big + margin
    pixels = bytearray([255]) * (width * height)
    _draw_text(pixels, width, state_name, (width - len(state_name) * _PITCH * small) // 2, margin, small)
    _draw_text(pixels, width, plate, (width - len(plate) * _PITCH * big) // 2, margin + 7 * small + 20, big)
    for _ in range(2):
        pixels = _soften(pixels, width, height)
    return _png(width, height, pixels)
