"""Moves one resource type of the app package to another type id after aapt (v1) has run.

aapt v1 aborts ("First type is not attr!") unless type 0x01 is attr or left empty, but
ResourceIds numbers the anims 0x7f01xxxx and the attrs 0x7f04xxxx. public.xml therefore pins the
anims at the free type 0x02 with their entry numbers; this moves type 0x02 to the empty 0x01 in
resources.arsc, in every reference to it (table values and compiled XML) and in R.java.

usage: aapt_retype.py RESOURCES_AP_ R_JAVA FROM_TYPE TO_TYPE
"""
import re, struct, sys, zipfile

ap, rjava, frm, to = sys.argv[1], sys.argv[2], int(sys.argv[3], 0), int(sys.argv[4], 0)
OLD, NEW = 0x7f00 | frm, 0x7f00 | to
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def fix_value(buf, off):
    """off points at a Res_value (size u16, res0 u8, dataType u8, data u32)."""
    data_type, data = struct.unpack_from('<BI', buf, off + 3)
    if data_type in REF_TYPES and data >> 16 == OLD:
        struct.pack_into('<I', buf, off + 4, (NEW << 16) | (data & 0xffff))


def fix_table(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', buf, pos + 8 + 4 + 256)[0]
            count = struct.unpack_from('<I', buf, type_strings + 8)[0]
            offs = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
            a, b = offs + 4 * (frm - 1), offs + 4 * (to - 1)
            if to > count or frm > count:
                sys.exit('retype: type id out of range')
            buf[a:a + 4], buf[b:b + 4] = buf[b:b + 4], buf[a:a + 4]
            sub = pos + hsize
            while sub < pos + size:
                stype, shsize, ssize = struct.unpack_from('<HHI', buf, sub)
                if stype in (0x0201, 0x0202):  # type, typeSpec
                    tid = buf[sub + 8]
                    if tid == to:
                        sys.exit('retype: type 0x%02x is not empty' % to)
                    if tid == frm:
                        buf[sub + 8] = to
                if stype == 0x0201:
                    count, entries_start = struct.unpack_from('<II', buf, sub + 12)
                    for i in range(count):
                        eoff = struct.unpack_from('<I', buf, sub + shsize + 4 * i)[0]
                        if eoff == 0xffffffff:
                            continue
                        e = sub + entries_start + eoff
                        esize, eflags = struct.unpack_from('<HH', buf, e)
                        if eflags & 1:  # bag: parent, count, then (name, Res_value) pairs
                            parent, n = struct.unpack_from('<II', buf, e + 8)
                            if parent >> 16 == OLD:
                                struct.pack_into('<I', buf, e + 8, (NEW << 16) | (parent & 0xffff))
                            for j in range(n):
                                fix_value(buf, e + esize + 12 * j + 4)
                        else:
                            fix_value(buf, e + esize)
                sub += ssize
        pos += size


def fix_xml(buf):
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0102:  # start element: attributes carry typed values
            ext = pos + hsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                fix_value(buf, ext + astart + asize * i + 12)
        elif ctype == 0x0104:  # CDATA
            fix_value(buf, pos + hsize + 4)
        pos += size


with zipfile.ZipFile(ap) as z:
    items = [(info, z.read(info.filename)) for info in z.infolist()]
with zipfile.ZipFile(ap, 'w') as z:
    for info, data in items:
        buf = bytearray(data)
        if info.filename == 'resources.arsc':
            fix_table(buf)
        elif info.filename.endswith('.xml') and buf[:2] == b'\x03\x00':
            fix_xml(buf)
        z.writestr(info, bytes(buf))

src = open(rjava).read()
src = re.sub(r'0x%04x([0-9a-fA-F]{4})\b' % OLD, lambda m: '0x%04x%s' % (NEW, m.group(1)), src)
open(rjava, 'w').write(src)
