#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and Debian's aapt (1) can't read every AAR's resources as they come, so this:
1. extracts each AAR in target/aars: its classes.jar and libs/*.jar into target/classes;
2. rewrites each AAR's res for aapt 1 (API 29 framework) into target/aar-res;
3. runs one `aapt package` over the app's res and every AAR's res: R for the app and each library
   (target/generated-sources/r) and the resource apk that Robolectric loads (target/resources.ap_);
4. writes the manifest with ${applicationId} filled in, and com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
APP_PACKAGE = 'kr.co.ralnodor.devil'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29


def extract_aars():
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aar', name)
        stamp = os.path.join(out, '.done')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if entry.endswith('.class') and not entry.startswith('META-INF/'):
                                z.extract(entry, classes)
            open(stamp, 'w').close()
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        libs.append((name, package, os.path.join(out, 'res')))
    return libs


def api_of(folder):
    m = re.search(r'-v(\d+)(-|$)', folder)
    return int(m.group(1)) if m else 0


def rewrite_res(name, src, dest, macros):
    """Copies one AAR's res for aapt 1; returns False when it has no res."""
    if not os.path.isdir(src):
        return False
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(src):
        if api_of(folder) > MAX_API:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            target = os.path.join(dest, folder, f)
            if not f.endswith('.xml'):
                shutil.copyfile(path, target)
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = rewrite_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            # android:lStar (API 31) is unknown to aapt 1: kept as androidLStar, its index named back in R
            text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="androidLStar" format="float"/>', text)
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            open(target, 'w', encoding='utf-8').write(text)
    return os.path.isdir(dest)


def collect_macros(src, macros):
    for path in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()


def rewrite_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)
    return text


def dedupe_styleable(match):
    seen = set()

    def once(attr):
        name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        return attr.group(0)
    return re.sub(r'<attr\b[^>]*/>', once, match.group(0))


def write_manifest():
    text = open(os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8').read()
    path = os.path.join(TARGET, 'AndroidManifest.xml')
    open(path, 'w', encoding='utf-8').write(text.replace('${applicationId}', APP_PACKAGE))
    return path


def run_aapt(libs, manifest):
    macros = {}
    for _, _, res in libs:
        collect_macros(res, macros)
    res_dirs = []
    app_res = os.path.join(BASE, 'src', 'main', 'res')
    if os.path.isdir(app_res):
        res_dirs.append(app_res)
    packages = []
    for name, package, res in libs:
        dest = os.path.join(TARGET, 'aar-res', name)
        if rewrite_res(name, res, dest, macros):
            res_dirs.append(dest)
        if package != APP_PACKAGE and package not in packages:
            packages.append(package)
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK, '-J', gen,
           '-F', os.path.join(TARGET, 'resources.ap_'), '--extra-packages', ':'.join(packages)]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for d in res_dirs:
        cmd += ['-S', d]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit('aapt failed')
    for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        text = open(r, encoding='utf-8').read()
        text = re.sub(r'(\w+)_androidLStar\b', r'\1_android_lStar', text)
        open(r, 'w', encoding='utf-8').write(text)


def write_test_config(manifest):
    folder = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % os.path.join(BASE, 'src', 'main', 'assets'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def newest(*paths):
    times = [0]
    for path in paths:
        for root, _, files in os.walk(path):
            times += [os.path.getmtime(os.path.join(root, f)) for f in files]
        if os.path.isfile(path):
            times.append(os.path.getmtime(path))
    return max(times)


def main():
    libs = extract_aars()
    manifest = write_manifest()
    apk = os.path.join(TARGET, 'resources.ap_')
    sources = [os.path.join(BASE, 'src', 'main', d) for d in ('res', 'assets', 'AndroidManifest.xml')]
    sources += [os.path.join(TARGET, 'aars'), os.path.abspath(__file__)]
    if not os.path.exists(apk) or newest(*sources) > os.path.getmtime(apk):
        run_aapt(libs, manifest)
    write_test_config(manifest)


if __name__ == '__main__':
    main()
