#!/usr/bin/env python3
"""Android steps of the Maven build, run in generate-sources.

1. Unpacks every AAR of target/aars: its classes.jar and libs/*.jar go into target/classes.
2. Compiles the app's resources and every AAR's with Debian's aapt (aapt1) into
   target/resources.ap_ and the app's R class, after normalising what aapt1 cannot read.
3. Writes one R class per AAR package with that AAR's symbols and the app's values.
4. Writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")
AARS = os.path.join(TARGET, "aars")
STAGE = os.path.join(TARGET, "res-staged")
GEN = os.path.join(TARGET, "generated-sources", "r")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(zf):
    for name in zf.namelist():
        if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
            jar_path = os.path.join(TARGET, "jar-tmp.jar")
            with open(jar_path, "wb") as out:
                out.write(zf.read(name))
            with zipfile.ZipFile(jar_path) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or (entry.startswith("META-INF/")
                                               and not entry.endswith(".kotlin_module")):
                        continue
                    dest = os.path.join(CLASSES, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as out:
                        out.write(jar.read(entry))
            os.remove(jar_path)


def normalise(src, dest):
    """Copies a res folder, turning what only aapt2 knows into what aapt1 reads."""
    for folder in sorted(os.listdir(src)):
        out_folder = re.sub(r"^navigation", "xml", folder)
        for name in os.listdir(os.path.join(src, folder)):
            with open(os.path.join(src, folder, name), "rb") as handle:
                data = handle.read()
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                text = text.replace("@navigation/", "@xml/")
                if folder.startswith("values"):
                    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                    text = re.sub(r'<attr\s+format="[^"]*"\s+name="android:', '<attr name="android:', text)
                    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                else:
                    text = re.sub(r'"@id/', '"@+id/', text)
                data = text.encode("utf-8")
            os.makedirs(os.path.join(dest, out_folder), exist_ok=True)
            with open(os.path.join(dest, out_folder, name), "wb") as handle:
                handle.write(data)


def read_symbols(path):
    """R.txt lines: 'int[] styleable Name { 0x1, 0x2 }' or 'int type name 0x7f...'."""
    symbols = {}
    if os.path.exists(path):
        with open(path) as handle:
            for line in handle:
                parts = line.split(None, 3)
                if len(parts) == 4:
                    symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, values):
    by_type = {}
    for key in sorted(names):
        if key in values:
            by_type.setdefault(key[0], []).append((key[1], values[key]))
    lines = ["package %s;" % package, "", "public final class R {"]
    for res_type, entries in sorted(by_type.items()):
        lines.append("    public static final class %s {" % res_type)
        for name, (java_type, value) in entries:
            if java_type == "int[]":
                lines.append("        public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("        public static final int %s = %s;" % (name, value))
        lines.append("    }")
    lines.append("}")
    dest = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "w") as handle:
        handle.write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(STAGE, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs = []
    app_res = os.path.join(ROOT, "src", "main", "res")
    if os.path.isdir(app_res):
        normalise(app_res, os.path.join(STAGE, "app"))
        res_dirs.append(os.path.join(STAGE, "app"))
    libraries = []
    for aar in sorted(os.listdir(AARS)):
        with zipfile.ZipFile(os.path.join(AARS, aar)) as zf:
            unpack_classes(zf)
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            names = set()
            if "R.txt" in zf.namelist():
                for line in zf.read("R.txt").decode("utf-8").splitlines():
                    parts = line.split(None, 3)
                    if len(parts) == 4:
                        names.add((parts[1], parts[2]))
            libraries.append((package, names))
            res_files = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
            if res_files:
                raw = os.path.join(TARGET, "aar-res", aar)
                shutil.rmtree(raw, ignore_errors=True)
                for name in res_files:
                    zf.extract(name, raw)
                staged = os.path.join(STAGE, aar)
                normalise(os.path.join(raw, "res"), staged)
                res_dirs.append(staged)
    symbols_dir = os.path.join(TARGET, "r-txt")
    os.makedirs(symbols_dir, exist_ok=True)
    assets = os.path.join(TARGET, "assets")
    os.makedirs(assets, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", symbols_dir,
               "-F", os.path.join(TARGET, "resources.ap_"), "-A", assets]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    app_package = re.search(r'package="([^"]+)"', open(MANIFEST).read()).group(1)
    values = read_symbols(os.path.join(symbols_dir, "R.txt"))
    for package, names in libraries:
        if package != app_package:
            write_r(package, names, values)
    # aapt1 has no navigation type: the graphs are xml resources, aliased as R.navigation.
    app_r = os.path.join(GEN, *app_package.split("."), "R.java")
    graphs = sorted(name for (res_type, name) in values if res_type == "xml"
                    and os.path.exists(os.path.join(app_res, "navigation", name + ".xml")))
    if graphs:
        text = open(app_r).read().rstrip()
        assert text.endswith("}")
        alias = "    public static final class navigation {\n%s    }\n" % "".join(
            "        public static final int %s = R.xml.%s;\n" % (g, g) for g in graphs)
        with open(app_r, "w") as handle:
            handle.write(text[:-1] + alias + "}\n")
    config = os.path.join(CLASSES, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as handle:
        handle.write("android_merged_manifest=%s\nandroid_merged_assets=%s\n"
                     "android_resource_apk=%s\nandroid_custom_package=%s\n"
                     % (MANIFEST, assets, os.path.join(TARGET, "resources.ap_"), app_package))


if __name__ == "__main__":
    main()
