/*
 * Holds the TV screens' user-facing strings as a table from key to a pair of Arabic and French
 * texts, and returns the one for the current language. The static block fills the table through r
 * when the class loads, so every key exists before t is first called. t looks up the pair and uses
 * Tr.idx to choose a side, falling back to the key itself when no entry exists.
 */
package com.tormenix.islam;

import android.content.Context;

import java.util.HashMap;

/**
 * التلفاز — نصوص ثنائية اللغة (AR / FR).
 */
public class TvStr {

    /**
     * Each value is a two-element array with Arabic at index 0 and French at index 1; it is
     * written only during class initialisation.
     */
    static final HashMap<String, String[]> T = new HashMap<>();

    /**
     * Registering a key twice replaces the earlier pair, since HashMap.put overwrites.
     */
    static void r(String key, String ar, String fr) {
        T.put(key, new String[]{ar, fr});
    }

    static {
        // Keys are matched by exact string; TvQiblaActivity asks for qibla, city, qiblaDeg,
        // qiblaNote, qiblaDist and km.
        r("qibla", "القبلة", "Qibla");
        r("city", "المدينة", "Ville");
        r("north", "الشمال", "Nord");
        r("qiblaNote", "التلفاز لا يعرف أين الشمال: الزاوية محسوبة بالنسبة إلى الشمال الجغرافي، استعملها مع بوصلة.", "La télé ne sait pas où est le nord : l'angle est donné par rapport au nord géographique, à utiliser avec une boussole.");
        r("qiblaDeg", "زاوية القبلة من الشمال", "Angle de la qibla depuis le nord");
        r("qiblaDist", "المسافة إلى مكة", "Distance à La Mecque");
        r("km", "كم", "km");
        r("prayer", "الصلاة", "Prières");
        r("prayerNote", "الأوقات محسوبة في الجهاز حسب طريقة وزارة الأوقاف المغربية، بلا اتصال.", "Heures calculées dans l'appareil (méthode Habous marocaine), sans connexion.");
        r("adhanSound", "صوت الأذان", "Son de l'adhan");
        r("adhanPick", "اختر صوت الأذان", "Choisir le son de l'adhan");
        r("adhanImported", "ملف من الجهاز", "Fichier du téléphone");
        r("adhanNow", "الصوت", "Son");
        r("adhanSrcTv", "أصوات الأذان كاملة من ويكيميديا كومنز بترخيص حر، أسماء أصحابها وروابطها في ملف الشرح.", "Sons d'adhan complets pris sur Wikimedia Commons sous licence libre ; auteurs et liens dans le fichier LISEZ-MOI.");
        r("adhanOn", "الأذان مفعّل", "Adhan activé");
        r("adhanOff", "الأذان متوقف", "Adhan désactivé");
        r("on", "مفعّل", "activé");
        r("off", "متوقف", "désactivé");
        r("test", "تجربة الصوت", "Tester le son");
        r("import", "استيراد ملف الأذان", "Importer un fichier adhan");
        r("noAdhan", "لا يوجد ملف مستورد.", "Aucun fichier importé.");
        r("adhanOk", "ملف الأذان مستورد", "Fichier adhan importé");
        r("followNote", "النص يتبع التلاوة: الآية الجارية مضاءة.", "Le texte suit la récitation : le verset en cours est surligné.");
        r("followEst", "تزامن تقريبي (لا تتوفر أوقات الآيات لهذا القارئ).", "Suivi approximatif : pas d'horodatage des versets pour ce récitateur.");
        r("adhanBad", "تعذر استيراد الملف", "Import impossible");
        r("adhanPlay", "الأذان", "Adhan");
        r("resumeNote", "أثناء الأذان يتوقف تلاوة القرآن، ثم يستأنف بعد انتهائه إذا كان يعمل.", "Pendant l'adhan la récitation se met en pause, puis reprend à la fin si elle était en cours.");
        r("today", "اليوم", "Aujourd'hui");
        r("dl", "تحميل", "Télécharger");
        r("dlOnly", "المحمّلة", "Téléchargées");
        r("all", "الكل", "Toutes");
        r("dlDelete", "حذف التحميل", "Supprimer le téléchargement");
        r("dlConfirm", "حذف الملف الصوتي لهذه السورة؟", "Supprimer l'audio de cette sourate ?");
        r("dlNoSpace", "الذاكرة غير كافية", "Espace insuffisant");
        r("dlFail", "فشل التحميل", "Téléchargement échoué");
        r("yes", "نعم", "Oui");
        r("no", "لا", "Non");
        r("back", "رجوع", "Retour");
        r("none", "لا شيء", "Aucun");
        r("local", "محلي", "Local");
        r("stream", "بث", "Streaming");
        // Asked for through Tr.t by TvActivity and PlayerService.
        r("autoRecent", "الاستماع الأخير", "Écoutes récentes");
        r("dlFolder", "التحميلات", "Téléchargements");
        r("playlists", "قوائم التشغيل", "Listes de lecture");
        r("quran", "القرآن الكريم", "Coran");
        r("surahs", "سور", "sourates");
        r("errPlay", "تعذر التشغيل", "Lecture impossible");
        r("tabQuran", "القرآن", "Coran");
        r("unavail", "هذه السورة غير متوفرة لهذا القارئ", "Sourate indisponible pour ce récitateur");
        r("ayahs", "آية", "versets");
        r("tvIdle", "اختر سورة ثم اضغط على الزر الأوسط", "Choisissez une sourate puis appuyez sur OK");
        r("tvReciter", "القارئ", "Récitateur");
        r("tvHelp", "الأسهم: التنقل · الزر الأوسط: تشغيل السورة · ⏯ ⏮ ⏭: التحكم · القائمة: اختيار القارئ",
                "Flèches : naviguer · OK : écouter la sourate · ⏯ ⏮ ⏭ : lecture · MENU : choisir le récitateur");
        // The six times of TvPrayerActivity, in Prayer.NAMES.
        r("fajr", "الفجر", "Fajr");
        r("sunrise", "الشروق", "Lever du soleil");
        r("dhuhr", "الظهر", "Dhuhr");
        r("asr", "العصر", "Asr");
        r("maghrib", "المغرب", "Maghrib");
        r("isha", "العشاء", "Isha");
    }

    /**
     * An unknown key comes back unchanged, so a missing entry shows the key on screen instead of
     * throwing. Tr.idx equal to 0 selects the Arabic text and any other value selects French: t(c,
     * "km") gives the Arabic word when idx is 0 and "km" otherwise.
     */
    public static String t(Context c, String key) {
        String[] v = T.get(key);
        if (v == null) return key;
        return Tr.idx(c) == 0 ? v[0] : v[1];
    }
}
