"""Writes the R classes of the AndroidX libraries from their R.txt, for the library code.

aapt (v1) cannot compile the libraries' resources, so their R.java files are not generated and
library code that reads its own ids (androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner,
set as a view tag by every ComponentActivity) fails with NoClassDefFoundError. The ids in R.txt
are placeholders (0x0); each (type, name) gets one number of the free type range 0x7f30.. here,
the same in every library, which is what the libraries use them for: view tags and keys.

usage: aar_r.py AAR_DIR OUT_DIR
"""
import os, re, sys, zipfile

aar_dir, out = sys.argv[1], sys.argv[2]
ids = {}


def number(rtype, name):
  key = (rtype, name)
  if key not in ids:
    ids[key] = 0x7f300000 + len(ids)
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
  for line in lines:
    parts = line.split(' ', 3)
    if len(parts) < 4:
      continue
    kind, rtype, name, value = parts
    if kind == 'int[]':
      values = [v.strip() for v in value.strip('{} ').split(',') if v.strip()]
      values = [v if int(v, 16) else '0x%x' % number('styleable_attr', '%s_%d' % (name, i))
                for i, v in enumerate(values)]
      decl = 'public static final int[] %s = { %s };' % (name, ', '.join(values))
    elif rtype == 'styleable':
      decl = 'public static final int %s = %s;' % (name, value)
    else:
      decl = 'public static final int %s = 0x%x;' % (name, number(rtype, name))
    types.setdefault(rtype, []).append(decl)
  path = os.path.join(out, *package.split('.'))
  os.makedirs(path, exist_ok=True)
  with open(os.path.join(path, 'R.java'), 'w') as f:
    f.write('package %s;\n\npublic final class R {\n' % package)
    for rtype, decls in types.items():
      f.write('  public static final class %s {\n' % rtype)
      f.writelines('    %s\n' % d for d in decls)
      f.write('  }\n')
    f.write('}\n')
