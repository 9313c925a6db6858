"""Paso de recursos del build (lo llama Maven en process-resources).

Desempaqueta las AAR de target/aar: sus clases van a target/classes y sus res, adaptados a lo que
lee el aapt de Debian (framework-res API 29), se empaquetan con src/main/res en
target/resources.ap_ para Robolectric. Escribe y compila la R de cada librería con los ids
empaquetados y falla si un id del R.java commiteado no es el empaquetado.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R = 'src/main/java/com/talviza/ladigitalsv/R.java'


def fix_xml(text, macros):
    """Lo que aapt (API 29) no lee de los res de las librerías, escrito como lo lee."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # <macro> (material) se expande donde se usa.
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    for _ in range(3):
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    # android:lStar no existe en API 29: attr local con el nombre del campo que lee core.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)

    def dedupe(block):
        seen = set()

        def keep(m):
            if m.group(1) in seen:
                return ''
            seen.add(m.group(1))
            return m.group(0)
        return re.sub(r'\s*<attr name="([^"]+)"\s*/>', keep, block.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)


def layout_ids(texts):
    """Cada @+id de los layouts declarado también en values: así otro layout lo nombra y
    public.xml lo fija."""
    ids = sorted(set(re.findall(r'"@\+id/(\w+)"', ''.join(texts))))
    return '<resources>' + ''.join(f'<item type="id" name="{i}"/>' for i in ids) + '</resources>'


def unpack(aar, classes='classes'):
    out = aar[:-4]
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(TARGET, classes),
                                 [n for n in z.namelist() if not n.startswith('META-INF/')])
        res = os.path.join(out, 'res')
        for d in glob.glob(os.path.join(res, '*')):
            v = re.search(r'-v(\d+)$', d)
            if v and int(v.group(1)) >= 30:
                shutil.rmtree(d)
        files = glob.glob(os.path.join(res, '*', '*.xml'))
        texts = {}
        for f in files:
            with open(f, encoding='utf-8') as fh:
                texts[f] = fh.read()
        macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', ''.join(texts.values())))
        texts[os.path.join(res, 'values', 'layout_ids.xml')] = layout_ids(texts.values())
        for f, text in texts.items():
            os.makedirs(os.path.dirname(f), exist_ok=True)
            with open(f, 'w', encoding='utf-8') as fh:
                fh.write(fix_xml(text, macros))
    return out


def read_symbols(path):
    symbols = {}
    with open(path) as fh:
        for line in fh:
            kind, typ, name, value = line.rstrip('\n').split(' ', 3)
            symbols[(typ, name)] = (kind, value)
    return symbols


def write_library_r(lib, merged, gen):
    """La R de una librería: los nombres de su R.txt con los valores empaquetados."""
    with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as fh:
        package = re.search(r'package="([^"]+)"', fh.read()).group(1)
    classes = {}
    for (typ, name) in read_symbols(os.path.join(lib, 'R.txt')):
        if (typ, name) in merged:
            kind, value = merged[(typ, name)]
            classes.setdefault(typ, []).append(f'    public static {kind} {name} = {value};')
    body = ''.join(f'  public static final class {typ} {{\n' + '\n'.join(fields) + '\n  }\n'
                   for typ, fields in classes.items())
    path = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as fh:
        fh.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')
    return path


def check_app_ids(merged):
    wrong = []
    typ = None
    with open(APP_R) as fh:
        for line in fh:
            m = re.search(r'class (\w+) \{', line)
            if m:
                typ = m.group(1)
            m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
            if m and (typ, m.group(1)) in merged and merged[(typ, m.group(1))][1] != m.group(2):
                wrong.append(f'{typ}.{m.group(1)}: {m.group(2)} en R.java, {merged[(typ, m.group(1))][1]} empaquetado')
    return wrong


def main():
    os.makedirs(os.path.join(TARGET, 'classes'), exist_ok=True)
    libs = [unpack(aar) for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar')))]
    # Las AAR de Robolectric (androidx.test) solo van a las clases de los tests.
    for aar in glob.glob(os.path.join(TARGET, 'aar', 'test', '*.aar')):
        unpack(aar, 'test-classes')
    app_ids = os.path.join(TARGET, 'app-ids')
    os.makedirs(os.path.join(app_ids, 'values'), exist_ok=True)
    layouts = []
    for f in glob.glob('src/main/res/layout*/*.xml'):
        with open(f, encoding='utf-8') as fh:
            layouts.append(fh.read())
    with open(os.path.join(app_ids, 'values', 'ids.xml'), 'w') as fh:
        fh.write(layout_ids(layouts))
    sources = ['src/main/res', app_ids]
    sources += [res for res in (os.path.join(lib, 'res') for lib in libs) if glob.glob(res + '/*')]
    out = os.path.join(TARGET, 'aapt')
    os.makedirs(out, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '-J', out, '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FRAMEWORK, '--min-sdk-version', '24', '--target-sdk-version', '34',
           '--output-text-symbols', out, '-F', os.path.join(TARGET, 'resources.ap_')]
    for s in sources:
        cmd += ['-S', s]
    subprocess.run(cmd, check=True)
    merged = read_symbols(os.path.join(out, 'R.txt'))
    wrong = check_app_ids(merged)
    if wrong:
        sys.exit('Ids de R.java distintos de los empaquetados:\n' + '\n'.join(wrong))
    gen = os.path.join(TARGET, 'generated-sources', 'library-r')
    shutil.rmtree(gen, ignore_errors=True)
    r_files = [write_library_r(lib, merged, gen) for lib in libs
               if os.path.exists(os.path.join(lib, 'R.txt'))]
    subprocess.run(['javac', '-nowarn', '--release', '17', '-d', os.path.join(TARGET, 'classes')]
                   + r_files, check=True)


if __name__ == '__main__':
    main()
