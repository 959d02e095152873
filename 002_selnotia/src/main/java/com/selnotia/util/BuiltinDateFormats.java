package com.selnotia.util;
import java.util.Locale;

/**
 * Built-in date/time formats for specified locale
 */
public class BuiltinDateFormats implements Defaults.FormatHandler {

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

    private static final byte[] codeTable = {};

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
        return LocaleResources.of((Workbook) null, localeId).strings(1073741826)[0];
    }

    public String getPrimaryDefault(int localeId) {
        return LocaleResources.of((Workbook) null, localeId).strings(1073741825)[0];
    }

    public String[] getBaseEntries(int localeId) {
        return LocaleResources.of((Workbook) null, localeId).strings(1073741824);
    }

    public String[] getPrimaryEntries(int localeId) {
        return LocaleResources.of((Workbook) null, localeId).strings(1073741825);
    }

    public BuiltinFormat lookupFormat(short index) {
        return BuiltinFormat.get(index);
    }

    /**
     * Returns the workbook's cached locale format, creating and registering it when missing.
     * A locale id of 0 means the default locale; an alternate id of 0 means the same as the locale id.
     */
    public LocaleFormat getLocaleFormat(Workbook book, int localeId, int altLocaleId) {
        if (localeId == 0) {
            localeId = defaultLocaleId();
        }
        if (altLocaleId == 0) {
            altLocaleId = localeId;
        }
        Object unusedRef = null;
        CachedItem cached = book != null ? book.findCached(LocaleFormat.cacheKey(), localeId, altLocaleId) : null;
        LocaleFormat format;
        if (cached == null) {
            format = LocaleFormat.create(book, localeId, altLocaleId);
            if (book != null) {
                book.addCached(format);
            }
        } else {
            format = (LocaleFormat) cached;
        }
        return format;
    }
}
