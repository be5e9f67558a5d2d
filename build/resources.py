#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied and links the app's resources with Debian's aapt.

Run by Maven in generate-sources (see pom.xml), from the project's root:
- target/aar/*.aar: classes.jar and libs/*.jar into target/classes, res/ (patched so that aapt v1,
  which knows API 29, reads it) into target/aar-res; target/aar-test/*.aar: classes into
  target/test-classes;
- aapt writes R.java for the app and every library package into target/generated-sources/r and
  the binary resources into target/resources.ap_;
- Robolectric's test_config.properties points at the manifest and those resources.
"""
import os, re, shutil, subprocess, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath("target")


def unpack(aar_dir, classes_dir):
    libraries = []
    if not os.path.isdir(aar_dir):
        return libraries
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        jar.extractall(classes_dir, [e for e in jar.namelist() if not e.startswith("META-INF/")])
            package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
            r_txt = aar.read("R.txt").decode() if "R.txt" in aar.namelist() else ""
            res_dir = os.path.join(T, "aar-res", name[:-4])
            shutil.rmtree(res_dir, ignore_errors=True)
            entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
            aar.extractall(res_dir, entries)
            libraries.append((package, r_txt.strip() != "", os.path.join(res_dir, "res") if entries else None))
    return libraries


def patch(res_dir):
    """Rewrites what aapt v1 can't read: newer folders, <macro>, <id>, percent dimens, re-typed attrs."""
    macros, fractions = {}, set()
    for folder in os.listdir(res_dir):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res_dir, folder))
    files = [os.path.join(d, f) for d, _, fs in os.walk(res_dir) for f in fs if f.endswith(".xml")]
    for path in files:
        text = open(path, encoding="utf-8").read()
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        fractions.update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text))
    for path in files:
        text = open(path, encoding="utf-8").read()
        text = re.sub(r"\s*<macro [^>]*>[^<]*</macro>", "", text)
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
        text = re.sub(r"@dimen/([A-Za-z0-9_]+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), text)
        text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
        text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", text)
        if os.sep + "layout" in path:
            text = text.replace('"@id/', '"@+id/')
        open(path, "w", encoding="utf-8").write(text)


def lstar_framework():
    """androidx.core reads android:lStar (API 31), which API 29's framework-res lacks: a tiny extra
    framework package declares it with its id in android-all 15."""
    stub = os.path.join(T, "lstar")
    os.makedirs(os.path.join(stub, "res", "values"), exist_ok=True)
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(stub, "res", "values", "public.xml"), "w").write(
        '<resources>\n<attr name="lStar" format="float"/>\n<public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(stub, "lstar.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(stub, "AndroidManifest.xml"),
                    "-S", os.path.join(stub, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def main():
    libraries = unpack(os.path.join(T, "aar"), os.path.join(T, "classes"))
    unpack(os.path.join(T, "aar-test"), os.path.join(T, "test-classes"))
    for _, _, res in libraries:
        if res:
            patch(res)
    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(T, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-I", lstar_framework(),
               "-S", "src/main/res", "-J", gen, "-F", apk,
               "--extra-packages", ":".join(sorted({p for p, has_r, _ in libraries if has_r}))]
    for _, _, res in libraries:
        if res:
            command += ["-S", res]
    linked = subprocess.run(command, capture_output=True, text=True)
    # aapt warns once per lookup of lStar, which API 29's table does not count; the rest is shown.
    print("\n".join(l for l in (linked.stdout + linked.stderr).splitlines() if not l.startswith("ResourceType W")))
    if linked.returncode:
        raise SystemExit("aapt failed")
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                  f"android_merged_resources={os.path.abspath('src/main/res')}\n"
                  f"android_merged_assets={os.path.join(T, 'assets')}\n"
                  f"android_resource_apk={apk}\n"
                  "android_custom_package=gr.selredex.mobile\n")


if __name__ == "__main__":
    main()
