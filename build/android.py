#!/usr/bin/env python3
"""The Android steps of the Maven build (there is no Android Gradle plugin here).

Run by exec-maven-plugin after maven-dependency-plugin has copied the aars into target/aars:
1. each aar's classes.jar and libs/*.jar are unpacked into target/classes (with the .kotlin_module files kotlinc needs for top-level functions);
2. the aars' resources are copied into target/lib-res, leaving out what Debian's aapt (API 29 framework) cannot read;
3. aapt compiles src/main/res with them into target/krew-resources.apk, the ids of the committed R classes pinned by <public>;
4. each library's R class is written from its R.txt with the final ids (target/generated-sources/r);
5. Robolectric's com/android/tools/test_config.properties points at the manifest, the apk and the assets.
The manifest both read is src/main/AndroidManifest.xml less its elements marked tools:node="remove" (library manifests are not merged).
"""
import os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
aars, libres, classes = f"{target}/aars", f"{target}/lib-res", f"{target}/classes"
rdir = f"{target}/generated-sources/r"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = {"com.quanoro.nativeapp": "src/main/java/com/quanoro/nativeapp/R.java", "coil.base": "src/main/java/coil/base/R.java"}


def unpack_libraries():
    libs = {}
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        out = f"{aars}/{name[:-4]}"
        fresh = not os.path.isdir(out)
        if fresh:
            with zipfile.ZipFile(f"{aars}/{name}") as z:
                z.extractall(out)
        jars = [f"{out}/classes.jar"] + [f"{out}/libs/{j}" for j in sorted(os.listdir(f"{out}/libs"))] if os.path.isdir(f"{out}/libs") else [f"{out}/classes.jar"]
        for jar in jars:
            if (fresh or not os.path.isdir(f"{classes}/androidx")) and os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if (entry.endswith(".class") and not entry.startswith("META-INF/")) or entry.endswith(".kotlin_module"):
                            z.extract(entry, classes)
        manifest = open(f"{out}/AndroidManifest.xml", encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs[out] = package
    return libs


def newer_than_framework(folder):
    version = re.search(r"-v(\d+)", folder)
    return version is not None and int(version.group(1)) > 29


MACROS = {}


def sanitize(text, values):
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    for _ in range(3):
        text = re.sub(r"@macro/(\w+)", lambda m: MACROS[m.group(1)], text)
    text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text)
    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    text = re.sub(r'<dimen (name="[^"]+")>([^<]*%)</dimen>', r'<item \1 type="dimen">\2</item>', text)
    text = re.sub(r'<item name="[^"]*">@android:color/system_[^<]*</item>', "", text)
    text = re.sub(r'<item name="android:[a-zA-Z]+(?:Compat)?[^"]*">\?android:attr/(?:textColorTertiary|colorBackgroundFloating)Inverse</item>', "", text)
    if not values:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_library_resources(libs):
    shutil.rmtree(libres, ignore_errors=True)
    for out in libs:
        values = f"{out}/res/values/values.xml"
        if os.path.exists(values):
            MACROS.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    dirs = []
    for out, package in libs.items():
        res = f"{out}/res"
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest = f"{libres}/{os.path.basename(out)}"
        for folder in os.listdir(res):
            if newer_than_framework(folder):
                continue
            os.makedirs(f"{dest}/{folder}", exist_ok=True)
            for f in os.listdir(f"{res}/{folder}"):
                src = f"{res}/{folder}/{f}"
                if f.endswith(".xml"):
                    text = sanitize(open(src, encoding="utf-8").read(), folder.startswith("values"))
                    open(f"{dest}/{folder}/{f}", "w", encoding="utf-8").write(text)
                else:
                    shutil.copy(src, f"{dest}/{folder}/{f}")
        dirs.append(dest)
    return dirs


def committed_ids():
    ids = []
    for package, path in COMMITTED_R.items():
        kind = None
        for line in open(f"{root}/{path}", encoding="utf-8"):
            m = re.search(r"class (\w+) \{", line)
            if m:
                kind = m.group(1)
            m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
            if m:
                ids.append((kind, m.group(1), m.group(2)))
    return ids


def app_resources():
    res = f"{target}/app-res"
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(f"{root}/src/main/res", res)
    os.makedirs(f"{res}/values", exist_ok=True)
    ids = committed_ids()
    declared = "".join(f'  <item type="id" name="{n}"/>\n' for k, n, _ in ids if k == "id")
    public = "".join(f'  <public type="{k}" name="{n}" id="{v}"/>\n' for k, n, v in ids)
    open(f"{res}/values/public.xml", "w").write(f"<resources>\n{declared}{public}</resources>\n")
    return res


def run_aapt(app_res, lib_dirs):
    symbols = f"{target}/aapt"
    os.makedirs(symbols, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
               "-M", f"{target}/AndroidManifest.xml", "-I", FRAMEWORK,
               "-F", f"{target}/krew-resources.apk", "-J", symbols, "--output-text-symbols", symbols, "-S", app_res]
    for d in lib_dirs:
        command += ["-S", d]
    if os.path.isdir(f"{root}/src/main/assets"):
        command += ["-A", f"{root}/src/main/assets"]
    subprocess.run(command, check=True)
    return f"{symbols}/R.txt"


def write_r_classes(libs, symbols_file):
    final = {}
    for line in open(symbols_file, encoding="utf-8"):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        final[(rtype, name)] = (kind, value)
    shutil.rmtree(rdir, ignore_errors=True)
    packages = {}
    for out, package in libs.items():
        if package in COMMITTED_R or not os.path.exists(f"{out}/R.txt"):
            continue
        for line in open(f"{out}/R.txt", encoding="utf-8"):
            parts = line.rstrip("\n").split(" ", 3)
            if len(parts) == 4:
                packages.setdefault(package, set()).add((parts[1], parts[2]))
    for package, entries in packages.items():
        body = {}
        for rtype, name in sorted(entries):
            kind, value = final.get((rtype, name), final.get((rtype, name.replace("_android_", "_")), (None, None)))
            if kind is None:
                kind, value = ("int", "0")
            init = f"new int[] {value}" if kind == "int[]" else value
            body.setdefault(rtype, []).append(f"    public static {kind} {name} = {init};\n")
        text = f"package {package};\n\npublic final class R {{\n"
        for rtype, fields in body.items():
            text += f"  public static final class {rtype} {{\n{''.join(fields)}  }}\n"
        path = f"{rdir}/{package.replace('.', '/')}"
        os.makedirs(path, exist_ok=True)
        open(f"{path}/R.java", "w", encoding="utf-8").write(text + "}\n")


def merged_manifest():
    text = open(f"{root}/src/main/AndroidManifest.xml", encoding="utf-8").read()
    text = re.sub(r'\s*<[\w-]+\b[^<>]*\btools:node="remove"[^<>]*/>', "", text)
    open(f"{target}/AndroidManifest.xml", "w", encoding="utf-8").write(text)


def write_test_config():
    config = f"{target}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    assets = f"{root}/src/main/assets"
    open(f"{config}/test_config.properties", "w").write(
        f"android_merged_manifest={target}/AndroidManifest.xml\n"
        f"android_resource_apk={target}/krew-resources.apk\n"
        f"android_merged_assets={assets}\n"
        "android_custom_package=com.quanoro.nativeapp\n")


def newest(*paths):
    times = [os.path.getmtime(p) for p in paths if os.path.isfile(p)]
    return max(times + [os.path.getmtime(os.path.join(d, f)) for p in paths for d, _, fs in os.walk(p) for f in fs])


libs = unpack_libraries()
merged_manifest()
apk = f"{target}/krew-resources.apk"
if not os.path.exists(apk) or os.path.getmtime(apk) < newest(f"{root}/src/main/res", f"{root}/src/main/AndroidManifest.xml", __file__, aars):
    symbols_file = run_aapt(app_resources(), copy_library_resources(libs))
    write_r_classes(libs, symbols_file)
write_test_config()
