#!/usr/bin/env python3
"""Writes the R classes of the library packages, as the Android build does: each AAR's R.txt names
the symbols of its package, the linked resource package's R.txt (aapt --output-text-symbols) gives
their ids. A symbol the link does not hold gets an id of its own type that nothing else uses.
Packages that already have an R.java under the source tree keep it.

Usage: library-r.py <unpacked AARs> <R.txt of the link> <output dir> <source dir>
"""
import os
import re
import sys

aars, linked, out, sources = sys.argv[1:5]

table = {}
for line in open(linked):
    kind, rtype, name, value = line.split(None, 3)
    if kind == "int" and rtype != "styleable":
        table[(rtype, name)] = int(value, 16)

type_ids = {rtype: value >> 16 & 0xFF for (rtype, _), value in table.items()}
last_entry = {}
for (rtype, _), value in table.items():
    last_entry[rtype] = max(last_entry.get(rtype, -1), value & 0xFFFF)


def resource_id(rtype, name):
    if (rtype, name) not in table:
        if rtype not in type_ids:
            type_ids[rtype] = max(type_ids.values()) + 1
        last_entry[rtype] = last_entry.get(rtype, -1) + 1
        table[(rtype, name)] = 0x7F000000 | type_ids[rtype] << 16 | last_entry[rtype]
    return table[(rtype, name)]


packages = {}
for aar in sorted(os.listdir(aars)):
    r_txt = os.path.join(aars, aar, "R.txt")
    manifest = os.path.join(aars, aar, "AndroidManifest.xml")
    if not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if os.path.exists(os.path.join(sources, *package.split("."), "R.java")):
        continue
    symbols = packages.setdefault(package, {})
    styleables = symbols.setdefault("styleable", {})
    arrays = {}  # styleable: its attribute values, then (index, attribute part of each index name)
    for line in open(r_txt):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        if kind == "int[]":
            current = name
            arrays[name] = ([int(v, 16) for v in value.strip("{} ").split(",") if v.strip()], [])
        elif rtype == "styleable":
            arrays[current][1].append((int(value), name[len(current) + 1:]))
        else:
            symbols.setdefault(rtype, {})[name] = "0x%08x" % resource_id(rtype, name)
    for name, (values, fields) in arrays.items():
        # android: attributes keep their ids, the others take the link's; sorted, as obtainStyledAttributes needs
        attrs = sorted((values[index] or resource_id("attr", attr), attr) for index, attr in fields)
        styleables[name] = "{ " + ", ".join("0x%08x" % a for a, _ in attrs) + " }"
        for i, (_, attr) in enumerate(attrs):
            styleables[name + "_" + attr] = str(i)

for package, symbols in packages.items():
    folder = os.path.join(out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as java:
        java.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(symbols):
            java.write("  public static final class %s {\n" % rtype)
            for name, value in sorted(symbols[rtype].items()):
                kind = "int[]" if value.startswith("{") else "int"
                java.write("    public static %s %s = %s;\n" % (kind, name, value))
            java.write("  }\n")
        java.write("}\n")
