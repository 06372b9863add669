#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Maven puts no AAR on a class path: this unpacks each AAR that maven-dependency-plugin copied to
target/aars, puts its classes into target/classes, edits its resources so that Debian's aapt1 (API 29)
can link them, then packs app and library resources with aapt into target/resources.ap_ and writes
the libraries' R classes into target/generated-sources/r. The app's own R.java is the given one.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def api_level(folder):
    match = re.search(r'-v(\d+)$', folder)
    return int(match.group(1)) if match else 0


def edit_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    return edit_any(text, macros)


def edit_any(text, macros):
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)


def unpack(aar, macros, ids):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, 'aar-x', name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(T, 'classes'))
    res = os.path.join(out, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    for folder in os.listdir(res):
        if api_level(folder) >= 31:
            shutil.rmtree(os.path.join(res, folder))
    for values in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(values, encoding='utf-8') as f:
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[m.group(1)] = m.group(2)
    rtxt = os.path.join(out, 'R.txt')
    if os.path.exists(rtxt):
        with open(rtxt) as f:
            ids.update(m.group(1) for m in re.finditer(r'^int id (\w+) ', f.read(), re.M))
    with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return package, res


def main():
    for d in ('aar-x', 'generated-sources/r', 'ids-res/values'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    os.makedirs(os.path.join(T, 'ids-res', 'values'))
    os.makedirs(os.path.join(T, 'generated-sources', 'r'))
    macros, ids, libraries = {}, set(), []
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        library = unpack(aar, macros, ids)
        if library:
            libraries.append(library)
    for _, res in libraries:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8') as f:
                text = f.read()
            edited = edit_values(text, macros) if '/values' in path else edit_any(text, macros)
            if edited != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(edited)
    with open(os.path.join(T, 'ids-res', 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join(
            '<item type="id" name="%s"/>\n' % i for i in sorted(ids)))

    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-A', 'src/main/assets',
               '-S', 'src/main/res']
    for _, res in libraries:
        command += ['-S', res]
    command += ['-S', os.path.join(T, 'ids-res'),
                '--extra-packages', ':'.join(sorted({p for p, _ in libraries})),
                '-J', os.path.join(T, 'generated-sources', 'r'), '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(command, check=True)
    # The app's R is the given src/main/java/com/quadatix/scanner/R.java, whose values public.xml pins.
    os.remove(os.path.join(T, 'generated-sources', 'r', 'com', 'quadatix', 'scanner', 'R.java'))


if __name__ == '__main__':
    main()
