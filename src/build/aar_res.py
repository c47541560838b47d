"""Unpacks the resources of some AARs in a form aapt (v1) compiles, one folder per library.

The material bottom sheet (ui/appdetails ViewDetailsBottomSheet) needs the resources of material
and of the libraries its themes and layouts build on. aapt v1 and its framework (API 29) lack a
few newer things these use, so this leaves out the folders for API 30 and later, the layouts
built on ConstraintLayout (not a dependency), and material's drawerLayoutStyle theme items
(appcompat's drawerlayout 1.0 has no such attr); it inlines <macro>s, writes percent dimens as
fractions, lets layouts name an id before its @+id, and drops android:lStar (API 31) from the
styleables (aar_r.py puts it back in the R classes, from R.txt). It also pins the resource types
that only the libraries have to type ids that the app's public.xml leaves free: aapt numbers a
new type from 0x01, which must be attr.

usage: aar_res.py AAR_DIR OUT_DIR APP_PUBLIC_XML LIBRARY...
"""
import os, re, shutil, sys, zipfile

aar_dir, out, public_xml, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
shutil.rmtree(out, ignore_errors=True)

files = {}
for lib in libs:
  with zipfile.ZipFile(os.path.join(aar_dir, lib + '.aar')) as z:
    for name in z.namelist():
      parts = name.split('/')
      if len(parts) != 3 or parts[0] != 'res' or not parts[2]:
        continue
      version = re.search(r'-v(\d+)$', parts[1])
      if version and int(version.group(1)) > 29:
        continue
      files[os.path.join(out, lib, name)] = z.read(name)

macros = {}
for data in files.values():
  macros.update(MACRO.findall(data.decode('utf-8', 'replace')))

types = set()
for path, data in files.items():
  if path.endswith('.xml'):
    text = data.decode('utf-8')
    if 'layout_constraint' in text or 'constraint_referenced_ids' in text:
      continue
    text = MACRO.sub('', text)
    text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<item name="drawerLayoutStyle">[^<]*</item>', '', text)
    text = re.sub(r'\s*<attr name="android:lStar"/>', '', text)
    if '/layout' in path:  # aapt v1 takes no id before its @+id
      text = text.replace('"@id/', '"@+id/')
    data = text.encode('utf-8')
  os.makedirs(os.path.dirname(path), exist_ok=True)
  with open(path, 'wb') as f:
    f.write(data)

# The types that only the libraries have, each pinned by one of its resources to a free type id.
used = {int(t, 16) for t in re.findall(r'id="0x7f([0-9a-f]{2})', open(public_xml).read())}
app_types = set(re.findall(r'type="(\w+)"', open(public_xml).read()))
first = {}
for path in sorted(files):
  if not os.path.exists(path):
    continue
  folder, name = path.split(os.sep)[-2:]
  rtype = folder.split('-')[0]
  if rtype != 'values':
    first.setdefault(rtype, name.split('.')[0])
    continue
  for rtype, name in re.findall(r'<(bool|integer|plurals|fraction) name="([^"]+)"',
                                open(path).read()):
    first.setdefault(rtype, name)
for rtype in app_types:
  first.pop(rtype, None)
free = (t for t in range(2, 0x100) if t not in used)
os.makedirs(os.path.join(out, 'pins', 'values'))
with open(os.path.join(out, 'pins', 'values', 'public.xml'), 'w') as f:
  f.write('<resources>\n')
  for rtype, name in sorted(first.items()):
    f.write('  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' % (rtype, name, next(free)))
  f.write('</resources>\n')
