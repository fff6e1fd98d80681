// Writes the text assets that Data reads, from the npm package quran-json (CC-BY-4.0):
// surahs.txt ("number|Arabic name|English name|ayah count"), quran.txt and tr_fr.txt
// (one verse a line, a line "#" after each surah).
// Usage: node quran-assets.js <quran-json dist folder> <assets folder>
const fs = require('fs'), path = require('path');
const [dist, out] = process.argv.slice(2);
const read = f => JSON.parse(fs.readFileSync(path.join(dist, f), 'utf8'));
const quran = read('quran.json'), fr = read('quran_fr.json');
const text = (surahs, field) => surahs.map(s => s.verses.map(v => v[field]).join('\n') + '\n#\n').join('');
fs.mkdirSync(out, { recursive: true });
fs.writeFileSync(path.join(out, 'surahs.txt'),
  quran.map(s => [s.id, s.name, s.transliteration, s.total_verses].join('|')).join('\n') + '\n');
fs.writeFileSync(path.join(out, 'quran.txt'), text(quran, 'text'));
fs.writeFileSync(path.join(out, 'tr_fr.txt'), text(fr, 'translation'));
