#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt v1 (no Android Gradle plugin here).

Unpacks the AARs that Maven copied, puts their classes where javac, kotlinc and surefire see them,
rewrites their res/ into what aapt v1 against framework-res API 29 accepts, then runs one
`aapt package` that writes R.java for the app and each library package, and the resource package
that Robolectric loads (named in com/android/tools/test_config.properties).
Usage: aapt_link.py <project dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from xml.dom import minidom

ANDROID_NS = "http://schemas.android.com/apk/res/android"
EXTRA_PACKAGES = ["pt.cytafen.core.gggoogmaps"]
FOLDER_OF_TAG = {"objectAnimator": "animator", "set": "animator", "animator": "animator",
                 "propertyValuesHolder": "animator", "pathInterpolator": "interpolator"}


def public_framework_names(framework):
    dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
    return {name for name, flags in re.findall(r"spec resource 0x\w+ android:(\w+/\w+): flags=0x(\w+)", dump)
            if int(flags, 16) & 0x40000000}


def too_new(folder):
    return any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder))


class Rewriter:
    def __init__(self, public):
        self.public = public
        self.macros = {}
        self.ids = set()

    def missing_ref(self, value):
        for kind, name in re.findall(r"[@?]android:(?:(\w+)/)?(\w+)", value or ""):
            if (kind or "attr") + "/" + name not in self.public:
                return True
        return False

    def missing_attr(self, name):
        return name.startswith("android:") and "attr/" + name[8:] not in self.public

    def clean_attributes(self, element):
        for name, value in list(element.attributes.items()):
            if self.missing_attr(name) or self.missing_ref(value):
                element.removeAttribute(name)
            else:
                self.ids.update(re.findall(r"@\+id/(\w+)", value))

    def values(self, doc):
        root = doc.documentElement
        for node in [n for n in root.childNodes if n.nodeType == n.ELEMENT_NODE]:
            tag = node.tagName
            text = "".join(c.data for c in node.childNodes if c.nodeType == c.TEXT_NODE).strip()
            if tag == "macro":
                root.removeChild(node)
            elif tag == "id":
                node.tagName = "item"
                node.setAttribute("type", "id")
            elif tag == "dimen" and text.endswith("%"):
                node.tagName = "item"
                node.setAttribute("type", "dimen")
                node.setAttribute("format", "fraction")
            elif tag == "declare-styleable":
                seen = set()
                for attr in [a for a in node.childNodes if a.nodeType == a.ELEMENT_NODE]:
                    name = attr.getAttribute("name")
                    if name in seen:
                        node.removeChild(attr)
                        continue
                    seen.add(name)
                    if self.missing_attr(name):
                        attr.setAttribute("name", "android_" + name[8:])
                        attr.setAttribute("format", "reference|string|integer|float|boolean|color|dimension")
                    elif name.startswith("android:"):
                        if attr.hasAttribute("format"):
                            attr.removeAttribute("format")
                        for child in list(attr.childNodes):
                            attr.removeChild(child)
            elif tag == "style":
                self.clean_attributes(node)
                for item in [i for i in node.childNodes if i.nodeType == i.ELEMENT_NODE]:
                    value = "".join(c.data for c in item.childNodes if c.nodeType == c.TEXT_NODE)
                    if self.missing_attr(item.getAttribute("name")) or self.missing_ref(value):
                        node.removeChild(item)
            elif self.missing_ref(text):
                root.removeChild(node)

    def other(self, doc, path, extracted):
        inline = 0
        for element in list(doc.getElementsByTagName("*")):
            self.clean_attributes(element)
        for attr in reversed(doc.getElementsByTagName("aapt:attr")):
            child = next(c for c in attr.childNodes if c.nodeType == c.ELEMENT_NODE)
            folder = os.path.basename(os.path.dirname(path))
            kind = FOLDER_OF_TAG.get(child.tagName, "drawable")
            name = "%s_inline%d" % (os.path.splitext(os.path.basename(path))[0], inline)
            inline += 1
            for key, value in doc.documentElement.attributes.items():
                if key.startswith("xmlns:") and not child.hasAttribute(key):
                    child.setAttribute(key, value)
            extracted.append((folder.replace(folder.split("-")[0], kind, 1), name, child.toxml()))
            attr.parentNode.setAttribute(attr.getAttribute("name"), "@%s/%s" % (kind, name))
            attr.parentNode.removeChild(attr)

    def rewrite(self, src, dst):
        extracted = []
        for folder in sorted(os.listdir(src)):
            if too_new(folder):
                continue
            for file in sorted(os.listdir(os.path.join(src, folder))):
                path = os.path.join(src, folder, file)
                os.makedirs(os.path.join(dst, folder), exist_ok=True)
                if not file.endswith(".xml"):
                    shutil.copy(path, os.path.join(dst, folder, file))
                    continue
                doc = minidom.parse(path)
                if folder.startswith("values"):
                    self.values(doc)
                else:
                    self.other(doc, path, extracted)
                with open(os.path.join(dst, folder, file), "w", encoding="utf-8") as out:
                    out.write(doc.toxml())
        for folder, name, xml in extracted:
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            with open(os.path.join(dst, folder, name + ".xml"), "w", encoding="utf-8") as out:
                out.write('<?xml version="1.0" encoding="utf-8"?>' + xml)

    def collect_macros(self, res):
        for folder in os.listdir(res):
            if folder.startswith("values") and not too_new(folder):
                for file in os.listdir(os.path.join(res, folder)):
                    for node in minidom.parse(os.path.join(res, folder, file)).getElementsByTagName("macro"):
                        self.macros[node.getAttribute("name")] = node.firstChild.data.strip()

    def expand_macros(self, res):
        for folder, _, files in os.walk(res):
            for file in files:
                if file.endswith(".xml"):
                    path = os.path.join(folder, file)
                    with open(path, encoding="utf-8") as f:
                        text = f.read()
                    new = re.sub(r"@macro/(\w+)", lambda m: self.macros[m.group(1)], text)
                    if new != text:
                        with open(path, "w", encoding="utf-8") as f:
                            f.write(new)


def unpack(aar, dest, classes_dir):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist()
                                           if not n.startswith("META-INF/") and n != "module-info.class"])


def main(project, framework):
    target = os.path.join(project, "target")
    work = os.path.join(target, "aar")
    shutil.rmtree(work, ignore_errors=True)
    main_aars = set(os.listdir(os.path.join(target, "aars")))
    rewriter = Rewriter(public_framework_names(framework))
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(os.path.join(target, "aars-all"))):
        if not aar.endswith(".aar"):
            continue
        dest = os.path.join(work, aar[:-4])
        test_only = aar not in main_aars
        unpack(os.path.join(target, "aars-all", aar), dest,
               os.path.join(target, "test-classes" if test_only else "classes"))
        r_txt = os.path.join(dest, "R.txt")
        if test_only or not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        manifest = minidom.parse(os.path.join(dest, "AndroidManifest.xml"))
        packages.append(manifest.documentElement.getAttribute("package"))
        if os.path.isdir(os.path.join(dest, "res")):
            rewriter.collect_macros(os.path.join(dest, "res"))
            rewriter.rewrite(os.path.join(dest, "res"), os.path.join(dest, "res-linked"))
            res_dirs.append(os.path.join(dest, "res-linked"))
    app_res = os.path.join(project, "src", "main", "res")
    for folder, _, files in os.walk(app_res):
        for file in files:
            if file.endswith(".xml"):
                with open(os.path.join(folder, file), encoding="utf-8") as f:
                    rewriter.ids.update(re.findall(r"@\+id/(\w+)", f.read()))
    ids_res = os.path.join(work, "ids", "values")
    os.makedirs(ids_res)
    with open(os.path.join(ids_res, "ids.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>%s</resources>" % "".join(
            '<item type="id" name="%s"/>' % i for i in sorted(rewriter.ids)))
    for res in res_dirs:
        rewriter.expand_macros(res)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", app_res]
    for res in res_dirs + [os.path.dirname(ids_res)]:
        cmd += ["-S", res]
    cmd += ["-I", framework, "-J", gen, "--extra-packages", ":".join(packages + EXTRA_PACKAGES), "-F", apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pt.pridaria.gelavista\n"
                  % (manifest, apk))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
