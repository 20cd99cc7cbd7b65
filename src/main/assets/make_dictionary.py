# Makes dictionary_basics.db (the offline dictionary SplashActivity installs, read by
# dictdb/DictQuery and dictdb/ZhWordQuery) and dictionary.info (its CRC32 in decimal, no
# line break, as SplashActivity compares it). Run from this folder: python3 make_dictionary.py
import json, os, sqlite3, zlib

EN = [  # word, UK phonetic, US phonetic, short meanings
    ("school", "skuːl", "skuːl", "n.\t学校"),
    ("teacher", "ˈtiːtʃə", "ˈtiːtʃər", "n.\t教师，老师"),
    ("happy", "ˈhæpi", "ˈhæpi", "adj.\t快乐的，幸福的"),
    ("water", "ˈwɔːtə", "ˈwɔːtər", "n.\t水\nv.\t浇水"),
    ("tiger", "ˈtaɪɡə", "ˈtaɪɡər", "n.\t老虎"),
]
ZH = [  # word, first letter of its pinyin, senses
    ("学校", "x", [{"p": "n", "is": ["school"]}]),
    ("老师", "l", [{"p": "n", "is": ["teacher"]}]),
    ("快乐", "k", [{"p": "adj", "is": ["happy"]}]),
    ("水", "s", [{"p": "n", "is": ["water"]}, {"p": "v", "is": ["water"]}]),
    ("老虎", "l", [{"p": "n", "is": ["tiger"]}]),
]

if os.path.exists("dictionary_basics.db"):
    os.remove("dictionary_basics.db")
db = sqlite3.connect("dictionary_basics.db")
db.execute("CREATE TABLE word_en (_id INTEGER PRIMARY KEY, word TEXT, p TEXT, sample_ext TEXT,"
           " evo TEXT, avo TEXT, evo_audio TEXT, avo_audio TEXT)")
db.execute("CREATE TABLE word_zh (_id INTEGER PRIMARY KEY, word TEXT, p TEXT, ext TEXT)")
for w, evo, avo, sample in EN:
    db.execute("INSERT INTO word_en (word, p, sample_ext, evo, avo, evo_audio, avo_audio)"
               " VALUES (?, ?, ?, ?, ?, '', '')", (w, w[0], sample, evo, avo))
for w, p, senses in ZH:
    db.execute("INSERT INTO word_zh (word, p, ext) VALUES (?, ?, ?)",
               (w, p, json.dumps(senses, ensure_ascii=False)))
db.execute("PRAGMA user_version = 1")
db.commit()
db.close()
with open("dictionary_basics.db", "rb") as f, open("dictionary.info", "w") as info:
    info.write(str(zlib.crc32(f.read()) & 0xffffffff))
