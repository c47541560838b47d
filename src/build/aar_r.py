"""Writes the R classes of the AndroidX libraries from their R.txt, for the library code.

aapt (v1) cannot compile the libraries' resources, so their R.java files are not generated and
library code that reads its own ids (androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner,
set as a view tag by every ComponentActivity) fails with NoClassDefFoundError. The ids in R.txt
are placeholders (0x0); each (type, name) gets one number of the free type range 0x7f30.. here,
the same in every library, which is what the libraries use them for: view tags and keys.
Resources that aapt did compile (the ones aar_res.py feeds it) keep the number it gave them in
com.facebook.R, and each styleable is sorted by attr number, as the framework reads them.

usage: aar_r.py AAR_DIR OUT_DIR
"""
import os, re, sys, zipfile

aar_dir, out = sys.argv[1], sys.argv[2]
ids = {}
rtype = None
for line in open(os.path.join(out, 'com', 'facebook', 'R.java')):
  m = re.match(r'\s*public static final class (\w+)', line)
  if m:
    rtype = m.group(1)
  m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
  if m:
    ids[(rtype, m.group(1))] = int(m.group(2), 16)
placeholders = 0


def number(rtype, name):
  global placeholders
  key = (rtype, name)
  if key not in ids:
    ids[key] = 0x7f300000 + placeholders
    placeholders += 1
  return ids[key]


for aar in sorted(os.listdir(aar_dir)):
  if not aar.endswith('.aar'):
    continue
  with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
    names = z.namelist()
    if 'R.txt' not in names or 'AndroidManifest.xml' not in names:
      continue
    package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
    lines = z.read('R.txt').decode().splitlines()
  types = {}
  styleables = {}
  for line in lines:
    parts = line.split(' ', 3)
    if len(parts) == 4 and parts[0] == 'int[]':
      styleables[parts[2]] = [int(v, 16) for v in parts[3].strip('{} ').split(',') if v.strip()]
  attrs = {}  # styleable -> [(attr number, index field)] in R.txt's order
  for line in lines:
    parts = line.split(' ', 3)
    if len(parts) < 4:
      continue
    kind, rtype, name, value = parts
    if kind == 'int' and rtype == 'styleable':
      styleable = max((s for s in styleables if name.startswith(s + '_')), key=len)
      attr, index = name[len(styleable) + 1:], int(value)
      given = styleables[styleable][index]
      framework = given and given >> 24 != 0x7f  # some R.txt give the library's own numbers
      attrs.setdefault(styleable, []).append(
          (given if framework else number('attr', attr), name))
    elif kind == 'int':
      types.setdefault(rtype, []).append(
          'public static final int %s = 0x%x;' % (name, number(rtype, name)))
  for styleable, entries in attrs.items():
    entries.sort()
    types.setdefault('styleable', []).append('public static final int[] %s = { %s };' % (
        styleable, ', '.join('0x%x' % n for n, _ in entries)))
    types['styleable'].extend('public static final int %s = %d;' % (field, i)
                              for i, (_, field) in enumerate(entries))
  for styleable in styleables:
    if styleable not in attrs:
      types.setdefault('styleable', []).append(
          'public static final int[] %s = {  };' % styleable)
  path = os.path.join(out, *package.split('.'))
  os.makedirs(path, exist_ok=True)
  with open(os.path.join(path, 'R.java'), 'w') as f:
    f.write('package %s;\n\npublic final class R {\n' % package)
    for rtype, decls in types.items():
      f.write('  public static final class %s {\n' % rtype)
      f.writelines('    %s\n' % d for d in decls)
      f.write('  }\n')
    f.write('}\n')
