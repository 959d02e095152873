package com.selnotia.util;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Built-in date/time formats for specified locale
 *
 * This class returns a FormatSpec object to implement a built-in format: date and time format
 * generation, rule table lookup and format classification. It supplies the built-in date format
 * settings for a locale by reading fixed positions from a locale table, and fills FormatSpec
 * fields from fixed text tables inside the class; each entry keeps its flags as single characters
 * at set offsets from its start. The same table literal appears several times. All copies must stay
 * identical, because each read uses the same offset, and an edit to one copy alone would shift the
 * records that read sees.
 */
public class BuiltinDateFormats implements Defaults.FormatHandler {

    /**
     * The default locale is captured once, when the class loads. Later changes to the JVM default
     * locale are not reflected here.
     */
    static Locale defaultLocale = Locale.getDefault();

    private ObjectCache pendingCache = null;
    private ObjectCache activeCache = null;

    private static String[] tokenTable = {"", "", "", "", "", "",
            "", "",
            "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "",
            "", "", null, null, null,
            "", null, null, null, null, null, null, "",
            "", "",
            "",
            "",
            "",
            "",
            "", "", "",
            "", "", "", null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null};

    private static final byte[] codeTable = new byte[] {5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26};

    // per entry: short and long month names, then short and long day names, each followed by ';'
    protected static final String[] localeNameTables = {
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;"
                    + "Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;"
                    + "\u661f\u671f\u65e5;\u661f\u671f\u4e00;\u661f\u671f\u4e8c;\u661f\u671f\u4e09;\u661f\u671f\u56db;\u661f\u671f\u4e94;\u661f\u671f\u516d;"
                    + "\u661f\u671f\u65e5;\u661f\u671f\u4e00;\u661f\u671f\u4e8c;\u661f\u671f\u4e09;\u661f\u671f\u56db;\u661f\u671f\u4e94;\u661f\u671f\u516d;",
            //ko
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;"
                    + "Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;"
                    + "\uc77c;\uc6d4;\ud654;\uc218;\ubaa9;\uae08;\ud1a0;"
                    + "\uc77c\uc694\uc77c;\uc6d4\uc694\uc77c;\ud654\uc694\uc77c;\uc218\uc694\uc77c;\ubaa9\uc694\uc77c;\uae08\uc694\uc77c;\ud1a0\uc694\uc77c;",
            //ja
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;"
                    + "Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;"
                    + "\u65e5;\u6708;\u706b;\u6c34;\u6728;\u91d1;\u571f;"
                    + "\u65e5\u66dc\u65e5;\u6708\u66dc\u65e5;\u706b\u66dc\u65e5;\u6c34\u66dc\u65e5;\u6728\u66dc\u65e5;\u91d1\u66dc\u65e5;\u571f\u66dc\u65e5;",
            //eu
            "urt;ots;mar;api;mai;eka;uzt;abu;ira;urr;aza;abe;"
                    + "urtarrila;otsaila;martxoa;apirila;maiatza;ekaina;uztaila;abuztua;iraila;urria;azaroa;abendua;"
                    + "ig;al;as;az;og;or;lr;"
                    + "igandea;astelehena;asteartea;asteazkena;osteguna;ostirala;larunbata;",
            "",
            //cs
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;"
                    + "leden;\u00fanor;b\u0159ezen;duben;kv\u011bten;\u010derven;\u010dervenec;srpen;z\u00e1\u0159\u00ed;\u0159\u00edjen;listopad;prosinec;"
                    + "ne;po;\u00fat;st;\u010dt;p\u00e1;so;"
                    + "ned\u011ble;pond\u011bl\u00ed;\u00fater\u00fd;st\u0159eda;\u010dtvrtek;p\u00e1tek;sobota;",
            //da  danish
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;"
                    + "januar;februar;marts;april;maj;juni;juli;august;september;oktober;november;december;"
                    + "s\u00f8;ma;ti;on;to;fr;l\u00f8;"
                    + "s\u00f8ndag;mandag;tirsdag;onsdag;torsdag;fredag;l\u00f8rdag;",

            //nl
            "jan;feb;mrt;apr;mei;jun;jul;aug;sep;okt;nov;dec;"
                    + "januari;februari;maart;april;mei;juni;juli;augustus;september;oktober;november;december;"
                    + "zo;ma;di;wo;do;vr;za;"
                    + "zondag;maandag;dinsdag;woensdag;donderdag;vrijdag;zaterdag;",
            //en
            "Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec;January;February;March;April;May;June;July;August;September;October;November;December;"
                    + "Sun;Mon;Tue;Wed;Thu;Fri;Sat;Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday;",
            //et
            "jaan;veebr;m\u00e4rts;apr;mai;juuni;juuli;aug;sept;okt;nov;dets;"
                    + "jaanuar;veebruar;m\u00e4rts;aprill;mai;juuni;juuli;august;september;oktoober;november;detsember;"
                    + "P;E;T;K;N;R;L;"
                    + "p\u00fchap\u00e4ev;esmasp\u00e4ev;teisip\u00e4ev;kolmap\u00e4ev;neljap\u00e4ev;reede;laup\u00e4ev;",
            "",
            //fr
            "janv;f\u00e9vr;mars;avr;mai;juin;juil;ao\u00fbt;sept;oct;nov;d\u00e9c;"
                    + "janvier;f\u00e9vrier;mars;avril;mai;juin;juillet;ao\u00fbt;septembre;octobre;novembre;d\u00e9cembre;"
                    + "dim;lun;mar;mer;jeu;ven;sam;"
                    + "dimanche;lundi;mardi;mercredi;jeudi;vendredi;samedi;",
            //de
            "Jan;Feb;Mrz;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;Januar;Februar;M\u00e4rz;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;"
                    + "So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            //de_AT
            "J\u00e4n;Feb;M\u00e4r;Apr;Mai;Jun;Jul;Aug;Sep;Okt;Nov;Dez;J\u00e4nner;Februar;M\u00e4rz;April;Mai;Juni;Juli;August;September;Oktober;November;Dezember;"
                    + "So;Mo;Di;Mi;Do;Fr;Sa;Sonntag;Montag;Dienstag;Mittwoch;Donnerstag;Freitag;Samstag;",
            //el
            "\u0399\u03b1\u03bd;\u03a6\u03b5\u03b2;\u039c\u03b1\u03c1;\u0391\u03c0\u03c1;\u039c\u03b1\u03ca;\u0399\u03bf\u03c5\u03bd;\u0399\u03bf\u03c5\u03bb;\u0391\u03c5\u03b3;\u03a3\u03b5\u03c0;\u039f\u03ba\u03c4;\u039d\u03bf\u03b5;\u0394\u03b5\u03ba;"
                    + "\u0399\u03b1\u03bd\u03bf\u03c5\u03b1\u03c1\u03af\u03bf\u03c5;\u03a6\u03b5\u03b2\u03c1\u03bf\u03c5\u03b1\u03c1\u03af\u03bf\u03c5;\u039c\u03b1\u03c1\u03c4\u03af\u03bf\u03c5;\u0391\u03c0\u03c1\u03b9\u03bb\u03af\u03bf\u03c5;\u039c\u03b1\u0390\u03bf\u03c5;\u0399\u03bf\u03c5\u03bd\u03af\u03bf\u03c5;\u0399\u03bf\u03c5\u03bb\u03af\u03bf\u03c5;\u0391\u03c5\u03b3\u03bf\u03cd\u03c3\u03c4\u03bf\u03c5;\u03a3\u03b5\u03c0\u03c4\u03b5\u03bc\u03b2\u03c1\u03af\u03bf\u03c5;\u039f\u03ba\u03c4\u03c9\u03b2\u03c1\u03af\u03bf\u03c5;\u039d\u03bf\u03b5\u03bc\u03b2\u03c1\u03af\u03bf\u03c5;\u0394\u03b5\u03ba\u03b5\u03bc\u03b2\u03c1\u03af\u03bf\u03c5;"
                    + "\u039a\u03c5\u03c1;\u0394\u03b5\u03c5;\u03a4\u03c1\u03b9;\u03a4\u03b5\u03c4;\u03a0\u03b5\u03bc;\u03a0\u03b1\u03c1;\u03a3\u03b1\u03b2;"
                    + "\u039a\u03c5\u03c1\u03b9\u03b1\u03ba\u03ae;\u0394\u03b5\u03c5\u03c4\u03ad\u03c1\u03b1;\u03a4\u03c1\u03af\u03c4\u03b7;\u03a4\u03b5\u03c4\u03ac\u03c1\u03c4\u03b7;\u03a0\u03ad\u03bc\u03c0\u03c4\u03b7;\u03a0\u03b1\u03c1\u03b1\u03c3\u03ba\u03b5\u03c5\u03ae;\u03a3\u03ac\u03b2\u03b2\u03b1\u03c4\u03bf;",
            //hu hungarian
            "jan;febr;m\u00e1rc;\u00e1pr;m\u00e1j;j\u00fan;j\u00fal;aug;szept;okt;nov;dec;"
                    + "janu\u00e1r;febru\u00e1r;m\u00e1rcius;\u00e1prilis;m\u00e1jus;j\u00fanius;j\u00falius;augusztus;szeptember;okt\u00f3ber;november;december;"
                    + "V;H;K;Sze;Cs;P;Szo;"
                    + "vas\u00e1rnap;h\u00e9tf\u0151;kedd;szerda;cs\u00fct\u00f6rt\u00f6k;p\u00e9ntek;szombat;",
            //it italian
            "gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic;"
                    + "gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre;"
                    + "dom;lun;mar;mer;gio;ven;sab;"
                    + "domenica;luned\u00ec;marted\u00ec;mercoled\u00ec;gioved\u00ec;venerd\u00ec;sabato;",
            //no norwegian
            "jan;feb;mar;apr;mai;jun;jul;aug;sep;okt;nov;des;"
                    + "januar;februar;mars;april;mai;juni;juli;august;september;oktober;november;desember;"
                    + "s\u00f8;ma;ti;on;to;fr;l\u00f8;"
                    + "s\u00f8ndag;mandag;tirsdag;onsdag;torsdag;fredag;l\u00f8rdag;",
            "",
            //pt_PT
            "jan;fev;mar;abr;mai;jun;jul;ago;set;out;nov;dez;"
                    + "janeiro;fevereiro;mar\u00e7o;abril;maio;junho;julho;agosto;setembro;outubro;novembro;dezembro;"
                    + "dom;seg;ter;qua;qui;sex;s\u00e1b;"
                    + "domingo;segunda-feira;ter\u00e7a-feira;quarta-feira;quinta-feira;sexta-feira;s\u00e1bado;",
            //pt_BR
            "Jan;Fev;Mar;Abr;Mai;Jun;Jul;Ago;Set;Out;Nov;Dez;Janeiro;Fevereiro;Mar\u00e7o;Abril;Maio;Junho;Julho;Agosto;Setembro;Outubro;Novembro;Dezembro;"
                    + "dom;seg;ter;qua;qui;sex;s\u00e1b;"
                    + "domingo;segunda-feira;ter\u00e7a-feira;quarta-feira;quinta-feira;sexta-feira;s\u00e1bado;",
            //ro
            "ian;feb;mar;apr;mai;iun;iul;aug;sep;oct;nov;dec;"
                    + "ianuarie;februarie;martie;aprilie;mai;iunie;iulie;august;septembrie;octombrie;noiembrie;decembrie;"
                    + "D;L;Ma;Mi;J;V;S;"
                    + "duminic\u0103;luni;mar\u0163i;miercuri;joi;vineri;s\u00e2mb\u0103t\u0103;",
            //ru
            "\u044f\u043d\u0432;\u0444\u0435\u0432;\u043c\u0430\u0440;\u0430\u043f\u0440;\u043c\u0430\u0439;\u0438\u044e\u043d;\u0438\u044e\u043b;\u0430\u0432\u0433;\u0441\u0435\u043d;\u043e\u043a\u0442;\u043d\u043e\u044f;\u0434\u0435\u043a;"
                    + "\u042f\u043d\u0432\u0430\u0440\u044c;\u0424\u0435\u0432\u0440\u0430\u043b\u044c;\u041c\u0430\u0440\u0442;\u0410\u043f\u0440\u0435\u043b\u044c;\u041c\u0430\u0439;\u0418\u044e\u043d\u044c;\u0418\u044e\u043b\u044c;\u0410\u0432\u0433\u0443\u0441\u0442;\u0421\u0435\u043d\u0442\u044f\u0431\u0440\u044c;\u041e\u043a\u0442\u044f\u0431\u0440\u044c;\u041d\u043e\u044f\u0431\u0440\u044c;\u0414\u0435\u043a\u0430\u0431\u0440\u044c;"
                    + "\u0412\u0441;\u041f\u043d;\u0412\u0442;\u0421\u0440;\u0427\u0442;\u041f\u0442;\u0421\u0431;"
                    + "\u0432\u043e\u0441\u043a\u0440\u0435\u0441\u0435\u043d\u044c\u0435;\u043f\u043e\u043d\u0435\u0434\u0435\u043b\u044c\u043d\u0438\u043a;\u0432\u0442\u043e\u0440\u043d\u0438\u043a;\u0441\u0440\u0435\u0434\u0430;\u0447\u0435\u0442\u0432\u0435\u0440\u0433;\u043f\u044f\u0442\u043d\u0438\u0446\u0430;\u0441\u0443\u0431\u0431\u043e\u0442\u0430;",
            //sk
            "I;II;III;IV;V;VI;VII;VIII;IX;X;XI;XII;"
                    + "janu\u00e1r;febru\u00e1r;marec;apr\u00edl;m\u00e1j;j\u00fan;j\u00fal;august;september;okt\u00f3ber;november;december;"
                    + "ne;po;ut;st;\u0161t;pi;so;"
                    + "nede\u013ea;pondelok;utorok;streda;\u0161tvrtok;piatok;sobota;",
            //sl
            "jan;feb;mar;apr;maj;jun;jul;avg;sep;okt;nov;dec;"
                    + "januar;februar;marec;april;maj;junij;julij;avgust;september;oktober;november;december;"
                    + "ned;pon;tor;sre;\u010det;pet;sob;"
                    + "nedelja;ponedeljek;torek;sreda;\u010detrtek;petek;sobota;",
            //es
            "Ene;Feb;Mar;Abr;May;Jun;Jul;Ago;Sep;Oct;Nov;Dic;"
                    + "Enero;Febrero;Marzo;Abril;Mayo;Junio;Julio;Agosto;Septiembre;Octubre;Noviembre;Diciembre;"
                    + "Dom;Lun;Mar;Mi\u00e9;Jue;Vie;S\u00e1b;"
                    + "Domingo;Lunes;Martes;Mi\u00e9rcoles;Jueves;Viernes;S\u00e1bado;",
            //es
            "ene;feb;mar;abr;may;jun;jul;ago;sep;oct;nov;dic;"
                    + "enero;febrero;marzo;abril;mayo;junio;julio;agosto;septiembre;octubre;noviembre;diciembre;"
                    + "dom;lun;mar;mi\u00e9;jue;vie;s\u00e1b;"
                    + "domingo;lunes;martes;mi\u00e9rcoles;jueves;viernes;s\u00e1bado;",
            //sv
            "jan;feb;mar;apr;maj;jun;jul;aug;sep;okt;nov;dec;"
                    + "januari;februari;mars;april;maj;juni;juli;augusti;september;oktober;november;december;"
                    + "s\u00f6;m\u00e5;ti;on;to;fr;l\u00f6;"
                    + "s\u00f6ndag;m\u00e5ndag;tisdag;onsdag;torsdag;fredag;l\u00f6rdag;",
            //th
            "\u0e21.\u0e04.;\u0e01.\u0e1e.;\u0e21\u0e35.\u0e04.;\u0e40\u0e21.\u0e22.;\u0e1e.\u0e04.;\u0e21\u0e34.\u0e22.;\u0e01.\u0e04.;\u0e2a.\u0e04.;\u0e01.\u0e22.;\u0e15.\u0e04.;\u0e1e.\u0e22.;\u0e18.\u0e04.;"
                    + "\u0e21\u0e01\u0e23\u0e32\u0e04\u0e21;\u0e01\u0e38\u0e21\u0e20\u0e32\u0e1e\u0e31\u0e19\u0e18\u0e4c;\u0e21\u0e35\u0e19\u0e32\u0e04\u0e21;\u0e40\u0e21\u0e29\u0e32\u0e22\u0e19;\u0e1e\u0e24\u0e29\u0e20\u0e32\u0e04\u0e21;\u0e21\u0e34\u0e16\u0e38\u0e19\u0e32\u0e22\u0e19;\u0e01\u0e23\u0e01\u0e0e\u0e32\u0e04\u0e21;\u0e2a\u0e34\u0e07\u0e2b\u0e32\u0e04\u0e21;\u0e01\u0e31\u0e19\u0e22\u0e32\u0e22\u0e19;\u0e15\u0e38\u0e25\u0e32\u0e04\u0e21;\u0e1e\u0e24\u0e28\u0e08\u0e34\u0e01\u0e32\u0e22\u0e19;\u0e18\u0e31\u0e19\u0e27\u0e32\u0e04\u0e21;"
                    + "\u0e2d\u0e32.;\u0e08.;\u0e2d.;\u0e1e.;\u0e1e\u0e24.;\u0e28.;\u0e2a.;"
                    + "\u0e2d\u0e32\u0e17\u0e34\u0e15\u0e22\u0e4c;\u0e08\u0e31\u0e19\u0e17\u0e23\u0e4c;\u0e2d\u0e31\u0e07\u0e04\u0e32\u0e23;\u0e1e\u0e38\u0e18;\u0e1e\u0e24\u0e2b\u0e31\u0e2a\u0e1a\u0e14\u0e35;\u0e28\u0e38\u0e01\u0e23\u0e4c;\u0e40\u0e2a\u0e32\u0e23\u0e4c;",
            //tr
            "Oca;\u015eub;Mar;Nis;May;Haz;Tem;A\u011fu;Eyl;Eki;Kas;Ara;"
                    + "Ocak;\u015eubat;Mart;Nisan;May\u0131s;Haziran;Temmuz;A\u011fustos;Eyl\u00fcl;Ekim;Kas\u0131m;Aral\u0131k;"
                    + "Paz;Pzt;Sal;\u00c7ar;Per;Cum;Cmt;"
                    + "Pazar;Pazartesi;Sal\u0131;\u00c7ar\u015famba;Per\u015fembe;Cuma;Cumartesi;"
    };

    protected BuiltinDateFormats select(int localeId) {
        return this;
    }

    public int defaultLocaleId() {
        Locale locale = BuiltinDateFormats.defaultLocale;
        return Defaults.localeId(locale.getLanguage(), locale.getCountry(), (short) 0);
    }

    // locales of kind 3 use a slightly wider factor
    public double widthFactor(int localeId) {
        return Defaults.localeKind(localeId) != 3 ? 1.0 : 1.1;
    }

    public String getSecondaryDefault(int localeId) {
        return LocaleResources.of((CacheOwner) null, localeId).strings(1073741826)[0];
    }

    public String getPrimaryDefault(int localeId) {
        return LocaleResources.of((CacheOwner) null, localeId).strings(1073741825)[0];
    }

    public String[] getBaseEntries(int localeId) {
        return LocaleResources.of((CacheOwner) null, localeId).strings(1073741824);
    }

    public String[] getPrimaryEntries(int localeId) {
        return LocaleResources.of((CacheOwner) null, localeId).strings(1073741825);
    }

    public BuiltinFormat lookupFormat(short index) {
        return BuiltinFormat.get(index);
    }

    /**
     * Returns the workbook's cached locale format, creating and registering it when missing.
     * A locale id of 0 means the default locale; an alternate id of 0 means the same as the locale id.
     */
    public LocaleFormat getLocaleFormat(CacheOwner book, int localeId, int altLocaleId) {
        if (localeId == 0) {
            localeId = defaultLocaleId();
        }
        if (altLocaleId == 0) {
            altLocaleId = localeId;
        }
        Object unusedRef = null;
        CacheEntry cached = book != null ? book.findCacheEntry(LocaleFormat.cacheKey(), localeId, altLocaleId) : null;
        LocaleFormat format;
        if (cached == null) {
            format = LocaleFormat.create(book, localeId, altLocaleId);
            if (book != null) {
                book.addCacheEntry(format);
            }
        } else {
            format = (LocaleFormat) cached;
        }
        return format;
    }


	// Fixed-width locale rules: the date order letter sits at offset 15 and the
	// separator text starts at offset 19 of each rule.
	private final static String rulesets =
		",.,2YR:    nm  Y224/R    LYLYYN2LYN;"
        + ",.1YR:PD  MD  Y224-Lek  RNRNNN2LYN"
        + ",.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;"
        + ", 1NR:        D224.man. RYRYNN2LYN;"
        + ",.2NR:        Y224/\u20ac    RYRYNN0LYN;"
        + ", 2NR:        D224.\u0440.   RYRYNN2LYN;"
        + ", 2NR:        D124.\u043b\u0432   RYRYNN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN"
        + ",.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN"
        + ",.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN"
        + ",.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;"
        + ",.1NR:        D114.kn   RYRYNN2LYN;"
        + ", 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;"
        + ",.2NR:        D224-kr   LYLYNY2LYN;"
        + ",.1NR:        D214/\u20ac    RYRYNN2LYN;"
        + ",.1NR:        D114-\u20ac    LYLYNN2RYN"
        + ",.,1YR:AM  PM  D214/$    LNLNNN2LYN;"
        + ".,2YR:AM  PM  D224/BZ$  LNLNNY2LYN"
        + ",.,1YR:AM  PM  D224/$    LNLNNN2LYN"
        + ",.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN"
        + ",.,2YR:AM  PM  D224/J$   LNLNNN2LNN"
        + ",.,1YR:a.m.p.m.D214/$    LNLNNN2LYN"
        + ",.,1YR:AM  PM  M114/Php  LNLNNY2LNN"
        + ",.,2YR:AM  PM  Y224/R    LYLYYN2LYN;"
        + ".,2YR:AM  PM  D224/TT$  LNLNNY2LYN"
        + ",.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN"
        + ",.,1YR:AM  PM  M114/$    LNLNNY2LNN"
        + ",.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;"
        + ", 1NR:EL  PL  D214.kr   RYRYNN2LYN;"
        + ",.2NR.        D224-kr   LYLYNY2LYN;"
        + ", 1NR:        D114.\u20ac    RYRYNN2LYY;"
        + ",.1NR:        D214/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        Y224-$    RYRYNY2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ", 2NR:        D224/\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN;"
        + ",.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;"
        + ",.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;"
        + ", 1NR:        D224.Lari RYRYNN2LYN;"
        + ",.2NR:        D224.\u20ac    LYLYNN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.CHF  LYLYYN2LYN;"
        + ",.2NR:        D224.\u20ac    RYRYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN;"
        + ",.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;"
        + ", 1NR:de. du. Y224.Ft   RYRYNN2LYN;"
        + ",.2NR:        D114.kr.  RYRYNN2LYN;"
        + ",.1NR:        D224/Rp   LNLNNY0LYN;"
        + ",.1NR.        D224/\u20ac    LYLYNN2LYN;"
        + ".'2NR:        D224.SFr. LYLYYN2LYN"
		+ ",.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;"
		+ ", 1NR:        D224.\u0422    LNLNNN2LYN"
		+ ",.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN"
		+ ",.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;"
		+ ", 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;"
        + ", 1NR:        Y224.Ls   LYLYNN2LYN;"
        + ",.2NR:        Y224.Lt   RYRYNN2LYN;"
        + ",.1NR:        D224/$    LNLNNY0LYN;"
        + ",.1NR:        D224/R    LNLNNY0LYN;"
        + ", 1NR:        Y222.\u20ae    RNRNNN2LYN;"
        + ", 2NR:        D224.kr   LYLYNY2LYY;"
        + ", 2NR:        Y224-z\u0142   RYRYNN2LYN;"
        + ",.2NR:        D114/R$   LYLYNY2LYN;"
        + ",.1NR:        D224-\u20ac    RYRYNN2LYN;"
        + ",.2NR:        D224.lei  RYRYNN2LYN;"
        + ", 1NR:        D224.\u0440.   RNRNNN2LYN;"
        + ",.1NR:        D114.Din. RYRYNN2LYN;"
        + ", 1NR:        D114.Sk   RYRYNN2LYN;"
        + ",.1NR:        D114.SIT  RYRYNN2LYN"
        + ",,.2YR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN"
        + ",,.1NR:a.m.p.m.D224-$    LYLYNN2LYN"
        + ",,.2YR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN"
        + ",,.1NR:a.m.p.m.D224/$    LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN"
        + ",.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LNLNNN2LYN"
        + ",.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN"
        + ",.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN"
        + ",.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;"
        + ",.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN"
        + ",,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN"
        + ",,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN"
        + ",.,1YR:AM  PM  M114/S    LNLNNY2LNN;"
        + ", 2NR:        Y224-kr   RYRYNN2LYN;"
        + ", 2NR:        D114.\u20ac    RYRYNN2LYY;"
        + ", 1NR:        D224.\u0440.   RYRYNN2LYN"
        + ",.,1NR:        D114/\u0e3f    LNLNNN2LYN;"
        + ",.2NR:        D224.TL   RYRYNN2LYN;"
        + ", 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;"
        + ", 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN"
        + ",,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN";
	
	/**
	 * A negative text means no rule applies. The result is kind 0 with a '/' separator.
	 */
	private void parseRule(UnicodeRangeSet ranges, CalendarSystem target, int text) {
		if (text < 0)
			target.kind = 0;
		else {
			// text must be the start of a rule, with text + 15 inside rulesets, or charAt throws.
			// Only 'D' and 'Y' map to a kind. Any other letter, such as 'M', gives kind 0.
			switch (rulesets.charAt(text + 15)) {
				case 'D':
					target.kind = 1;
					break;
				case 'Y':
					target.kind = 2;
					break;
				default:
					target.kind = 0;
			}
		}
		// With no rule, or when the code asks for the default separator, '/' is used. Otherwise
		// the separator is read at offset 19 of the rule.
		target.value = text < 0 || Defaults.usesDefaultSeparator(target.code) ? new CharValue(ranges, '/')
			: new CharValue(ranges, rulesets, text + 19);
	}

	private void classifyFormat(UnicodeRangeSet ranges, CalendarSystem fmt, int text) {
		// Both fields are reset first, so a reused object never keeps an earlier result when no
		// case matches.
		fmt.category = 0; fmt.separatorDiffers = false;
		// The mask keeps the low 11 bits (0 to 2047), so codes that differ only above bit 10 share
		// a category here.
		switch (fmt.code & 0x7ff) {
			case 71: fmt.category = 4; break;
			case 115: fmt.category = 7; break;
			case 129: case 133: case 180: case 201: case 207: case 274: case 307:
			case 463: case 616: case 620: case 626: case 1487: fmt.category = 1; break;
			case 277: fmt.category = 2; break;
			case 321: fmt.category = 8; break;
			case 367: fmt.category = 9; break;
			case 406: fmt.category = 10; break;
			case 619: fmt.category = 11; break;
			case 625: fmt.category = 3; break;
			case 648: fmt.category = 13; break;
			case 840: fmt.category = 5; break;
			case 1556: fmt.category = 12; break;
			case 1864: fmt.category = 6; break;
			default:
			// Only reached when the low 11 bits match no case above, so those cases win over this
			// one. The mask keeps bits 11 to 21, and 212992 is 104 shifted left by 11. For
			// example, code 213000 has low bits 8, which is unlisted, so it gets category 1.
			switch (fmt.code & 0x3ff800) {
				case 212992: fmt.category = 1; break;
			}
		}
		// This reads fmt.value, so parseRule must run on fmt before this method. The flag is set
		// only for categories whose expected separator differs from the chosen one: '.' for
		// categories 1, 2, 4, 7 and 11, and '/' for 12. Every other category keeps flag false.
		switch (fmt.category) {
			case 1: case 2: case 4: case 7: case 11:
			fmt.separatorDiffers = fmt.value.value != '.'; break;
			case 12: fmt.separatorDiffers = fmt.value.value != '/'; break;
		}
	}
    private static final byte[] currencyFormatIds = {5, 6, 7, 8, 42, 41, 44, 43, 23, 24, 25, 26};

    /**
     * Sets up the separator and escape characters of the calendar for the
     * given locale index.
     */
    private void applyRules(UnicodeRangeSet set, CalendarSystem calendar, int localeIndex) {
        // The formula separator is ';' for every locale.
        calendar.formulaSeparator = new CharValue(set, ';');
        // The locale table is used only for a non-negative index and a locale that is not dynamic;
        // otherwise the fixed defaults below apply.
        if (localeIndex >= 0 && !Defaults.isDynamicLocale(calendar.localeCode)) {
            calendar.listSepChar = new CharValue(set,
                    ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
                    localeIndex + 0);
            // 44 is ',' in char code terms. When the locale's decimal mark is a comma, the column
            // separator becomes a backslash so the two cannot collide.
            calendar.columnSeparator = new CharValue(set, calendar.numberSymbols.decimal != 44 ? ',' : '\\');
            // The same rule applies for a decimal mark of ';' (59): the row separator then becomes
            // a backslash.
            calendar.rowSeparator = new CharValue(set, calendar.numberSymbols.decimal != 59 ? ';' : '\\');
        } else {
            calendar.listSepChar = new CharValue(set, ',');
            calendar.columnSeparator = new CharValue(set, ',');
            calendar.rowSeparator = new CharValue(set, ';');
        }
        // This must run after both branches, because it copies whichever list separator was
        // chosen.
        calendar.separatorChars[0] = calendar.listSepChar.value;
        // The flag is the table character at localeIndex + 33, so index 0 reads character 33. A
        // negative index gives false, and an index that runs past the end of the table throws
        // StringIndexOutOfBoundsException.
        calendar.localeOption = localeIndex >= 0
                ? ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                .charAt(localeIndex + 33) == 'Y' : false;
        // The escape character comes from the locale's formats only when the format code is known
        // and the locale is not dynamic; otherwise it is a backslash.
        calendar.escapeChar = Defaults.isKnownLocale(calendar.formatCode) && !Defaults.isDynamicLocale(calendar.localeCode)
                ? LocaleResources.of((CacheOwner) null, calendar.formatCode).charValue(set, 1073741833)
                : new CharValue(set, '\\');
        // The country code is looked up with a trailing space appended, so every entry in the
        // list, including the last, must end with a space. This is true only for a known locale
        // whose country is not in the list.
        calendar.outsideAmericas = Defaults.isKnownLocale(calendar.localeCode)
                && "AR AS BR BS BM BO CA CL CO CR CU DM DO EC GD GP GU GT GY HN HT JM KN KY LC MX NI PA PE PR PY SR SV TC US UM UY VC VE VI "
                .indexOf(Defaults.countryCode(calendar.localeCode) + " ") == -1;
    }

    /**
     * Creates a new date FormatSpec object.
     *
     * @param owner       The cache owner, may be null
     * @param localeCode  The id of language/country pairing
     * @param formatCode  The internal identifier of the format
     * @return  FormatSpec object defines valid format
     */
    public FormatSpec createFormat(CacheOwner owner, int localeCode, int formatCode) {
        FormatSpec spec;
        CacheEntry cached;
        if (activeCache == null)
            activeCache = new ObjectCache(4);
        // A locale code of 0 means the current default locale id.
        if (localeCode == 0)
            localeCode = defaultLocaleId();
        // A format code of 0 falls back to the locale code, so the pair still forms a distinct
        // cache key.
        if (formatCode == 0)
            formatCode = localeCode;
        if (owner!=null)
            cached = owner.lookup(FormatSpec.cacheKind(), localeCode, formatCode);
        else 
            cached = null;
        // The owner's cache is checked without locking; only the shared cache lookup and build are
        // synchronized on this handler.
        if (cached == null) {
            synchronized (this) {
                cached = activeCache.get(localeCode, formatCode);
                if (cached == null) {
                    int index = localeTableOffset(localeCode);
                    spec = new FormatSpec(localeCode, formatCode);
                    select(localeCode).buildFormat(owner, spec, index);
                    // Dynamic locale or format codes are never stored in the shared cache, so each
                    // call without an owner hit rebuilds them.
                    if (!Defaults.isDynamicLocale(localeCode)
                    &&  !Defaults.isDynamicLocale(formatCode))
                        activeCache.put(spec);
                } else spec = (FormatSpec)cached;
            }
            // On a miss the owner always receives the spec, including dynamic ones that the shared
            // cache skips.
            if (owner!=null)
                owner.addCacheEntry(spec);
        } else spec = (FormatSpec)cached;
        return spec;
    }
    
    /**
     * Sets up the calendar of spec from the Java locale of its locale code: the order, widths and
     * separator of the date parts, the time style, the half-day names and the country group.
     */
    private void buildCalendar(CacheOwner owner, FormatSpec spec, int localeIndex) {
        Locale locale = Defaults.toLocale(spec.localeCode);
        UnicodeRangeSet set = UnicodeRangeSet.getInstance(owner);
        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pattern = date instanceof SimpleDateFormat ? ((SimpleDateFormat) date).toPattern() : "M/d/yy";
        int d = pattern.indexOf('d'), m = pattern.indexOf('M'), y = pattern.indexOf('y');
        spec.dateOrder = y >= 0 && y < m ? 2 : d >= 0 && d < m ? 1 : 0;
        spec.dayDigits = pattern.indexOf("dd") >= 0 ? 2 : 1;
        spec.monthDigits = pattern.indexOf("MM") >= 0 ? 2 : 1;
        spec.yearDigits = pattern.indexOf("yyyy") >= 0 ? 4 : 2;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!Character.isLetter(c) && c != '\'' && c != ' ') {
                spec.dateSeparator = (short) c;
                break;
            }
        }
        spec.symbols.separator = String.valueOf((char) spec.dateSeparator);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
        String timePattern = time instanceof SimpleDateFormat ? ((SimpleDateFormat) time).toPattern() : "h:mm:ss a";
        spec.twelveHour = timePattern.indexOf('h') >= 0 || timePattern.indexOf('K') >= 0;
        spec.hourDigits = timePattern.indexOf("HH") >= 0 || timePattern.indexOf("hh") >= 0 ? 2 : 1;
        spec.longTime = timePattern.indexOf('s') >= 0;
        int a = timePattern.indexOf('a'), h = Math.max(timePattern.indexOf('h'), timePattern.indexOf('H'));
        spec.amPmFirst = a >= 0 && a < h;
        if (h >= 0 && h + 1 < timePattern.length()) {
            int i = h;
            while (i < timePattern.length() && Character.isLetter(timePattern.charAt(i)))
                i++;
            if (i < timePattern.length())
                spec.timeSeparator = (short) timePattern.charAt(i);
        }
        String[] ampm = DateFormatSymbols.getInstance(locale).getAmPmStrings();
        spec.amText = ampm[0];
        spec.pmText = ampm[1];
        spec.ampmText = ampm[0] + "/" + ampm[1];
        spec.amName = new Name(set, ampm[0]);
        spec.pmName = new Name(set, ampm[1]);
        String language = locale.getLanguage(), country = locale.getCountry();
        spec.countryCode = "ja".equals(language) ? 8 : "ko".equals(language) ? 9
            : "zh".equals(language) ? ("CN".equals(country) || "SG".equals(country) ? 5 : 6) : 0;
        spec.kind = spec.countryCode;
        spec.localeKind = Defaults.localeKind(spec.localeCode);
    }

    /**
     * Completes definition of locale dependent date format based
     * upon builtin rules contained in this class.
     *
     * @param owner  The cache owner used to obtain the UnicodeRangeSet
     * @param spec   The FormatSpec object
     * @param localeIndex  The language/country pairing to use
     */
    protected void buildFormat(CacheOwner owner, FormatSpec spec, int localeIndex) {
        // The calendar is built before the range set is obtained and outside the try, so a failure
        // here is not retried.
        buildCalendar(owner, spec, localeIndex) ;
        UnicodeRangeSet set = UnicodeRangeSet.getInstance(owner);
        try {
            setupFormat(set, spec, localeIndex);
            parseDecimal(set, spec, localeIndex);
            parseDate(set, spec, localeIndex);
            parseTime(set, spec, localeIndex);
            parseFraction(set, spec, localeIndex);
        }
        catch (Throwable e) {
            fillMonthNames(set, spec, localeIndex);
            setFormatFlags(set, spec, localeIndex);
            applyRules(set, spec, localeIndex);
            fillTables(set, spec, localeIndex);
            addBuiltinFormats(set, spec, localeIndex);
        }
    }

    /**
     * The default runs fillMonthNames. Overriding replaces only this step.
     */
    protected void setupFormat(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        fillMonthNames(set, spec, localeIndex);
    }

    /**
     * The default runs setFormatFlags.
     */
    protected void parseDecimal(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        setFormatFlags(set, spec, localeIndex);
    }

    /**
     * The default runs applyRules.
     */
    protected void parseDate(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        applyRules(set, spec, localeIndex);
    }

    /**
     * The default runs fillTables.
     */
    protected void parseTime(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        fillTables(set, spec, localeIndex);
    }

    /**
     * The default runs addBuiltinFormats.
     */
    protected void parseFraction(UnicodeRangeSet set, FormatSpec spec, int localeIndex) throws Throwable {
        addBuiltinFormats(set, spec, localeIndex);
    }


    /**
     * Initializes month and weekday names for spec
     */
    private void fillMonthNames(UnicodeRangeSet set, FormatSpec spec, int localeIndex) {
        int index = findLocaleIndex(spec.localeCode);
        // do/while(false) acts as a breakable block. A negative index or an empty entry skips it
        // and falls through to the defaults.
        if (index>=0) do {
            // the entry holds ';'-terminated names: short months, months,
            // short weekdays, weekdays, then optional local variants
            String data = localeNameTables[index];
            if (data.length() == 0)
                break;
            // table selects which name array is filled next; position is the read offset into the
            // entry string.
            int table = 0, position = 0;
            do {
                Name[] names = null;
                switch(table) {
                    case 0: names = spec.shortMonths = new Name[12]; break;
                    case 1: names = spec.months = new Name[12]; break;
                    case 2: names = spec.shortWeekdays = new Name[7]; break;
                    case 3: names = spec.weekdays = new Name[7]; break;
                    case 4: 
                        // An entry that ends after the four standard tables has no local variants,
                        // so the local weekday tables share the standard arrays.
                        if (position >= data.length()) {
                            spec.localShortWeekdays = spec.shortWeekdays;
                            spec.localWeekdays = spec.weekdays;
                            return;
                        }
                        names = spec.localShortWeekdays = new Name[7]; 
                        break;
                    case 5: 
                        // An entry with only five tables reuses the local short weekday names for
                        // the long ones.
                        if (position >= data.length()) {
                            spec.localWeekdays = spec.localShortWeekdays;
                            return;
                        }
                        names = spec.localWeekdays = new Name[7]; 
                        break;
                    default:
                        break;
                }
                for (int i=0;i<names.length;i++) {
                    // Every name, including the last one in the entry, must end with ';'. Without
                    // it indexOf returns -1 and substring throws.
                    int nextInteger = data.indexOf(";",position);
                    names[i] = new Name(set,data.substring(position,nextInteger));
                    position = nextInteger+1;
                }
            } while (++table<6);
            // All six tables were read from the entry, so the defaults below are not used.
            return;
        } while (false);

        // default
        Name englishMonths[] = {
            new Name(set,"January"), 
            new Name(set,"February"), 
            new Name(set,"March"), 
            new Name(set,"April"), 
            new Name(set,"May"), 
            new Name(set,"June"), 
            new Name(set,"July"), 
            new Name(set,"August"), 
            new Name(set,"September"), 
            new Name(set,"October"), 
            new Name(set,"November"), 
            new Name(set,"December")
        }, englishShortMonths[] = {
            new Name(set,"Jan"), 
            new Name(set,"Feb"), 
            new Name(set,"Mar"), 
            new Name(set,"Apr"), 
            new Name(set,"May"), 
            new Name(set,"Jun"), 
            new Name(set,"Jul"), 
            new Name(set,"Aug"), 
            new Name(set,"Sep"), 
            new Name(set,"Oct"), 
            new Name(set,"Nov"), 
            new Name(set,"Dec")
        }, englishWeekdays[] = {
            new Name(set,"Sunday"), 
            new Name(set,"Monday"), 
            new Name(set,"Tuesday"), 
            new Name(set,"Wednesday"), 
            new Name(set,"Thursday"), 
            new Name(set,"Friday"), 
            new Name(set,"Saturday")
        }, englishShortWeekdays[] = {
            new Name(set,"Sun"), 
            new Name(set,"Mon"), 
            new Name(set,"Tue"), 
            new Name(set,"Wed"), 
            new Name(set,"Thu"), 
            new Name(set,"Fri"), 
            new Name(set,"Sat")
        };

        // An unknown locale gets English names, with the local weekday arrays sharing the standard
        // ones.
        if (!(Defaults.isKnownLocale(spec.localeCode))) {
            spec.months = englishMonths;
            spec.shortMonths = englishShortMonths;
            spec.weekdays = englishWeekdays;
            spec.localWeekdays = englishWeekdays;
            spec.shortWeekdays = englishShortWeekdays;
            spec.localShortWeekdays = englishShortWeekdays;
        } else {
            // The JDK locale is built from the language and country parts of the locale code.
            Locale loc = new Locale(Defaults.languageCode(spec.localeCode), Defaults.countryCode(spec.localeCode));
            DateFormatSymbols dfs = new DateFormatSymbols(loc);
            int month[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
            // Calendar types 5, 6, 8 and 9 skip the names from DateFormatSymbols and take the English
            // months after the switch; the others keep the locale's names.
            switch (spec.calendarType) {
                case 5:
                case 6:
                case 8:
                case 9:
                    break;
                default:
                    spec.months = new Name[12];
                    spec.shortMonths = new Name[12];
                    String monthNames[] = dfs.getMonths();
                    Name[] name = spec.months;
                    // The first pass fills full month names. The second fills short names from
                    // whatever array and order the switch below left in place.
                    for (int j=0; j<2;j++) {
                        for ( int i=0;i<12;i++) 
                            name[i] = new Name(set,monthNames[month[i]]);
                        monthNames = dfs.getShortMonths();
                        name = spec.shortMonths;
                        // The replacement short names are chosen only after the first pass, so
                        // they affect short months alone.
                        switch (spec.localeCode & 0x7ff) {
                        case 277: {
                            String sma[] = {
                                "jan",
                                "febr",
                                "m\u00e1rc",
                                "\u00e1pr",
                                "m\u00e1j",
                                "j\u00fan",
                                "j\u00fal",
                                "aug",
                                "szept",
                                "okt",
                                "nov",
                                "dec"
                            };
                            int smi[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
                            monthNames = sma;
                            month = smi;
                            break;
                        }
                        default:
                            break;
                        }
                    }
                    // DateFormatSymbols weekday arrays are indexed from Calendar.SUNDAY (1);
                    // element 0 is unused, so the days are read from 1 to 7.
                    int day[] = { 1, 2, 3, 4, 5, 6, 7 };
                    spec.localWeekdays = new Name[7];
                    spec.localShortWeekdays = new Name[7];
                    String weekdayNames[] = dfs.getWeekdays();
                    Name[] dayNames = spec.localWeekdays;
                    for (int j=0; j<2;j++) {
                        for ( int i=0;i<7;i++) 
                            dayNames[i] = new Name(set,weekdayNames[day[i]]);
                        weekdayNames = dfs.getShortWeekdays();
                        dayNames = spec.localShortWeekdays;
                    }
                    switch (spec.calendarType) {
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            spec.weekdays = englishWeekdays;
                            spec.shortWeekdays = englishShortWeekdays;
                            break;
                        default:
                            spec.weekdays = spec.localWeekdays;
                            spec.shortWeekdays = spec.localShortWeekdays;
                            break;
                    }
                    return;
            }
            spec.months = englishMonths;
            spec.shortMonths = englishShortMonths;
        }
    }

    // Reads the digit counts of the date parts from the locale table at the given offset;
    // a negative offset selects the defaults.
    private void setFormatFlags(UnicodeRangeSet ranges, FormatSpec spec, int index) {
        // Zero is a valid offset into the table, so only a negative index means "no locale entry".
        // The test must stay "< 0" rather than "<= 0", or the record at the start of the table
        // could never be selected.
        if (index < 0) {
            // With no locale entry, day and month use the shortest width and the year uses the
            // full width, giving day 1, month 1, year 4.
            spec.dayDigits = 1;
            spec.monthDigits = 1;
            spec.yearDigits = 4;
        } else {
            // The index is the start of one locale record. The day, month and year width flags sit
            // 16, 17 and 18 characters into that record, so an index of 10 reads characters 26, 27
            // and 28. The last read needs index + 18 to be inside the string; a larger index makes
            // charAt throw StringIndexOutOfBoundsException, and nothing here checks the range
            // first.
            spec.dayDigits = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index + 16) == '2' ? 2 : 1;
            // Only the character '2' selects two month digits. Any other character at this
            // position, such as '1' or '0', falls back to a single digit, so a table typo silently
            // becomes 1 instead of failing.
            spec.monthDigits = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index + 17) == '2' ? 2 : 1;
            // The year flag has a different fallback from the day and month flags. Only '4' gives
            // four digits, and anything else gives 2, never 1, so the year width is always either
            // 2 or 4.
            spec.yearDigits = ",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index + 18) == '4' ? 4 : 2;
        }
        // This runs on both branches, after all three digit counts are assigned, so
        // applyDatePattern always receives a spec with dayDigits, monthDigits and yearDigits
        // filled in. The index is passed on unchanged, including a negative one, so the called
        // method gets the same offset that chose the widths here. Moving this call above the
        // branch would hand it the previous widths on the spec.
        applyDatePattern(ranges, spec, index);
    }

  /**
   * Fills every three-slot field of spec in the order given by spec.dateOrder, so earlier values
   * are always overwritten. Example: monthDigits 2, dayDigits 1, yearDigits 4 with order 1 gives
   * "d", "mm", "yyyy".
   */
  protected void applyDatePattern(UnicodeRangeSet ranges, FormatSpec spec, int id)
  {
    // A digit count of exactly 2 gives the two-letter token; any other value gives one letter.
    // Years give four letters only for exactly 4.
    String month = spec.monthDigits == 2 ? "mm" : "m";
    // Placeholder lengths follow the same digit counts as the tokens above.
    String monthPlaceholder = spec.monthDigits == 2 ? "??" : "?";
    String day = spec.dayDigits == 2 ? "dd" : "d";
    String dayPlaceholder = spec.dayDigits == 2 ? "??" : "?";
    String yr= spec.yearDigits == 4 ? "yyyy" : "yy";
    String yrPlaceholder= spec.yearDigits == 4 ? "????" : "??";
    String shortEra = "ge";
    String longEra = "ggge";
    String dayCjkSuffix = "\"\u65e5\"", monthCjkSuffix = "\"\u6708\"", yrCjkSuffix = "\"\u5e74\"";
    String daySuffix = dayCjkSuffix, monthSuffix = monthCjkSuffix, yrSuffix = yrCjkSuffix;
    String buddhistYr = "bb";
    switch(spec.localeKind)
    {
      // Kind 6 uses the same single token for short and long era.
      case 6:
        {
          shortEra = "e";
          longEra = "e";
          break;
        }
      case 9:
        {
          // Only suffix1-3 change here; cjkSuffix1-3 always take the escaped literals.
          yrSuffix = "\"?\"";
          monthSuffix = "\"?\"";
          daySuffix = "\"?\"";
          break;
        }
      default:
    }
    // Order of the date parts: 1 = day-month-year, 2 = year-month-day, otherwise month-day-year
    switch(spec.dateOrder)
    {
      case 1:
        {
          spec.buddhistPart1 = day;
          spec.datePart1 = day;
          spec.buddhistPart2 = month;
          spec.datePart2 = month;
          spec.numericPart3 = yr;
          spec.datePart3 = yr;
          spec.buddhistPart3 = buddhistYr;
          spec.numericPart1 = day;
          spec.longEraPart1 = day;
          spec.shortEraPart1 = day;
          spec.numericPart2 = month;
          spec.longEraPart2 = month;
          spec.shortEraPart2 = month;
          spec.shortEraPart3 = shortEra;
          spec.longEraPart3 = longEra;
          spec.suffix1 = daySuffix;
          spec.suffix2 = monthSuffix;
          spec.suffix3 = yrSuffix;
          spec.cjkSuffix1 = dayCjkSuffix;
          spec.cjkSuffix2 = monthCjkSuffix;
          spec.cjkSuffix3 = yrCjkSuffix;
          spec.placeholderPart1 = dayPlaceholder;
          spec.placeholderPart2 = monthPlaceholder;
          spec.placeholderPart3 = yrPlaceholder;
          break;
        }
      // Year comes first here, so the era and Buddhist year tokens go into slot 1 instead of slot
      // 3.
      case 2:
        {
          spec.numericPart1 = yr;
          spec.datePart1 = yr;
          spec.buddhistPart1 = buddhistYr;
          spec.buddhistPart2 = month;
          spec.datePart2 = month;
          spec.buddhistPart3 = day;
          spec.datePart3 = day;
          spec.shortEraPart1 = shortEra;
          spec.numericPart2 = month;
          spec.longEraPart2 = month;
          spec.shortEraPart2 = month;
          spec.numericPart3 = day;
          spec.longEraPart3 = day;
          spec.shortEraPart3 = day;
          spec.longEraPart1 = longEra;
          spec.suffix1 = yrSuffix;
          spec.suffix2 = monthSuffix;
          spec.suffix3 = daySuffix;
          spec.cjkSuffix1 = yrCjkSuffix;
          spec.cjkSuffix2 = monthCjkSuffix;
          spec.cjkSuffix3 = dayCjkSuffix;
          spec.placeholderPart1 = yrPlaceholder;
          spec.placeholderPart2 = monthPlaceholder;
          spec.placeholderPart3 = dayPlaceholder;
          break;
        }
      default:
        {
          spec.buddhistPart1 = month;
          spec.datePart1 = month;
          spec.buddhistPart2 = day;
          spec.datePart2 = day;
          spec.numericPart3 = yr;
          spec.datePart3 = yr;
          spec.buddhistPart3 = buddhistYr;
          spec.numericPart1 = month;
          spec.longEraPart1 = month;
          spec.shortEraPart1 = month;
          spec.numericPart2 = day;
          spec.longEraPart2 = day;
          spec.shortEraPart2 = day;
          spec.shortEraPart3 = shortEra;
          spec.longEraPart3 = longEra;
          spec.suffix1 = monthSuffix;
          spec.suffix2 = daySuffix;
          spec.suffix3 = yrSuffix;
          spec.cjkSuffix1 = monthCjkSuffix;
          spec.cjkSuffix2 = dayCjkSuffix;
          spec.cjkSuffix3 = yrCjkSuffix;

          spec.placeholderPart1 = monthPlaceholder;
          spec.placeholderPart2 = dayPlaceholder;
          spec.placeholderPart3 = yrPlaceholder;
          break;
        }
    }
  }
    // Reads the flags of the table entry starting at index; a negative index selects the defaults.
    private void loadFlags(UnicodeRangeSet urangeSet,FormatSpec ret,int index){
        // Only the sign of index is tested, so every negative value, not just -1, gives the same
        // defaults. Zero is a valid table position and is read from the table. In both branches
        // all three fields are overwritten, so nothing left in ret from an earlier call carries
        // over. ret must not be null, because its fields are assigned directly.
        if(index<0){
            // The defaults match the values the table branch produces for a '2'-less, 'Y', non-'L'
            // entry: precision 1, leading zero on, not left-aligned.
            ret.precision=1;
            ret.leadingZero=true;
            ret.leftAligned=false;
        }else{
            // The table is read at fixed offsets from index: the character at index+3 gives
            // precision, index+4 gives leadingZero and index+5 gives leftAligned. So index must
            // point at the first character of an entry, not at a separator. For example, index 40
            // reads characters 43, 44 and 45. Nothing checks the upper bound: if index+5 runs past
            // the end of the literal, charAt throws StringIndexOutOfBoundsException and ret may
            // already be partly filled. Precision only ever comes out as 1 or 2, because any
            // character other than '2' gives 1.
            ret.precision=(",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index+0x3)=='2')?2:1;
            // This literal must stay character-for-character identical to the ones used for
            // precision and leftAligned, since the same index is used in all three. If one copy is
            // edited alone, the three fields read from different entries and nothing reports it.
            // leadingZero is true only for an exact 'Y'; any other character, including a
            // lowercase 'y' or a space, gives false.
            ret.leadingZero=(",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index+0x4)=='Y');
            // leftAligned is true only for an exact 'L' at index+5; anything else gives false.
            // This is the last and furthest read, so it decides the highest index that can be
            // passed without an exception.
            ret.leftAligned=(",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
                    .charAt(index+0x5)=='L');
        }
    }
    private ObjectCache primaryCache = null;
    private ObjectCache secondaryCache = null;
    private static final byte[] EMPTY_EXTRA = {};

    protected void fillTables(UnicodeRangeSet ranges, FormatSpec spec, int index)
    {
        int count = sectionCount(spec);
        spec.patterns = new String[count];
        spec.optional = new boolean[count];
        spec.sources = new int[count];
        spec.special = new boolean[count];

        int e;
        for (e = 0; e < count; e++)
        {
            spec.patterns[e] = expandCodes(spec, e);
            spec.optional[e] = isOptional(spec, e);
            spec.sources[e] = remapIndex(spec, e);
            spec.special[e] = isSpecial(spec, e);
        }

        // sections without a pattern take the one of the section they map to
        for (e = 0; e < count; e++)
        {
            if (spec.patterns[e] == null)
            {
                spec.patterns[e] = spec.patterns[spec.sources[e]];
            }
        }

        spec.extra = getExtra(spec);
    }

    // replaces the control codes of the section pattern with the texts of the spec
    public String expandCodes(FormatSpec spec, int index)
    {
        String source = getOverride(spec, index);
        if (source == null)
        {
            return null;
        }
        TextBuffer text = new TextBuffer(source);
        TextBuffer part = new TextBuffer();
        for (int pos = 0; pos < text.length(); pos++)
        {
            char code = text.charAt(pos);
            int value = code;
            if (value >= 2 && value <= 17)
            {
                value -= 2;
                boolean isLong = value >= 8;
                boolean isLeading = value % 8 < 4;
                switch (value % 4)
                {
                    case 0: part = spec.yearPart(isLong, isLeading); break;
                    case 1: part = spec.monthPart(isLong, isLeading); break;
                    case 2: part = spec.dayPart(isLong, isLeading); break;
                    case 3: part = spec.weekdayPart(isLong, isLeading); break;
                    default: break;
                }
                if (part.length() == 0)
                {
                    text.delete(pos, 1);
                    pos--;
                    continue;
                }
            }
            else
            {
                switch (code)
                {
                    case '\u0001':
                        part.append('.');
                        part.append('0', spec.decimals != 0 ? spec.decimals : 2);
                        break;
                    case '\u0012':
                        part = spec.leadingText();
                        if (part.length() != 0)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0013':
                        part = spec.trailingText();
                        if (part.length() != 0)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0014': part.setText(spec.yearDigits != 4 ? "" : "yyyy"); break;
                    case '\u0015': part.setText(spec.shortDateText); break;
                    case '\u0016': part.setText(spec.longDateText); break;
                    case '\u0017': part.setText(spec.timeText); break;
                    case '\u0018':
                        if (spec.twelveHour)
                        {
                            part.setText("");
                            part.append("");
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u0019':
                        part.append('h', spec.hourDigits);
                        break;
                    case '\u001a':
                        if (!spec.twelveHour)
                        {
                            part.setText("");
                            part.append("");
                            break;
                        }
                        text.delete(pos, 1);
                        pos--;
                        continue;
                    case '\u001b': part.setText(spec.dateSeparator != '/' ? "" : ""); break;
                    case '\u001c': part.setText(spec.amText); break;
                    case '\u001d': part.setText(spec.pmText); break;
                    case '\u001e': part.setText(spec.ampmText); break;
                    case '\u001f':
                        // escape: the next character selects the text
                        if (pos >= text.length() - 1)
                        {
                            break;
                        }
                        text.delete(pos, 1);
                        switch (text.charAt(pos))
                        {
                            case '\u0001':
                                part.append('?', spec.decimals != 0 ? spec.decimals : 2);
                                break;
                            case '\u0002': part.setText(spec.eraText); break;
                            case '\u0003': part.setText(spec.eraShortText); break;
                            case '\u0004': part.setText(spec.yearText); break;
                            case '\u0005': part.setText(spec.monthText); break;
                            case '\u0006': part.setText(spec.monthShortText); break;
                            case '\u0007': part.setText(spec.monthLongText); break;
                            case '\b': part.setText(spec.dayText); break;
                            case '\t': part.setText(spec.dayShortText); break;
                            case '\n': part.setText(spec.dayLongText); break;
                            case '\u000b': part.setText(spec.alternateCalendar ? "" : ""); break;
                            case '\f': part.setText(spec.dayStyle != 2 ? "" : ""); break;
                            case '\r': part.setText(spec.hourText); break;
                            case '\u000e': part.setText(spec.minuteText); break;
                            case '\u000f': part.setText(spec.secondText); break;
                            case '\u0010': part.setText(spec.monthStyle != 2 ? "" : ""); break;
                            case '\u0011': part.setText(spec.weekdayText); break;
                            case '\u0012': part.setText(spec.weekdayShortText); break;
                            case '\u0013': part.setText(spec.weekdayLongText); break;
                            case '\u0014': part.setText(spec.yearDigits != 4 ? "" : "????"); break;
                            case '\u0015': part.setText(spec.quarterText); break;
                            case '\u0016': part.setText(spec.quarterShortText); break;
                            case '\u0017': part.setText(spec.quarterLongText); break;
                            case '\u0018': part.setText(spec.hourDigits != 2 ? "" : ""); break;
                            default:
                                text.insert('\u001f', pos++);
                                continue;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (part.length() != 0)
            {
                text.replace(pos, 1, part);
                pos += part.length() - 1;
                part.clear();
            }
        }
        return text.toString();
    }

    protected int sectionCount(FormatSpec spec)
    {
        return tokenTable.length;
    }

    protected String getOverride(FormatSpec spec, int index)
    {
        switch (index)
        {
            // these have conditions
            case 14:
                switch (spec.kind)
                {
                    case 2:
                    case 10:
                        if (spec.variant == 2) return "";
                        break;
                    case 4:
                        if (spec.variant == 1) return "";
                        break;
                    case 7:
                        if (spec.variant == 1) return "";
                        break;
                    case 11: return "";
                }

                break;
            case 15:
                switch (spec.kind)
                {
                    case 1:
                    case 10: return spec.abbreviated ? "" : "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 16:
                switch (spec.kind)
                {
                    case 1: return spec.abbreviated ? "" : "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 17:
                switch (spec.kind)
                {
                    case 1: return "";
                    case 2: return spec.abbreviated ? "" : "";
                    case 12: return spec.abbreviated ? "" : "";
                }

                break;
            case 18:
            case 19:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8:
                    case 9: return "";
                    default:
                        if (!spec.twelveHour && spec.longTime)
                        {
                            break;
                        }
                        return "";
                }
                break;
            case 22:
                switch (spec.kind)
                {
                    case 2:
                    case 10:
                        if (spec.variant == 2) return "";
                        break;
                    case 4:
                        if (spec.variant == 1) return "";
                        break;
                    case 7:
                        if (spec.variant == 1) return "";
                        break;
                    case 11: return "";
                }

                break;
            case 23:
            case 24:
            case 25:
            case 26:
                if ((spec.localeCode & 0x7FF) == 0x0748)
                {
                    return "";
                }
                break;
            case 31:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 32:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 33:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6:
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 55:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return spec.dateSeparator != '/' ? "" : "";
                }
                break;
            case 56:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return "";
                }
                break;
            case 57:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return spec.dateSeparator != '.' ? "" : "";
                    case 9: return "";
                }
                break;
            case 58:
                switch (spec.kind)
                {
                    case 5: return "";
                    case 6: return "";
                    case 8: return "";
                    case 9: return spec.variant != 1 ? "" : "";
                }
                break;
        }

        switch (spec.kind)
        {
            case 13:
                switch (index)
                {
                    case 59: return "";
                    case 60: return "";
                    case 61: return "";
                    case 62: return "";
                    case 63: return "";
                    case 64: return "";
                    case 65: return "";
                    case 66: return "";
                    case 67: return "";
                    case 68: return "";
                    case 69: return "";
                    case 70: return "";
                    case 71: return "";
                    case 72: return "";
                    case 73: return "";
                    case 74: return "";
                    case 75: return "";
                    case 76: return "";
                    case 77: return "";
                    case 78: return "";
                    case 79: return "";
                    case 80: return "";
                    case 81: return "";
                }
        }

        return tokenTable[index];
    }

    protected boolean isOptional(FormatSpec spec, int index)
    {
        switch (index)
        {
            case 23:
            case 24:
            case 25:
            case 26:
                return Defaults.isValidLocale(spec.localeCode) && (
                        Defaults.calendarType(spec.localeCode) != 3
                );
            case 30:
            case 31:
            case 32:
            case 33:
            case 55:
            case 56:
            case 57:
            case 58:
                switch (spec.kind)
                {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        return false;
                    default:
                        return index >= 23 && index <= 36
                                || index >= 50 && index <= 63;
                }
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
                return spec.kind != 13;
        }

        return index >= 23 && index <= 36
                || index >= 50 && index <= 63;
    }

    protected int remapIndex(FormatSpec spec, int index)
    {
        if (index >= 27 && index <= 29
                || index >= 34 && index <= 36
                || index >= 50 && index <= 54
                || index >= 59 && index <= 63)
        {
            return 0;
        }

        if (index == 31 || index >= 55 && index <= 58)
        {
            return 14;
        }
        if (index == 32)
        {
            return spec.longTime ? 18 : 20;
        }
        if (index == 33)
        {
            return spec.longTime ? 19 : 21;
        }

        switch (index)
        {
            case 59: return 1;
            case 60: return 2;
            case 61: return 3;
            case 62: return 4;
            case 63: return 5;
            case 64: return 6;
            case 65: return 7;
            case 66: return 8;
            case 67: return 9;
            case 68: return 10;
            case 69: return 12;
            case 70: return 13;
            case 71: return 14;
            case 72: return 15;
            case 73: return 16;
            case 74: return 17;
            case 75: return 20;
            case 76: return 21;
            case 77: return 22;
            case 78: return 45;
            case 79: return 46;
            case 80: return 47;
            case 81: return 14;
        }

        return index;
    }

    protected boolean isSpecial(FormatSpec spec, int index)
    {
        return index >= 5 && index <= 8
                || index >= 23 && index <= 26
                || index >= 37 && index <= 44;
    }

    protected byte[] getExtra(FormatSpec spec)
    {
        byte[] extra = EMPTY_EXTRA;

        return extra;
    }

    // offset of the locale's language and country in the locale table, -35 if not found
    private static int localeTableOffset(int localeId)
    {
        int offset = -35;
        if (Defaults.isValidLocale(localeId))
        {
            String language = Defaults.languageCode(localeId);
            String country = Defaults.countryCode(localeId);
            if (language != null)
            {
                language = language.substring(0, 2);
            }
            if (language != null)
            {
                if (country != null && country.equalsIgnoreCase(""))
                {
                    return 945;
                }
                if (language.equalsIgnoreCase(""))
                {
                    return -35;
                }
            }
            if (language != null && language.length() == 2)
            {
                if (country == null || country.length() != 2)
                {
                    int found = "".indexOf(" " + language);
                    if (found != -1)
                    {
                        country = "".substring(found + 4, found + 6);
                    }
                }
            }
            else
            {
                language = "";
                country = "";
            }
            if (country != null && country.length() == 2)
            {
                String key = language + '_' + country;
                int found = "".indexOf(key + ' ');
                offset = found != -1 ? found / 6 * 35 : -35;
            }
        }
        return offset;
    }

    /**
     * Returns the slot index of the locale in the built-in list, or -1 when the locale is not
     * valid or neither language_country nor language is listed.
     */
    private static int findLocaleIndex(int i)
    {
        int index = -1;
        if (Defaults.isValidLocale(i))
        {
            String language = Defaults.getLanguage(i);
            String country = Defaults.getCountry(i);
            if (language != null)
            {
                language = language.substring(0, 2);
            }
            if (language == null || language.length() != 2)
            {
                // set to en_US
                language = "en";
                country = "US";
            }
            else if (country == null || country.length() != 2)
            {
                // try to identify country
                int spaceIdx = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA"
                    .indexOf(" " + language);
                if (spaceIdx != -1)
                {
                    country = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA"
                        .substring(spaceIdx + 4, spaceIdx + 6);
                }
            }
            if (country != null && country.length() == 2)
            {
                String localeText = language + '_' + country;
                // Each slot in this table is exactly 6 characters, padded with spaces, so the
                // match offset divided by 6 is the slot index. For example, "ko " is found at
                // offset 6, giving 1, and "de_AT " at offset 78, giving 13.
                int localeIndex = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    "
                    .indexOf(localeText + ' ');
                if (localeIndex != -1)
                {
                    index = localeIndex / 6;
                }
            }

            // neutral culture
            if (index < 0)
            {
                int localeIndex = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    "
                    .indexOf(language + ' ');
                if (localeIndex != -1)
                {
                    index = localeIndex / 6;
                }
            }
        }
        return index;
    }

    /**
     * Add builtin formats, which are different between country formats.
     */
    @SuppressWarnings("fallthrough")
    protected void addBuiltinFormats(UnicodeRangeSet charRegEx, FormatSpec fs, int mode)
    {
        // Conditional patterns are flagged only for country codes 1 and 2, and never when the
        // locale id is 46.
        boolean isConditional = (fs.countryCode == 2 || fs.countryCode == 1) && fs.localeCode != 46;

        int code;
        // short formats
        switch (fs.dateOrder)
        {
            case 0:
                addFormat(fs, "M/D/Y", (short) 14); // 14
                break;
            case 1:
                addFormat(fs, "D/M/Y", (short) 14); // 14
                break;
            case 2:
                addFormat(fs, "Y/M/D", (short) 14); // 14
                break;
        }

        // Every path assigns code here, so it is always set before its first use below.
        switch (fs.countryCode)
        {
            case 8:
                code = 56;
                break;
            case 9:
                code = 58;
                break;
            default:
                code = 16;
                break;
        }
        // Date order 2 uses "M/D" as well, not "D/M".
        switch (fs.dateOrder)
        {
            case 0:
            case 2:
                addFormat(fs, "M/D", (short) code);
                break;
            case 1:
                addFormat(fs, "D/M", (short) code);
                break;
        }
        switch (fs.dateOrder)
        {
            case 0:
            case 1:
                addFormat(fs, "M/Y", (short) 17);
                break;
            case 2:
                addFormat(fs, "Y/M", (short) 17);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addConditionalFormat(fs, "D/ [Month] Y", (short) 15, isConditional);
                break;
            case 2:
                addConditionalFormat(fs, "Y/ [Month] D/", (short) 15, isConditional);
                addConditionalFormat(fs, "Y/ [Month] D", (short) 15, isConditional);
                break;
            default:
                addFormat(fs, "D/[Month]/Y", (short) 15);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addConditionalFormat(fs, "D/ [Month]", (short) 16, isConditional);
                addFormat(fs, "D [Month]", (short) 16);
                break;
            case 2:
                addConditionalFormat(fs, "[Month] D/", (short) 16, isConditional);
                addFormat(fs, "[Month] D", (short) 16);
                break;
            default:
                addFormat(fs, "D/[Month]", (short) 16);
                addFormat(fs, "D [Month]", (short) 16);
                break;
        }
        switch (fs.countryCode)
        {
            case 1:
                addFormat(fs, "[Month] Y", (short) 17);
                break;
            case 2:
                addConditionalFormat(fs, "Y/ [Month]", (short) 17, isConditional);
                break;
            default:
                addFormat(fs, "[Month]/Y", (short) 17);
                break;
        }
        addFormat(fs, "[Month] D, Y", (short) 15);
        addFormat(fs, "[Month] D", (short) 16);
        addFormat(fs, "[Month] Y", (short) 17);
        addFormat(fs, "h:m [am/pm]", (short) 18);
        addFormat(fs, "h:m:s [am/pm]", (short) 19);
        addFormat(fs, "h [am/pm]", (short) 18);

        // Skipped for date order 2, where the short pattern added above is already year first.
        if (fs.dateOrder != 2)
        {
            addFormat(fs, "[YYYY]/M/D", (short) 14);
        }

        if (fs.amPmFirst)
        {
            addFormat(fs, "[am/pm] h:m", (short) 18);
            addFormat(fs, "[am/pm] h:m:s", (short) 19);
            addFormat(fs, "[am/pm] h", (short) 18);
        }
        if (fs.countryCode == 3)
        {
            addFormat(fs, "h:m.[am/pm]", (short) 18);
            addFormat(fs, "h:m:s.[am/pm]", (short) 19);
            addFormat(fs, "h.[am/pm]", (short) 18);
        }
        addFormat(fs, "h:m", (short) 20);
        addFormat(fs, "h:m:s", (short) 21);
        addFormat(fs, "m:s", (short) 47);

        // formats with bracketed unit keywords, only for countries 5, 6, 8 and 9
        switch (fs.countryCode)
        {
            case 8:
                switch (fs.dateOrder)
                {
                    case 0:
                        addFormat(fs, "M/D/GE", (short) 57);
                        addFormat(fs, "M.D.GE", (short) 57);
                        addFormat(fs, "M[M]D[D]GE[Y]", (short) 58);
                        break;
                    case 1:
                        addFormat(fs, "D/M/GE", (short) 57);
                        addFormat(fs, "D.M.GE", (short) 57);
                        addFormat(fs, "D[D]M[M]GE[Y]", (short) 58);
                        break;
                    case 2:
                        addFormat(fs, "GE/M/D", (short) 57);
                        addFormat(fs, "GE.M.D", (short) 57);
                        addFormat(fs, "GE[Y]M[M]D[D]", (short) 58);
                        break;
                }
            case 5:
            case 6:
            case 9:
                // In this shared block, 31 is used for countries 5, 6 and 8, and 57 for country 9.
                code = fs.countryCode != 9 ? 31 : 57;
                switch (fs.dateOrder)
                {
                    case 0:
                        addFormat(fs, "M[M]D[D]Y[Y]", (short) code);
                        break;
                    case 1:
                        addFormat(fs, "D[D]M[M]Y[Y]", (short) code);
                        break;
                    case 2:
                        addFormat(fs, "Y[Y]M[M]D[D]", (short) code);
                        break;
                }

                // Only country 9 also gets the H-suffixed unit patterns, and always with code 31.
                if (fs.countryCode == 9)
                {
                    code = 31;
                    switch (fs.dateOrder)
                    {
                        case 0:
                            addFormat(fs, "M[MH]D[DH]Y[YH]", (short) code);
                            break;
                        case 1:
                            addFormat(fs, "D[DH]M[MH]Y[YH]", (short) code);
                            break;
                        case 2:
                            addFormat(fs, "Y[YH]M[MH]D[DH]", (short) code);
                            break;
                    }
                }

                if (fs.countryCode != 9)
                {
                    switch (fs.countryCode)
                    {
                        case 5:
                            code = 58;
                            break;
                        case 6:
                            code = 16;
                            break;
                        case 8:
                            code = 56;
                            break;
                    }
                    addFormat(fs, "M[M]D[D]", (short) code);
                }

                if (fs.countryCode != 9)
                {
                    switch (fs.countryCode)
                    {
                        case 5:
                            code = 57;
                            break;
                        case 6:
                            code = 17;
                            break;
                        case 8:
                            code = 55;
                            break;
                    }
                    addFormat(fs, "Y[Y]M[M]", (short) code);
                }

                // secondsCode keeps 0 only if no case matches. That cannot happen here, because this
                // block is reached only for 5, 6, 8 and 9.
                int secondsCode = 0;
                switch (fs.countryCode)
                {
                    case 5:
                        code = 55;
                        secondsCode = 56;
                        break;
                    case 6:
                        code = 55;
                        secondsCode = 56;
                        break;
                    case 8:
                    case 9:
                        code = 32;
                        secondsCode = 33;
                        break;
                }
                if (fs.amPmFirst)
                {
                    addFormat(fs, "[am/pm] h[h]m[m]", (short) code);
                    addFormat(fs, "[am/pm] h[h]m[m]s[s]", (short) secondsCode);
                    addFormat(fs, "[am/pm] h[h]", (short) code);
                }
                else
                {
                    addFormat(fs, "h[h]m[m] [am/pm]", (short) code);
                    addFormat(fs, "h[h]m[m]s[s] [am/pm]", (short) secondsCode);
                    addFormat(fs, "h[h] [am/pm]", (short) code);
                }
                addFormat(fs, "h[h]m[m]", (short) 32);
                addFormat(fs, "h[h]m[m]s[s]", (short) 33);
                addFormat(fs, "h[h]", (short) 32);
                break;
            default:
                break;
        }
        // This call comes after the last date pattern is added. New addFormat calls belong above
        // it.
        fs.datePatterns.finish();

        Name reference;
        // month names
        for (int i = 0; i < 12; i++)
        {
            reference = fs.months[i];
            addRefEntry(fs, reference, 0x4001, i + 1);
            reference = fs.shortMonths[i];
            addRefEntry(fs, reference, 0x4001, i + 1);
        }
        // AM/PM
        if (!fs.amName.isEmpty())
        {
            reference = fs.amName;
            addRefEntry(fs, reference, 0x8009, 0);
        }
        if (!fs.pmName.isEmpty())
        {
            reference = fs.pmName;
            addRefEntry(fs, reference, 0x8009, 1);
        }
        String keyword;
        // built-in AM/PM keywords
        keyword = "AM";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 0);
        keyword = "PM";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 1);
        keyword = "A";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 0);
        keyword = "P";
        addNamedRefEntry(fs, charRegEx, keyword, 0x8009, 1);
        //add era name and YMD name
        String[] convertDate;
        String[] fullConvertDate;
        String[] translateDate;
        switch (fs.countryCode)
        {
            case 8: // era name
                convertDate = new String[]{"H", "S", "T", "M"};
                fullConvertDate = new String[]{"平", "昭", "大", "明"};
                translateDate = new String[]{"平成", "昭和", "大正", "明治"};
                // The same index i is the value for the single-letter, single-character and
                // two-character forms of one era. For example, "H", "平" and "平成" all map to 0.
                for (int i = 0; i < 4; i++)
                {
                    addNamedRefEntry(fs, charRegEx, convertDate[i], 0x4002, i);
                    addNamedRefEntry(fs, charRegEx, fullConvertDate[i], 0x4002, i);
                    addNamedRefEntry(fs, charRegEx, translateDate[i], 0x4002, i);
                }
            case 5:
            case 6:
                //add YMD name
                addNamedRefEntry(fs, charRegEx, "年", 0x4005, 0);
                addNamedRefEntry(fs, charRegEx, "月", 0x4003, 0);
                addNamedRefEntry(fs, charRegEx, "日", 0x4004, 0);
                //add HMS name
                addNamedRefEntry(fs, charRegEx, fs.countryCode != 5 ? "時" : "时", 0x800b, 0);
                addNamedRefEntry(fs, charRegEx, "分", 0x800c, 0);
                addNamedRefEntry(fs, charRegEx, "秒", 0x800d, 0);
                break;
            case 9:
                addNamedRefEntry(fs, charRegEx, "年", 0x4005, 0);
                addNamedRefEntry(fs, charRegEx, "月", 0x4003, 0);
                addNamedRefEntry(fs, charRegEx, "日", 0x4004, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x4010, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x400e, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x400f, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800b, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800c, 0);
                addNamedRefEntry(fs, charRegEx, "?", 0x800d, 0);
                break;
            default:
                break;
        }
        // This call follows the last keyword added, after the country switch, so the era and unit
        // names are included.
        fs.namedTokens.finish();
    }

    public void addFormat(FormatSpec fs, String format, short formatCode)
    {
        fs.datePatterns.add(new DatePattern(format, formatCode));
    }

    public void addConditionalFormat(FormatSpec fs, String format, short formatCode, boolean conditional)
    {
        fs.datePatterns.add(new DatePattern(format, formatCode, conditional));
    }

    public void addRefEntry(FormatSpec fs, Name reference, int formatCode, int value)
    {
        fs.namedTokens.add(new NamedReference(reference, formatCode, value));
    }

    public void addNamedRefEntry(FormatSpec fs, AbstractRangeTable dr, String name, int formatCode, int value)
    {
        fs.namedTokens.add(new NamedReference(dr, name, formatCode, value));
    }
}
