"""Build step run by Maven (generate-sources): puts the classes of the AARs on the class path,
makes R with aapt for the app and every library package, links the resource apk that
Robolectric loads, and copies src/main/java, less the files left out for now, to target/src."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(ROOT, "target")
FRAMEWORK = os.path.join(TARGET, "framework", "framework.jar")
APP_PACKAGE = "com.dorralin.moji"


def unpack_aars(folder, classes_dir, res_root):
    os.makedirs(classes_dir, exist_ok=True)
    packages = []
    for name in sorted(os.listdir(folder)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(folder, name)) as aar:
            entries = aar.namelist()
            for inner in [e for e in entries if e == "classes.jar" or (e.startswith("libs/") and e.endswith(".jar"))]:
                with zipfile.ZipFile(aar.open(inner)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or not entry.endswith("/"):
                            if entry.startswith("META-INF/") and not entry.startswith("META-INF/services/") and not entry.endswith(".kotlin_module"):
                                continue
                            jar.extract(entry, classes_dir)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
            if res:
                out = os.path.join(res_root, name[:-4])
                for entry in res:
                    aar.extract(entry, out)
                values = os.path.join(out, "res")
                for dirpath, _, files in os.walk(values):
                    for f in files:
                        if f.endswith(".xml") and os.path.basename(dirpath).startswith("values"):
                            path = os.path.join(dirpath, f)
                            text = open(path, encoding="utf-8").read()
                            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                            if fixed != text:
                                open(path, "w", encoding="utf-8").write(fixed)
                packages.append((package, os.path.join(out, "res")))
    return packages


def resource_ids(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        found = re.search(r"class (\w+)", line)
        if found:
            kind = found.group(1)
        found = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if found:
            ids[(kind, found.group(1))] = found.group(2).lower()
    return ids


def check_ids_kept(given, generated):
    """The R made by aapt must keep every id of the given R.java (res/values/public.xml pins them)."""
    made = resource_ids(generated)
    lost = {key: value for key, value in resource_ids(given).items() if made.get(key) != value}
    if lost:
        sys.exit("aapt changed the ids of the given R.java: %s" % lost)


def main():
    main_aars = os.path.join(TARGET, "aars", "main")
    all_aars = os.path.join(TARGET, "aars", "all")
    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    libraries = unpack_aars(main_aars, os.path.join(TARGET, "classes"), res_root)
    # AARs that only the tests use go onto the test class path.
    test_only = os.path.join(TARGET, "aars", "test-only")
    shutil.rmtree(test_only, ignore_errors=True)
    os.makedirs(test_only)
    main_names = set(os.listdir(main_aars)) if os.path.isdir(main_aars) else set()
    for name in os.listdir(all_aars) if os.path.isdir(all_aars) else []:
        if name not in main_names:
            shutil.copy(os.path.join(all_aars, name), test_only)
    unpack_aars(test_only, os.path.join(TARGET, "test-classes"), os.path.join(TARGET, "aar-res-test"))

    # Classes of files that are now left out must not linger from an earlier build.
    for compiled in ("classes", "test-classes"):
        for top in ("com/dorralin", "stubs"):
            shutil.rmtree(os.path.join(TARGET, compiled, top), ignore_errors=True)

    # Sources: src/main/java less the files left out for now; R comes from aapt.
    src = os.path.join(TARGET, "src")
    shutil.rmtree(src, ignore_errors=True)
    excluded = set()
    # MOJI_EXCLUDED names another list, for trying a change on its own build directory.
    listed = os.environ.get("MOJI_EXCLUDED") or os.path.join(ROOT, "build", "excluded-sources.txt")
    for line in open(listed, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            excluded.add(line)
    excluded.add("com/dorralin/moji/R.java")
    java_root = os.path.join(ROOT, "src", "main", "java")
    for dirpath, _, files in os.walk(java_root):
        for f in files:
            rel = os.path.relpath(os.path.join(dirpath, f), java_root).replace(os.sep, "/")
            if rel in excluded:
                continue
            dest = os.path.join(src, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(dirpath, f), dest)

    # Tests and stand-ins: src/test/java and stubs/, less the left-out files named from the root.
    test_src = os.path.join(TARGET, "test-src")
    shutil.rmtree(test_src, ignore_errors=True)
    for top in (os.path.join("src", "test", "java"), "stubs"):
        for dirpath, _, files in os.walk(os.path.join(ROOT, top)):
            for f in files:
                rel = os.path.relpath(os.path.join(dirpath, f), ROOT).replace(os.sep, "/")
                if rel in excluded or not f.endswith((".kt", ".java")):
                    continue
                dest = os.path.join(test_src, top.replace(os.sep, "_"), os.path.relpath(os.path.join(dirpath, f), os.path.join(ROOT, top)))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy2(os.path.join(dirpath, f), dest)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
               "-S", os.path.join(ROOT, "src", "main", "res")]
    for _, res in libraries:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(sorted({p for p, _ in libraries}))]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", FRAMEWORK, "-J", src, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)
    check_ids_kept(os.path.join(java_root, "com", "dorralin", "moji", "R.java"),
                   os.path.join(src, "com", "dorralin", "moji", "R.java"))

    # Robolectric finds the app through this file on the test class path.
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        out.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        out.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
