#!/usr/bin/env python3
"""Writes the plain resources that the Java files given on the command line use and res/ lacks:
strings (left empty, marked and listed for a person to word), colours, ids, placeholder drawables
(small solid PNGs), raw tones, and layouts holding just the views that the code looks up, with the
types it casts to, each with a size inside the window: placeholders 32dp, rows with a TextView for
their word, lists and video areas taking the room that is left, controls with a string for their word.
It only adds what is missing, so hand-made resources stay as they are.
Usage: python3 tools/resgen.py src/main/java/a/B.java ..."""
import os, re, sys, zlib, struct, hashlib, math

RES = 'src/main/res'
ANDROID = 'xmlns:android="http://schemas.android.com/apk/res/android"'
ABSTRACT = {'ViewGroup': 'FrameLayout', 'AbsListView': 'ListView', 'AdapterView': 'ListView',
            'CompoundButton': 'CheckBox', 'AbsSeekBar': 'SeekBar'}
ANDROID_VIEW = {'View', 'SurfaceView', 'TextureView', 'ViewStub'}


def h(name, salt=''):
    return hashlib.md5((salt + name).encode()).digest()


def colour_for(name):
    n = name.lower()
    for key, val in (('transparent', '#00000000'), ('white', '#FFFFFF'), ('black', '#000000'),
                     ('blue', '#1E88E5'), ('red', '#E53935'), ('green', '#43A047'), ('orange', '#FB8C00'),
                     ('yellow', '#FDD835'), ('gray', '#9E9E9E'), ('grey', '#9E9E9E'), ('main', '#1E88E5')):
        if key in n:
            return val
    d = h(name)
    return '#%02X%02X%02X' % (64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160)


def png(path, rgb, size=24):
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))
    def chunk(t, data):
        return struct.pack('>I', len(data)) + t + data + struct.pack('>I', zlib.crc32(t + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def wav(path, freq):
    rate, n = 8000, 2400
    data = b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    with open(path, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
                + b'data' + struct.pack('<I', len(data)) + data)


def values(kind):
    path = os.path.join(RES, 'values', kind + 's.xml')
    have = set()
    if os.path.exists(path):
        have = set(re.findall(r'name="([^"]+)"', open(path).read()))
    return path, have


def add_values(kind, entries):
    path, have = values(kind)
    new = [(n, v) for n, v in entries if n not in have]
    if not new:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    body = open(path).read() if os.path.exists(path) else '<resources>\n</resources>\n'
    tag = 'item type="id"' if kind == 'id' else kind
    lines = ''.join(('  <%s name="%s"/>\n' % (tag, n)) if kind == 'id' else ('  <%s name="%s">%s</%s>%s\n' % (
        kind, n, v, kind, ' <!-- to word -->' if kind == 'string' else '')) for n, v in new)
    if kind == 'string':
        print('strings to word: ' + ', '.join(n for n, v in new))
    body = body.replace('</resources>', lines + '</resources>')
    open(path, 'w').write(body)


def element(vid, typ):
    """the view with a size inside the window; a string that a control's word needs is added to be worded"""
    simple = typ.split('.')[-1]
    attrs = 'android:id="@+id/%s" android:layout_width="wrap_content" android:layout_height="wrap_content"' % vid
    if simple in ('ListView', 'GridView', 'ExpandableListView', 'RecyclerView', 'ScrollView', 'WebView') or simple.endswith(
            ('SurfaceView', 'TextureView')):
        return '    <%s android:id="@+id/%s" android:layout_width="match_parent" android:layout_height="0dp" ' \
               'android:layout_weight="1"/>\n' % (typ, vid)
    if simple.endswith('Layout'):
        add_values('string', [(vid, '')])
        return ('    <%s android:id="@+id/%s" android:layout_width="match_parent" android:layout_height="wrap_content" '
                'android:minHeight="48dp">\n        <TextView android:layout_width="wrap_content" android:layout_height='
                '"wrap_content" android:layout_gravity="center_vertical" android:text="@string/%s"/>\n    </%s>\n'
                % (typ, vid, vid, typ))
    if simple in ('Button', 'CheckBox', 'RadioButton', 'ToggleButton', 'Switch', 'CheckedTextView') or (
            simple.endswith('Button') and 'Image' not in simple):
        add_values('string', [(vid, '')])
        attrs += ' android:text="@string/%s"' % vid
    elif 'Image' in simple or simple == 'View':
        colour = 'ph_' + vid
        add_values('color', [(colour, colour_for(vid))])
        attrs = attrs.replace('wrap_content', '32dp') + ' android:background="@color/%s"' % colour
    elif simple in ('EditText', 'AutoCompleteTextView') or simple.endswith('EditText'):
        attrs = attrs.replace('android:layout_width="wrap_content"', 'android:layout_width="match_parent"')
    return '    <%s %s/>\n' % (typ, attrs)


def format_args(src, name):
    """how many arguments String.format passes after getString(R.string.name)"""
    m = re.search(r'String\.format\(\s*\w*\.?getString\(R\.string\.%s\)' % name, src)
    if not m:
        return 0
    i, depth, n = m.end(), 1, 0
    while i < len(src) and depth:
        c = src[i]
        if c in '([{':
            depth += 1
        elif c in ')]}':
            depth -= 1
        elif c == ',' and depth == 1:
            n += 1
        i += 1
    return n


def main(files):
    strings, colours, drawables, raws, layouts, ids = {}, set(), set(), set(), {}, set()
    code_drawables = set()
    passed = {}  # adapter class -> the layout its callers hand it
    for f in files:
        for cls, lay in re.findall(r'new\s+(\w+)\s*\([^;]*?R\.layout\.(\w+)', open(f, encoding='utf-8', errors='replace').read()):
            passed.setdefault(cls, lay)
    for f in files:
        src = open(f, encoding='utf-8', errors='replace').read()
        code = re.sub(r'//[^\n]*|/\*.*?\*/', '', src, flags=re.S)
        code = re.sub(r'(?<![\w.])R\s*\.\s*(\w+)\s*\.\s*(\w+)', r'R.\1.\2', code)
        imports = dict((m.group(2), m.group(1) + '.' + m.group(2)) for m in re.finditer(r'import\s+([\w.]+)\.(\w+)\s*;', code))
        pkg = re.search(r'package\s+([\w.]+)', code).group(1)
        for n in re.findall(r'(?<![\w.])R\.string\.(\w+)', code):
            strings[n] = max(strings.get(n, 0), format_args(code, n))
        colours.update(re.findall(r'(?<![\w.])R\.color\.(\w+)', code))
        for n in re.findall(r'(?<![\w.])R\.drawable\.(\w+)', code):
            drawables.add(n); code_drawables.add(n)
        raws.update(re.findall(r'(?<![\w.])R\.raw\.(\w+)', code))
        # variable -> declared type
        vtype = {}
        for t, v in re.findall(r'\b([A-Za-z][\w.]*)(?:<[^<>;]*>)?\s+(\w+)\s*[;=,)]', code):
            if t[0].isupper() or t in imports:
                vtype.setdefault(v, t)
        for t, vs in re.findall(r'\b([A-Za-z][\w.]*)(?:<[^<>;]*>)?\s+(\w+(?:\s*,\s*\w+)+)\s*;', code):
            if t[0].isupper() or t in imports:
                for v in re.split(r'\s*,\s*', vs):
                    vtype.setdefault(v, t)
        # variable -> layout inflated into it; main layout
        vlayout, assigned = {}, []
        for m in re.finditer(r'(\w+)\s*=\s*[^;]*?inflate\(\s*R\.layout\.(\w+)', code):
            vlayout[m.group(1)] = m.group(2)
            assigned.append((m.start(), m.group(1), m.group(2)))
        own = re.findall(r'(?:setContentView\(|bindLayout\(\)\s*\{\s*return\s+|inflate\()\s*R\.layout\.(\w+)', code)
        main_lay = None
        m = re.search(r'bindLayout\(\)\s*\{\s*return\s+R\.layout\.(\w+)', code) or re.search(r'setContentView\(\s*R\.layout\.(\w+)', code)
        if m:
            main_lay = m.group(1)
        elif own:
            main_lay = own[0]
        else:
            main_lay = passed.get(os.path.basename(f)[:-5])
        for lay in re.findall(r'R\.layout\.(\w+)', code):
            layouts.setdefault(lay, {})
        for m in re.finditer(r'(?:\(\s*([A-Za-z][\w.]*)\s*\)\s*)?(?:(\w+)\s*\.\s*)?findViewById\(\s*R\.id\.(\w+)\s*\)', code):
            cast, recv, vid = m.group(1), m.group(2), m.group(3)
            if cast and not (cast[0].isupper() or cast in imports):
                cast = None
            typ = cast
            if not typ:
                before = code[max(0, m.start() - 120):m.start()]
                d = re.search(r'(?:\b([A-Za-z][\w.]*)\s+)?(\w+)\s*=\s*$', before)
                if d:
                    typ = d.group(1) if d.group(1) and (d.group(1)[0].isupper() or d.group(1) in imports) else vtype.get(d.group(2))
            typ = typ or 'View'
            lay = None
            for pos, v, l in assigned:
                if v == recv and (pos < m.start() or lay is None):
                    lay = l
            if lay is None:
                lay = main_lay if (recv in (None, 'this', 'mView', 'rootView', 'view') or recv not in vlayout) else None
            if lay is None:
                ids.add(vid)
                continue
            simple = typ.split('.')[-1]
            if '.' in typ:
                fq = typ
            elif simple in ABSTRACT:
                fq = ABSTRACT[simple]
            elif simple in imports and not imports[simple].startswith(('android.widget.', 'android.view.')):
                fq = imports[simple]
            elif simple in imports or simple in ANDROID_VIEW:
                fq = simple
            elif os.path.exists(os.path.join(os.path.dirname(f), simple + '.java')):
                fq = pkg + '.' + simple
            else:
                fq = simple
            layouts.setdefault(lay, {}).setdefault(vid, fq)
        for vid in re.findall(r'(?<![\w.])R\.id\.(\w+)', code):
            if not any(vid in v for v in layouts.values()):
                ids.add(vid)
    # strings
    entries = []
    for n, k in sorted(strings.items()):
        t = ''
        if k == 1:
            t = '%s'
        elif k > 1:
            t = ' '.join('%%%d$s' % (i + 1) for i in range(k))
        entries.append((n, t))
    add_values('string', entries)
    add_values('color', [(n, colour_for(n)) for n in sorted(colours)])
    # drawables
    ddir = os.path.join(RES, 'drawable')
    os.makedirs(ddir, exist_ok=True)
    for n in sorted(drawables):
        if not any(os.path.exists(os.path.join(ddir, n + e)) for e in ('.png', '.xml', '.jpg', '.9.png')):
            d = h(n, 'd')
            rgb = (40 + d[0] % 180, 40 + d[1] % 180, 40 + d[2] % 180)
            named = colour_for(n)
            if any(k in n for k in ('green', 'red', 'blue', 'white', 'black', 'gray', 'grey', 'orange', 'yellow')) and len(named) == 7:
                rgb = tuple(int(named[i:i + 2], 16) for i in (len(named) - 6, len(named) - 4, len(named) - 2))
            png(os.path.join(ddir, n + '.png'), rgb)
    if raws:
        os.makedirs(os.path.join(RES, 'raw'), exist_ok=True)
    for n in sorted(raws):
        p = os.path.join(RES, 'raw', n + '.wav')
        if not any(os.path.exists(os.path.join(RES, 'raw', n + e)) for e in ('.wav', '.mp3', '.ogg')):
            wav(p, 440 + h(n)[0] * 4)
    # layouts
    ldir = os.path.join(RES, 'layout')
    os.makedirs(ldir, exist_ok=True)
    in_layouts = set()
    for lay, views in sorted(layouts.items()):
        p = os.path.join(ldir, lay + '.xml')
        new_file = not os.path.exists(p)
        body = open(p).read() if not new_file else (
            '<?xml version="1.0" encoding="utf-8"?>\n<LinearLayout %s\n    android:layout_width="match_parent" android:layout_height="match_parent"\n'
            '    android:orientation="vertical">\n</LinearLayout>\n' % ANDROID)
        have = set(re.findall(r'@\+?id/(\w+)', body))
        add = ''
        for vid, typ in views.items():
            in_layouts.add(vid)
            if vid in have:
                old = re.search(r'<View android:id="@\+id/%s" [^>]*@color/ph_%s"/>' % (vid, vid), body)
                if old and typ != 'View' and 'Image' not in typ:
                    body = body.replace(old.group(0), element(vid, typ).strip())
                    open(p, 'w').write(body)
                continue
            add += element(vid, typ)
        if add or new_file:
            i = body.rstrip().rfind('</')
            body = body[:i] + add + body[i:]
            open(p, 'w').write(body)
    add_values('id', [(n, '') for n in sorted(ids - in_layouts)])


if __name__ == '__main__':
    main(sys.argv[1:])
