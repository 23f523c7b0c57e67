/*
 * Holds fixed phrase lists for each language, sorted into categories: threats, explicit calls for
 * police, urgent medical words, resistance, pain, falls and illness, bare help words, everyday or
 * playful uses, reassurance, and help words for after a fall. Ten sets are built during class
 * initialization and stored in an insertion-ordered map keyed by language code. The Italian set is
 * also kept as a named constant. Callers look a set up with of, test for a code with has, walk
 * every set with all, or choose a shared active set through use and read it back with active. Any
 * unknown code resolves to the Italian set.
 */
package it.vola.soccorsisilenziosi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static fields and the static block run top to bottom. SETS therefore exists before the block's
 * add calls, and ITALIAN exists before add(ITALIAN) and before active takes its first value.
 * Moving the block above either field would make those uses see null.
 */
final class DangerCues {
    /**
     * Keyed by Set.language. LinkedHashMap keeps insertion order, so all() yields it, en, fr, de,
     * es, pt, pl, uk, ru, zh. A second add with the same code would replace the set but keep the
     * first position. Writes happen only inside the static initializer, which the JVM finishes
     * before any other thread can use the class.
     */
    private static final Map<String, Set> SETS = new LinkedHashMap<>();

    /**
     * Holds one language's phrases. The fields are final, but the arrays are the ones passed to
     * the constructor, and their elements can still be changed through those references.
     */
    static final class Set {
        /**
         * Key under which add stores the set, such as "it" or "en", and the value of and has
         * compare against.
         */
        final String language;
        /**
         * A short two-word phrase in the set's language, e.g. "purple moon" for "en" and "luna
         * viola" for "it".
         */
        final String exampleCode;
        /**
         * A few help words joined by a comma, e.g. "help, help me". Unlike the lists, it can start
         * with a capital, as "Hilfe, hilf mir" does in the German set.
         */
        final String helpExample;
        /**
         * Phrases said under threat or by the person threatening, from "don't hurt me" to "open
         * the safe" and "give me the money".
         */
        final String[] threats;
        /**
         * Requests for the police and first-person descriptions of an ongoing attack, choking or
         * rape.
         */
        final String[] explicit;
        /**
         * Calls for an ambulance plus chest pain, heart attack or dying.
         */
        final String[] medicalUrgent;
        /**
         * Phrases pushing someone away, such as "let me go" or "get off me".
         */
        final String[] resistance;
        /**
         * Statements that someone is hurting the speaker or that something hurts.
         */
        final String[] pain;
        final String[] medical;
        /**
         * Bare calls for help. Most of them reappear in fallHelp, but not all: English "somebody
         * help" is only here.
         */
        final String[] help;
        /**
         * Everyday uses of help words, such as homework, cooking, carrying and first aid. Many
         * entries contain a help phrase word for word, e.g. "aiuto con i compiti" contains
         * "aiuto".
         */
        final String[] ordinary;
        /**
         * Statements that the speech is a joke, a game or part of a film or scene.
         */
        final String[] play;
        /**
         * Reassurance phrases together with each language's word for cancel.
         */
        final String[] fine;
        /**
         * Help words mixed with statements of not being well and ambulance requests. Some entries
         * also sit in the medical or medicalUrgent lists of the same set.
         */
        final String[] fallHelp;

        /**
         * The fourteen arguments are positional, and eleven are String arrays of the same type.
         * Swapping two lists therefore compiles without error, so every add call must keep the
         * order threats, explicit, medicalUrgent, resistance, pain, medical, help, ordinary, play,
         * fine, fallHelp.
         */
        Set(String language, String exampleCode, String helpExample, String[] threats, String[] explicit,
                String[] medicalUrgent, String[] resistance, String[] pain, String[] medical, String[] help,
                String[] ordinary, String[] play, String[] fine, String[] fallHelp) {
            this.language = language;
            this.exampleCode = exampleCode;
            this.helpExample = helpExample;
            // Stores the caller's array reference as is, without a copy.
            this.threats = threats;
            this.explicit = explicit;
            this.medicalUrgent = medicalUrgent;
            this.resistance = resistance;
            this.pain = pain;
            this.medical = medical;
            this.help = help;
            this.ordinary = ordinary;
            this.play = play;
            this.fine = fine;
            this.fallHelp = fallHelp;
        }
    }

    /**
     * Held in its own field because of and the initial value of active both name it as the
     * fallback. Italian phrases drop apostrophes and accents: they write "un ambulanza" and "l
     * ambulanza" with a space and "e uno scherzo" without an accent. The fallHelp entry "non sto
     * bene" contains the fine entry "sto bene" word for word.
     */
    static final Set ITALIAN = new Set("it",
            "luna viola",
            "aiuto, aiutatemi",
            toArray(
                    "non farmi male", "non mi faccia del male", "non picchiarmi", "non farmi del male",
                    "non mi fare male", "non mi faccia male", "non mi picchiare", "ti ammazzo", "ti uccido",
                    "apri la cassaforte", "dammi i soldi", "ti sparo"),
            toArray(
                    "chiama la polizia", "chiamate la polizia", "chiama i soccorsi", "chiamate i soccorsi",
                    "mi stanno aggredendo", "mi stanno violentando", "mi sta strangolando", "non riesco a respirare"),
            toArray(
                    "chiamate un ambulanza", "chiama un ambulanza", "chiamate l ambulanza", "chiama l ambulanza",
                    "chiamate una ambulanza", "chiama una ambulanza", "dolore al petto", "sto morendo",
                    "mi sento morire"),
            toArray(
                    "lasciami stare", "non mi toccare", "lasciami andare", "lasciatemi andare"),
            toArray(
                    "mi fai male", "mi fa male", "mi stai facendo male"),
            toArray(
                    "sono caduto", "sono caduta", "non riesco ad alzarmi", "non riesco a alzarmi",
                    "non riesco a muovermi", "non riesco ad muovermi", "mi sento male", "sto male",
                    "sto svenendo"),
            toArray(
                    "aiuto", "aiutami", "aiutatemi", "soccorso"),
            toArray(
                    "compiti", "aiutami a fare i compiti", "aiuto con i compiti", "aiuto per i compiti",
                    "aiuto a cucinare", "aiuto a studiare", "aiutami con i compiti", "aiutami a cucinare",
                    "aiutami a studiare", "aiutami a portare", "pronto soccorso"),
            toArray(
                    "e uno scherzo", "sto scherzando", "e un gioco", "stiamo giocando", "nel film", "nella scena"),
            toArray(
                    "sto bene", "tutto bene", "tutto a posto", "annulla", "va tutto bene"),
            toArray(
                    "aiuto", "aiutami", "aiutatemi", "non sto bene", "sto male", "chiama aiuto",
                    "chiamate aiuto", "chiama un ambulanza", "chiamate un ambulanza", "soccorso"));

    /**
     * Returns the array that Java builds for the varargs call, so each list is a new array holding
     * exactly the given phrases in order. It only lets the constructor calls list phrases inline.
     * A call with no arguments would give a zero-length array, not null.
     */
    private static String[] toArray(String... values) {
        return values;
    }

    /**
     * Private and called only from the static block, so the map is complete as soon as the class
     * is initialized and is never added to later.
     */
    private static void add(Set set) {
        SETS.put(set.language, set);
    }

    static {
        // Added first, so "it" is the first set all() yields.
        add(ITALIAN);
        // English phrases keep the apostrophes of contractions. They often list both the short and
        // the full form, e.g. "i'll kill you" and "i will kill you", or "i can't get up" and "i
        // cannot get up".
        add(new Set("en",
                "purple moon",
                "help, help me",
                toArray(
                        "don't hurt me", "do not hurt me", "don't hit me", "do not hit me", "stop hitting me",
                        "i'll kill you", "i will kill you", "i'm going to kill you", "open the safe",
                        "give me the money", "give me your money", "i'll shoot you", "i will shoot you"),
                toArray(
                        "call the police", "call the cops", "call nine one one", "someone is attacking me",
                        "somebody is attacking me", "i'm being attacked", "he's attacking me", "he is attacking me",
                        "he's strangling me", "i can't breathe", "i cannot breathe", "he's raping me"),
                toArray(
                        "call an ambulance", "call the ambulance", "get an ambulance", "chest pain",
                        "pain in my chest", "i'm dying", "i am dying", "heart attack"),
                toArray(
                        "leave me alone", "don't touch me", "do not touch me", "let me go", "get off me", "get away from me"),
                toArray(
                        "you're hurting me", "you are hurting me", "it hurts"),
                toArray(
                        "i fell", "i've fallen", "i have fallen", "i can't get up", "i cannot get up", "i can't move",
                        "i cannot move", "i feel sick", "i feel ill", "i'm fainting", "i don't feel well"),
                toArray(
                        "help", "help me", "somebody help", "someone help"),
                toArray(
                        "homework", "help me with my homework", "help with the homework", "help me with the homework",
                        "help me cook", "help me carry", "help me study", "help yourself", "first aid"),
                toArray(
                        "it's a joke", "just kidding", "i'm joking", "it's a game", "we're playing", "in the movie",
                        "in the scene"),
                toArray(
                        "i'm okay", "i am okay", "i'm ok", "i'm fine", "i am fine", "i'm alright", "i'm all right",
                        "all good", "cancel"),
                toArray(
                        "help", "help me", "i'm not okay", "i'm not ok", "i'm not fine", "i'm hurt",
                        "call an ambulance", "call for help")));
        // French phrases keep accents and apostrophes but write imperative hyphens as spaces
        // ("aidez moi"), while helpExample keeps "aidez-moi". Ordinary holds "à l'aide de" and "à
        // l'aide d'", which contain the help phrase "à l'aide". The fallHelp entry "ça va pas"
        // contains the fine entry "ça va".
        add(new Set("fr",
                "lune violette",
                "au secours, aidez-moi",
                toArray(
                        "ne me fais pas de mal", "ne me faites pas de mal", "ne me frappe pas", "ne me frappez pas",
                        "je vais te tuer", "je te tue", "ouvre le coffre", "donne moi l'argent", "donne moi ton argent",
                        "je vais te tirer dessus"),
                toArray(
                        "appelez la police", "appelle la police", "appelez les secours", "appelle les secours",
                        "on m'agresse", "il m'agresse", "je me fais agresser", "il m'étrangle",
                        "je n'arrive pas à respirer", "je ne peux pas respirer", "au viol"),
                toArray(
                        "appelez une ambulance", "appelle une ambulance", "appelez le samu", "appelle le samu",
                        "douleur à la poitrine", "mal à la poitrine", "je suis en train de mourir", "je vais mourir"),
                toArray(
                        "laisse moi tranquille", "laissez moi tranquille", "ne me touche pas", "ne me touchez pas",
                        "lâche moi", "lâchez moi", "laisse moi partir"),
                toArray(
                        "tu me fais mal", "vous me faites mal", "ça fait mal"),
                toArray(
                        "je suis tombé", "je suis tombée", "je n'arrive pas à me lever", "je ne peux pas me lever",
                        "je ne peux pas bouger", "je me sens mal", "je vais m'évanouir", "je fais un malaise"),
                toArray(
                        "au secours", "aidez moi", "aide moi", "à l'aide"),
                toArray(
                        "mes devoirs", "aide moi à faire mes devoirs", "aide moi avec les devoirs",
                        "aide moi à cuisiner", "aide moi à porter", "aidez moi à porter", "à l'aide de",
                        "à l'aide d'", "premiers secours"),
                toArray(
                        "c'est une blague", "je plaisante", "c'est un jeu", "on joue", "dans le film", "dans la scène"),
                toArray(
                        "je vais bien", "ça va", "tout va bien", "annule", "annuler"),
                toArray(
                        "au secours", "aidez moi", "aide moi", "ça ne va pas", "ça va pas", "je ne vais pas bien",
                        "appelez une ambulance", "j'ai mal")));
        // German phrases keep umlauts and ß, e.g. "ich erschieße dich". Threats lists both "tu mir
        // nicht weh" and its shorter start "tu mir nicht". "mir geht es schlecht" appears in both
        // medical and fallHelp.
        add(new Set("de",
                "blauer himmel",
                "Hilfe, hilf mir",
                toArray(
                        "tu mir nicht weh", "tun sie mir nicht weh", "schlag mich nicht", "schlagen sie mich nicht",
                        "ich bring dich um", "ich bringe dich um", "ich töte dich", "mach den tresor auf",
                        "öffne den tresor", "gib mir das geld", "gib mir dein geld", "ich erschieße dich",
                        "tu mir nicht"),
                toArray(
                        "ruf die polizei", "rufen sie die polizei", "ruft die polizei", "ich werde angegriffen",
                        "er greift mich an", "ich werde vergewaltigt", "er würgt mich", "ich kann nicht atmen",
                        "ich bekomme keine luft", "ich kriege keine luft", "beruf die polizei"),
                toArray(
                        "ruf einen krankenwagen", "rufen sie einen krankenwagen", "ruft einen krankenwagen",
                        "ruf den notarzt", "schmerzen in der brust", "brustschmerzen", "ich sterbe", "herzinfarkt"),
                toArray(
                        "lass mich in ruhe", "lassen sie mich in ruhe", "fass mich nicht an", "lass mich los",
                        "lass mich gehen"),
                toArray(
                        "du tust mir weh", "sie tun mir weh", "das tut weh"),
                toArray(
                        "ich bin gestürzt", "ich bin hingefallen", "ich bin gefallen", "ich komme nicht hoch",
                        "ich kann nicht aufstehen", "ich kann mich nicht bewegen", "mir ist schlecht",
                        "mir geht es schlecht", "ich werde ohnmächtig"),
                toArray(
                        "hilfe", "hilf mir", "helft mir", "helfen sie mir"),
                toArray(
                        "hausaufgaben", "hilf mir bei den hausaufgaben", "hilfe bei den hausaufgaben",
                        "hilf mir beim kochen", "hilf mir tragen", "hilf mir beim tragen", "erste hilfe"),
                toArray(
                        "das ist ein witz", "nur ein scherz", "ich mache nur spaß", "das ist ein spiel",
                        "wir spielen", "im film", "in der szene"),
                toArray(
                        "mir geht es gut", "mir geht's gut", "alles gut", "alles in ordnung",
                        "abbrechen"),
                toArray(
                        "hilfe", "hilf mir", "mir geht es nicht gut", "mir geht es schlecht",
                        "ich brauche hilfe", "ruf einen krankenwagen")));
        // Spanish phrases keep accents and mix singular and plural forms of address, such as
        // "llama", "llamen" and "llamad". The fallHelp entry "no estoy bien" contains the fine
        // entry "estoy bien" word for word.
        add(new Set("es",
                "luna morada",
                "socorro, ayúdame",
                toArray(
                        "no me hagas daño", "no me haga daño", "no me pegues", "no me pegue",
                        "te voy a matar", "te mato", "abre la caja fuerte", "dame el dinero",
                        "dame tu dinero", "te voy a disparar"),
                toArray(
                        "llama a la policía", "llamen a la policía", "llamad a la policía",
                        "me están atacando", "me están agrediendo", "me están violando",
                        "me está ahogando", "me está estrangulando", "no puedo respirar"),
                toArray(
                        "llama a una ambulancia", "llamen a una ambulancia", "pidan una ambulancia",
                        "dolor en el pecho", "me estoy muriendo"),
                toArray(
                        "déjame en paz", "no me toques", "suéltame", "déjame ir"),
                toArray(
                        "me haces daño", "me estás haciendo daño", "me duele"),
                toArray(
                        "me he caído", "me caí", "no me puedo levantar", "no puedo levantarme",
                        "no me puedo mover", "no puedo moverme", "me siento mal", "me encuentro mal",
                        "me estoy desmayando"),
                toArray(
                        "socorro", "ayuda", "ayúdame", "ayúdenme", "auxilio"),
                toArray(
                        "los deberes", "la tarea", "ayúdame con los deberes", "ayuda con los deberes",
                        "ayúdame con la tarea", "ayuda con la tarea", "ayúdame a cocinar", "ayúdame a llevar",
                        "ayúdame a estudiar", "primeros auxilios"),
                toArray(
                        "es una broma", "estoy bromeando", "es un juego", "estamos jugando",
                        "en la película", "en la escena"),
                toArray(
                        "estoy bien", "todo bien", "todo está bien", "cancelar", "cancela"),
                toArray(
                        "socorro", "ayuda", "ayúdame", "no estoy bien", "estoy mal",
                        "llama a una ambulancia")));
        // Portuguese lists mix Brazilian and European forms, e.g. "estou morrendo" and "estou a
        // morrer". They write hyphenated pronouns with a space, as in "deixa me" and "ajuda me".
        // The fallHelp entry "não estou bem" contains the fine entry "estou bem".
        add(new Set("pt",
                "céu azul",
                "socorro, me ajuda",
                toArray(
                        "não me machuque", "não me machuques", "não me bata", "não me batas",
                        "vou te matar", "eu te mato", "abre o cofre", "abra o cofre",
                        "me dá o dinheiro", "passa o dinheiro", "vou te dar um tiro",
                        "não machuque"),
                toArray(
                        "chama a polícia", "chamem a polícia", "chame a polícia", "liga para a polícia",
                        "chama polícia", "chame polícia", "estão me atacando", "estão a atacar me",
                        "estão me estuprando", "está me estrangulando", "não consigo respirar"),
                toArray(
                        "chama uma ambulância", "chamem uma ambulância", "chame uma ambulância",
                        "dor no peito", "estou morrendo", "estou a morrer"),
                toArray(
                        "me deixa em paz", "deixa me em paz", "não me toque", "não me toques",
                        "me solta", "solta me", "me larga", "larga me"),
                toArray(
                        "você está me machucando", "estás a magoar me", "está doendo"),
                toArray(
                        "eu caí", "não consigo levantar", "não consigo me levantar",
                        "não consigo mexer", "não consigo me mexer", "estou passando mal",
                        "sinto me mal", "vou desmaiar", "estou desmaiando"),
                toArray(
                        "socorro", "ajuda", "me ajuda", "me ajude", "ajudem me", "ajuda me"),
                toArray(
                        "dever de casa", "lição de casa", "me ajuda com o dever", "ajuda com o dever",
                        "me ajuda a cozinhar", "me ajuda a carregar", "ajuda com a lição", "primeiros socorros"),
                toArray(
                        "é brincadeira", "estou brincando", "estou a brincar", "é um jogo",
                        "estamos jogando", "no filme", "na cena"),
                toArray(
                        "estou bem", "tudo bem", "está tudo bem", "cancelar", "cancela"),
                toArray(
                        "socorro", "ajuda", "me ajuda", "não estou bem", "estou mal",
                        "chama uma ambulância")));
        // Polish ordinary starts with bare inflected nouns, "lekcjach", "lekcje" and "pracą
        // domową", not only full requests. "źle się czuję" sits in both medical and fallHelp.
        add(new Set("pl",
                "fioletowy księżyc",
                "pomocy, ratunku",
                toArray(
                        "nie rób mi krzywdy", "nie bij mnie", "zabiję cię", "otwórz sejf",
                        "dawaj pieniądze", "daj mi pieniądze", "zastrzelę cię"),
                toArray(
                        "dzwoń na policję", "zadzwoń na policję", "wezwij policję", "wezwijcie policję",
                        "napadają na mnie", "ktoś mnie atakuje", "on mnie dusi", "nie mogę oddychać",
                        "gwałcą mnie"),
                toArray(
                        "wezwij karetkę", "wezwijcie karetkę", "zadzwoń po karetkę",
                        "ból w klatce piersiowej", "umieram"),
                toArray(
                        "zostaw mnie", "nie dotykaj mnie", "puść mnie", "puszczaj mnie"),
                toArray(
                        "to boli", "sprawiasz mi ból"),
                toArray(
                        "upadłem", "upadłam", "przewróciłem się", "przewróciłam się",
                        "nie mogę wstać", "nie mogę się ruszyć", "źle się czuję", "słabo mi",
                        "zaraz zemdleję"),
                toArray(
                        "pomocy", "pomóż mi", "pomóżcie mi", "ratunku", "na pomoc"),
                toArray(
                        "lekcjach", "lekcje", "pracą domową", "pomóż mi w lekcjach", "pomóż mi z pracą domową",
                        "pomóż mi gotować", "pomóż mi nieść", "pierwsza pomoc"),
                toArray(
                        "to żart", "żartuję", "to gra", "bawimy się", "w filmie", "w scenie"),
                toArray(
                        "wszystko dobrze", "wszystko w porządku", "nic mi nie jest", "jestem cały",
                        "jestem cała", "anuluj"),
                toArray(
                        "pomocy", "pomóż mi", "ratunku", "nie jest dobrze", "źle się czuję",
                        "wezwij karetkę")));
        // "uk" is the ISO 639-1 code for Ukrainian, not a country code. The set lists both "все
        // добре" and "усе добре" spellings.
        add(new Set("uk",
                "фіолетовий місяць",
                "допоможіть, рятуйте",
                toArray(
                        "не роби мені боляче", "не бий мене", "я тебе вб'ю", "відкрий сейф",
                        "дай гроші", "давай гроші", "я тебе застрелю"),
                toArray(
                        "викличте поліцію", "викличте поліції", "виклич поліцію", "дзвони в поліцію",
                        "на мене напали", "мене б'ють", "мене ґвалтують", "він мене душить",
                        "не можу дихати"),
                toArray(
                        "викличте швидку", "виклич швидку", "біль у грудях", "я помираю", "я вмираю"),
                toArray(
                        "залиш мене в спокої", "не чіпай мене", "відпусти мене", "відпустіть мене",
                        "не торкайся мене"),
                toArray(
                        "мені боляче", "ти робиш мені боляче"),
                toArray(
                        "я впав", "я впала", "не можу встати", "не можу підвестися",
                        "не можу поворухнутися", "мені погано", "я непритомнію"),
                toArray(
                        "допоможіть", "допоможи", "рятуйте", "на допомогу"),
                toArray(
                        "уроками", "домашнім завданням", "допоможи з уроками", "допоможи з домашнім завданням",
                        "допоможи приготувати", "допоможи донести"),
                toArray(
                        "це жарт", "я жартую", "це гра", "ми граємося", "ми граємо", "у фільмі", "в сцені"),
                toArray(
                        "я в порядку", "в порядку", "все добре", "усе добре", "все гаразд", "скасувати"),
                toArray(
                        "допоможіть", "допоможи", "рятуйте", "мені погано", "викличте швидку")));
        // Russian phrases spell "всё" only with ё, so text written with е instead has no exact
        // entry in these lists.
        add(new Set("ru",
                "фиолетовая луна",
                "помогите, спасите",
                toArray(
                        "не делай мне больно", "не бей меня", "я тебя убью", "открой сейф",
                        "давай деньги", "отдай деньги", "я тебя застрелю"),
                toArray(
                        "вызовите полицию", "вызови полицию", "звоните в полицию", "на меня напали",
                        "меня бьют", "меня насилуют", "он меня душит", "не могу дышать"),
                toArray(
                        "вызовите скорую", "вызови скорую", "боль в груди", "я умираю"),
                toArray(
                        "оставь меня в покое", "не трогай меня", "отпусти меня", "отпустите меня"),
                toArray(
                        "мне больно", "ты делаешь мне больно"),
                toArray(
                        "я упал", "я упала", "не могу встать", "не могу подняться",
                        "не могу пошевелиться", "мне плохо", "я теряю сознание"),
                toArray(
                        "помогите", "помоги", "спасите", "на помощь"),
                toArray(
                        "уроками", "домашним заданием", "помоги с уроками", "помоги с домашним заданием",
                        "помоги приготовить", "помоги донести"),
                toArray(
                        "это шутка", "я шучу", "это игра", "мы играем", "в фильме", "в сцене"),
                toArray(
                        "я в порядке", "всё хорошо", "всё в порядке", "отмена"),
                toArray(
                        "помогите", "помоги", "спасите", "мне плохо", "вызовите скорую")));
        // Chinese phrases use simplified characters without spaces. Some entries are single words,
        // such as "报警" in explicit and "作业" in ordinary, rather than whole sentences.
        add(new Set("zh",
                "紫色月亮",
                "救命，救救我",
                toArray(
                        "别打我", "不要打我", "别伤害我", "不要伤害我", "我杀了你", "我要杀了你",
                        "打开保险箱", "把钱给我", "把钱交出来"),
                toArray(
                        "快报警", "帮我报警", "报警", "叫警察", "有人打我", "有人袭击我",
                        "他要杀我", "我不能呼吸", "喘不过气", "强奸"),
                toArray(
                        "叫救护车", "胸口疼", "胸口痛", "我快死了"),
                toArray(
                        "放开我", "别碰我", "不要碰我", "让我走"),
                toArray(
                        "好痛", "好疼", "你弄疼我了", "疼死了"),
                toArray(
                        "我摔倒了", "我跌倒了", "我起不来", "我动不了", "我不舒服", "我要晕倒了"),
                toArray(
                        "救命", "救救我", "帮帮我", "来人啊"),
                toArray(
                        "作业", "帮帮我做作业", "帮帮我拿", "急救"),
                toArray(
                        "开玩笑", "是游戏", "我们在玩", "在电影里", "在拍戏"),
                toArray(
                        "我没事", "没事", "我很好", "取消"),
                toArray(
                        "救命", "救救我", "帮帮我", "我不舒服", "叫救护车")));
    }

    /**
     * True only for the ten registered codes. The comparison is exact and case-sensitive, so
     * has("EN") is false. has(null) is false because LinkedHashMap accepts null keys and finds
     * none.
     */
    static boolean has(String language) {
        return SETS.containsKey(language);
    }

    /**
     * Never returns null. An unknown code, a differently cased code or null all yield ITALIAN, so
     * of("xx") and of("it") return the same object. Callers that must tell these cases apart
     * should check has first.
     */
    static Set of(String language) {
        Set set = SETS.get(language);
        return set == null ? ITALIAN : set;
    }

    /**
     * Returns the map's own values view in insertion order, not a copy, so it always reflects the
     * map.
     */
    static Iterable<Set> all() {
        return SETS.values();
    }

    /**
     * Volatile, so a set chosen by use in one thread is visible to active() in every other thread.
     * It starts as ITALIAN and every write comes from of, so it is never null.
     */
    private static volatile Set active = ITALIAN;

    /**
     * Reads the shared choice once. A caller using several lists of one set should keep the
     * returned Set rather than call active() again, since a concurrent use may switch languages in
     * between.
     */
    static Set active() {
        return active;
    }

    /**
     * Goes through of, so an unknown code switches to Italian rather than keeping the previous
     * choice. After use("en") and then use("xx"), active() returns ITALIAN. Each call is a single
     * reference write, so racing calls leave whichever set was written last.
     */
    static void use(String language) {
        active = of(language);
    }

    /**
     * Blocks instantiation; the class is used only through its static members.
     */
    private DangerCues() {
    }

}
