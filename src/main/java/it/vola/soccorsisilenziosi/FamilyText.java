/*
 * Holds the user-facing texts of the family location screens in twelve languages and returns one
 * of them by key. The static block calls add once per language. add splits a single '|'-joined
 * string into an array and stores it in STRINGS only if its length equals the number of KEYS; a
 * mismatch stops the class from loading. At runtime t maps the language from L10n.language to one
 * of those arrays, falling back to English, and uses the key's position in KEYS as the index into
 * it. Adding a text therefore means one new label in KEYS plus one new entry, at the same
 * position, in every language string.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Final, with a private constructor and only static members, so it is used only through the static
 * t; package-private access limits lookups to this package.
 */
final class FamilyText {
    /**
     * Ordered list of lookup labels: a label's index here is the index of its text in every
     * language array, so only the order matters, not what the label says. The 52 labels come from
     * splitting on single spaces, which is why each concatenated piece ends in a space. A missing
     * space would merge two labels and shorten the list, and a doubled space would insert an empty
     * label; either one makes every add call fail. Because it is declared above the static block,
     * it is already set when add reads its length.
     */
    private static final String[] KEYS = (
            "title visible invite join name code managed pin preview accept stop refresh " +
            "locate remove waiting offline invalid locked permissions explain familyRule " +
            "until noMembers copy copied retry ago confirm cancelled ready resume security " +
            "storage exitAlert radius exitTime startGuide sendGuide on off expired wrongPin " +
            "route routeInfo allowRoute revokeRoute disableRoute enableRoute showRoute " +
            "needsRoute choosePoint zoneCenter").split(" ");
    /**
     * Maps a language code to its texts, indexed like KEYS. It is filled only by add during the
     * static block and only read afterwards by t. Java's class initialisation makes those writes
     * visible to every thread that later calls t, so no locking is used. Lookups use exact,
     * case-sensitive string keys, so a value like "it-IT" or "IT" finds nothing here.
     */
    private static final Map<String, String[]> STRINGS = new HashMap<>();

    static {
        // Italian table. Each add call both checks and stores. If this string has one text too
        // many or too few, add throws before storing it and the static initialiser fails. The JVM
        // then reports ExceptionInInitializerError on first use and NoClassDefFoundError
        // afterwards, so no language at all becomes available, not just this one.
        add("it", "Localizza i tuoi amici|Posizione condivisa con|Crea invito|" +
                "Inserisci invito|Il tuo nome|Codice di invito|Profilo minore|" +
                "PIN genitore (6–12 cifre)|Verifica invito|Condividi la mia posizione|" +
                "Interrompi condivisione|Aggiorna|Apri mappa|Scollega|" +
                "In attesa della posizione|Connessione non disponibile. Riprova.|" +
                "Dati o codice non validi.|Troppi tentativi. Riprova tra 15 minuti.|" +
                "Per condividere servono posizione e notifiche attive.|" +
                "Il telefono invitato potrà condividere con te la sua ultima posizione. " +
                "Il codice vale 15 minuti ed è monouso.|Il genitore imposta il PIN sul proprio " +
                "telefono. Sul telefono del minore il PIN protegge la disattivazione della condivisione " +
                "nell’app.|La condivisione continua anche a schermo spento. Il destinatario " +
                "vede l’ultima posizione e l’orario.|Nessun familiare collegato.|" +
                "Copia codice|Codice copiato|Riprova|Ultima posizione|Conferma|Annulla|" +
                "Invito pronto|Riprendi aggiornamenti|" +
                "Imposta un blocco schermo sul telefono del genitore.|" +
                "Supabase conserva l’ultima posizione ricevuta. Il familiare può vederla per " +
                "24 ore. Quando interrompi la condivisione online, la posizione viene cancellata " +
                "dal servizio.|Avviso di uscita|Raggio intorno alla posizione attuale del minore|" +
                "Uscita alle|Sul telefono di chi vuole vedere la posizione, tocca Crea invito. " +
                "Sul telefono di chi la condivide, tocca Inserisci invito.|" +
                "Copia il codice e invialo alla persona scelta. Sul suo telefono dovrà aprire " +
                "Localizza i tuoi amici e toccare Inserisci invito.|Attivo|Disattivato|" +
                "Richiesta scaduta.|PIN genitore errato. Usa il PIN scelto quando hai " +
                "creato l’invito.|Tragitto del minore|Il tragitto delle ultime 24 ore richiede " +
                "il permesso sul telefono che condivide e l’attivazione del genitore. Disattivandolo " +
                "si cancella il percorso.|Consenti tragitto|Revoca permesso|Disattiva tragitto|" +
                "Attiva tragitto|Vedi tragitto|In attesa del permesso sul telefono del minore.|" +
                "Tocca un orario per aprire il punto sulla mappa.|" +
                "Raggio dall’ultima posizione del minore");
        // English table, which t also returns whenever the current language code has no entry, so
        // an error here shows in every unsupported locale as well as in English. Its first text
        // differs from the Italian first text for the same key, because entries are matched across
        // languages only by position and never compared with each other.
        add("en", "Private contacts|Location shared with|Create invitation|" +
                "Enter invitation|Your name|Invitation code|Child profile|" +
                "Parent PIN (6–12 digits)|Check invitation|Share my location|" +
                "Stop sharing|Refresh|Open map|Disconnect|Waiting for location|" +
                "Connection unavailable. Try again.|Invalid details or code.|" +
                "Too many attempts. Try again in 15 minutes.|" +
                "Location and notifications must be enabled to share.|" +
                "The invited phone can share its latest location with you. " +
                "The one-time code expires in 15 minutes.|The parent sets the PIN on their own phone. " +
                "On the child’s phone the PIN protects the in-app stop control.|" +
                "Sharing continues with the screen off. The recipient sees the latest " +
                "location and time.|No relatives connected.|Copy code|Code copied|" +
                "Try again|Last location|Confirm|Cancel|Invitation ready|Resume updates|" +
                "Set a screen lock on the parent’s phone.|Supabase stores the latest " +
                "location. Your relative can see it for 24 hours. Stopping sharing online " +
                "deletes it from the service.|Exit alert|Radius around the child’s current " +
                "location|Exited at|On the phone that will view the location, tap Create " +
                "invitation. On the phone sharing its location, tap Enter invitation.|" +
                "Copy the code and send it to the person you chose. On their phone, open " +
                "Private contacts and enter the invitation.|On|Off|Request expired.|" +
                "Incorrect parent PIN. Enter the PIN chosen when creating the invitation.|" +
                "Child’s route|The last 24 hours of travel require permission on the sharing " +
                "phone and activation by the parent. Turning it off clears the route.|" +
                "Allow route|Revoke permission|Turn route off|Turn route on|Show route|" +
                "Waiting for permission on the child’s phone.|Select a time to open its " +
                "location on the map.|Radius from the child’s latest position");
        // French table. The count check in add compares only totals. Dropping one text and adding
        // a stray one elsewhere in the same string keeps the length at 52 and passes, but every
        // key between those two points then shows its neighbour's text. Typographic apostrophes
        // such as in "Code d’invitation" are ordinary characters and never split a text.
        add("fr", "Contacts privés|Position partagée avec|Créer une invitation|" +
                "Saisir une invitation|Votre nom|Code d’invitation|Profil mineur|" +
                "PIN parental (6–12 chiffres)|Vérifier l’invitation|Partager ma position|" +
                "Arrêter le partage|Actualiser|Ouvrir la carte|Dissocier|" +
                "En attente de position|Connexion indisponible. Réessayez.|" +
                "Données ou code invalides.|Trop de tentatives. Réessayez dans 15 minutes.|" +
                "Activez la localisation et les notifications.|" +
                "Le téléphone invité pourra partager sa dernière position avec vous. Code à " +
                "usage unique valable 15 minutes.|Le parent définit le PIN sur son téléphone. " +
                "Sur le téléphone du mineur, le PIN protège l’arrêt du partage dans l’application.|" +
                "Le partage continue écran éteint. Le destinataire voit la dernière position " +
                "et son heure.|Aucun proche associé.|Copier le code|Code copié|Réessayer|" +
                "Dernière position|Confirmer|Annuler|Invitation prête|Reprendre les mises à jour|" +
                "Activez le verrouillage de l’écran du téléphone du parent.|Supabase conserve " +
                "la dernière position. Votre proche peut la voir pendant 24 heures. Arrêter " +
                "le partage en ligne la supprime du service.|Alerte de sortie|Rayon autour de " +
                "la position actuelle du mineur|Sortie à|Sur le téléphone qui consultera " +
                "la position, créez une invitation. Sur celui qui la partage, saisissez " +
                "l’invitation.|Copiez le code et envoyez-le à la personne choisie. Sur son " +
                "téléphone, ouvrez les contacts privés et saisissez le code.|Activé|Désactivé|" +
                "Demande expirée.|PIN parental incorrect. Utilisez celui choisi lors de " +
                "l’invitation.|Trajet de l’enfant|Le trajet des dernières 24 h nécessite " +
                "l’accord sur le téléphone de l’enfant et l’activation par le parent. La " +
                "désactivation efface le trajet.|Autoriser le trajet|Retirer l’autorisation|" +
                "Désactiver le trajet|Activer le trajet|Voir le trajet|" +
                "En attente de l’accord sur le téléphone de l’enfant.|" +
                "Touchez une heure pour ouvrir ce point sur la carte.|" +
                "Rayon autour de la dernière position de l’enfant");
        // German table. Very short entries such as "Ein|Aus" (keys on and off, indexes 38 and 39)
        // are the easiest to damage when editing. Losing the '|' between them joins them into one
        // text, drops the count to 51 and stops the class from loading.
        add("de", "Private Kontakte|Standort geteilt mit|Einladung erstellen|" +
                "Einladung eingeben|Dein Name|Einladungscode|Kinderprofil|" +
                "Eltern-PIN (6–12 Ziffern)|Einladung prüfen|Meinen Standort teilen|" +
                "Freigabe beenden|Aktualisieren|Karte öffnen|Verbindung trennen|" +
                "Warten auf Standort|Keine Verbindung. Erneut versuchen.|" +
                "Ungültige Angaben oder Code.|Zu viele Versuche. In 15 Minuten erneut versuchen.|" +
                "Standort und Benachrichtigungen aktivieren.|" +
                "Das eingeladene Gerät kann den letzten Standort mit dir teilen. Der Einmalcode " +
                "gilt 15 Minuten.|Ein Elternteil legt die PIN am eigenen Gerät fest. " +
                "Auf dem Kindergerät schützt sie das Beenden der Freigabe in der App.|" +
                "Die Freigabe läuft bei ausgeschaltetem Display weiter. Empfänger sehen " +
                "letzten Standort und Uhrzeit.|Keine Angehörigen verbunden.|Code kopieren|" +
                "Code kopiert|Erneut versuchen|Letzter Standort|Bestätigen|Abbrechen|" +
                "Einladung bereit|Aktualisierungen fortsetzen|" +
                "Richte auf dem Elterngerät eine Displaysperre ein.|Supabase speichert den " +
                "letzten Standort. Dein Angehöriger kann ihn 24 Stunden sehen. Wenn du die " +
                "Freigabe online beendest, wird er aus dem Dienst gelöscht.|Hinweis beim Verlassen|" +
                "Radius um den aktuellen Standort des Kindes|Verlassen um|Erstelle die " +
                "Einladung auf dem Gerät, das den Standort sehen soll. Gib sie auf dem Gerät ein, " +
                "das seinen Standort teilt.|Kopiere den Code und sende ihn an die gewünschte " +
                "Person. Sie gibt ihn auf ihrem Gerät unter Private Kontakte ein.|Ein|Aus|" +
                "Anfrage abgelaufen.|Falsche Eltern-PIN. Verwende die PIN der Einladung.|" +
                "Weg des Kindes|Für den Weg der letzten 24 Stunden sind die Zustimmung am " +
                "Gerät des Kindes und die Aktivierung durch einen Elternteil erforderlich. " +
                "Beim Ausschalten wird der Verlauf gelöscht.|Weg freigeben|Freigabe widerrufen|" +
                "Aufzeichnung aus|Aufzeichnung ein|Weg anzeigen|" +
                "Freigabe am Gerät des Kindes steht aus.|" +
                "Zeit antippen, um den Punkt auf der Karte zu öffnen.|" +
                "Radius um den letzten Standort des Kindes");
        // Spanish table. No text may contain a literal '|', because add treats every one as a
        // separator; such a text would raise the count to 53 and fail the check.
        add("es", "Contactos privados|Ubicación compartida con|Crear invitación|" +
                "Introducir invitación|Tu nombre|Código de invitación|Perfil de menor|" +
                "PIN parental (6–12 dígitos)|Comprobar invitación|Compartir mi ubicación|" +
                "Dejar de compartir|Actualizar|Abrir mapa|Desvincular|Esperando ubicación|" +
                "Sin conexión. Inténtalo de nuevo.|Datos o código no válidos.|" +
                "Demasiados intentos. Espera 15 minutos.|Activa la ubicación y las notificaciones.|" +
                "El teléfono invitado podrá compartir contigo su última ubicación. Código de un " +
                "solo uso válido 15 minutos.|El progenitor fija el PIN en su teléfono. " +
                "En el teléfono del menor protege la desactivación desde la app.|Se sigue " +
                "compartiendo con la pantalla apagada. El destinatario ve la última " +
                "ubicación y la hora.|Sin familiares vinculados.|Copiar código|Código copiado|" +
                "Reintentar|Última ubicación|Confirmar|Cancelar|Invitación lista|" +
                "Reanudar actualizaciones|Activa el bloqueo de pantalla en el teléfono " +
                "del progenitor.|Supabase guarda la última ubicación. Tu familiar puede " +
                "verla durante 24 horas. Al dejar de compartir en línea se elimina " +
                "del servicio.|Aviso de salida|Radio alrededor de la ubicación actual " +
                "del menor|Salida a las|Crea la invitación en el teléfono que verá " +
                "la ubicación. Introdúcela en el teléfono que compartirá su ubicación.|" +
                "Copia el código y envíalo a la persona elegida. En su teléfono debe " +
                "introducirlo en Contactos privados.|Activo|Desactivado|Solicitud caducada.|" +
                "PIN parental incorrecto. Usa el de la invitación.|Recorrido del menor|" +
                "El recorrido de las últimas 24 horas requiere permiso en el teléfono " +
                "del menor y activación por el progenitor. Al desactivarlo se borra " +
                "el recorrido.|Permitir recorrido|Retirar permiso|Desactivar recorrido|" +
                "Activar recorrido|Ver recorrido|A la espera del permiso en el teléfono " +
                "del menor.|Toca una hora para abrir ese punto en el mapa.|" +
                "Radio desde la última ubicación del menor");
        // Portuguese table. The line breaks in the source are only string concatenation, so a
        // single text can span several pieces, as the explain entry does here. Only a '|' marks
        // where one text ends and the next begins. A missing space at a join glues two words
        // together in the returned text without changing the count.
        add("pt", "Contactos privados|Localização partilhada com|Criar convite|" +
                "Introduzir convite|O seu nome|Código de convite|Perfil de menor|" +
                "PIN parental (6–12 dígitos)|Verificar convite|Partilhar localização|" +
                "Parar partilha|Atualizar|Abrir mapa|Desassociar|À espera da localização|" +
                "Sem ligação. Tente novamente.|Dados ou código inválidos.|" +
                "Demasiadas tentativas. Aguarde 15 minutos.|Ative a localização e as notificações.|" +
                "O telefone convidado pode partilhar a última localização consigo. O código só " +
                "pode ser usado uma vez em 15 minutos.|O responsável define o PIN no seu telefone. " +
                "No telefone do menor, o PIN protege a desativação da partilha na aplicação.|" +
                "A partilha continua com o ecrã apagado. O destinatário vê a última " +
                "localização e a hora.|Nenhum familiar associado.|Copiar código|Código copiado|" +
                "Tentar novamente|Última localização|Confirmar|Cancelar|Convite pronto|" +
                "Retomar atualizações|Ative o bloqueio de ecrã no telefone do responsável.|" +
                "O Supabase guarda a última localização. O familiar pode vê-la por 24 horas. " +
                "Parar a partilha online elimina-a do serviço.|Alerta de saída|Raio em torno " +
                "da localização atual do menor|Saída às|Crie o convite no telemóvel que irá " +
                "ver a localização. Introduza-o no telemóvel que irá partilhar a sua localização.|" +
                "Copie o código e envie-o à pessoa escolhida. No telemóvel dela, introduza o " +
                "código em Contactos privados.|Ativo|Desativado|Pedido expirado.|" +
                "PIN parental incorreto. Use o PIN do convite.|Percurso do menor|" +
                "O percurso das últimas 24 horas requer autorização no telefone do menor " +
                "e ativação pelo responsável. Desativar apaga o percurso.|Permitir percurso|" +
                "Retirar autorização|Desativar percurso|Ativar percurso|Ver percurso|" +
                "A aguardar autorização no telefone do menor.|" +
                "Toque numa hora para abrir o ponto no mapa.|" +
                "Raio a partir da última posição do menor");
        // Romanian table. The last text, for key zoneCenter at index 51, has no trailing '|'.
        // Ending the string with one would add an empty 53rd part, which the -1 limit in add keeps
        // and the count check then rejects.
        add("ro", "Contacte private|Locație partajată cu|Creează invitație|" +
                "Introdu invitația|Numele tău|Cod de invitație|Profil de minor|" +
                "PIN părinte (6–12 cifre)|Verifică invitația|Partajează locația mea|" +
                "Oprește partajarea|Actualizează|Deschide harta|Deconectează|" +
                "Se așteaptă locația|Conexiune indisponibilă. Reîncearcă.|" +
                "Date sau cod nevalid.|Prea multe încercări. Așteaptă 15 minute.|" +
                "Activează locația și notificările.|Telefonul invitat îți poate partaja " +
                "ultima locație. Codul este de unică folosință și expiră în 15 minute.|" +
                "Părintele setează PIN-ul pe telefonul său. Pe telefonul minorului PIN-ul " +
                "protejează oprirea partajării în aplicație.|Partajarea continuă cu ecranul " +
                "stins. Destinatarul vede ultima locație și ora.|Niciun membru conectat.|" +
                "Copiază codul|Cod copiat|Reîncearcă|Ultima locație|Confirmă|Anulează|" +
                "Invitație gata|Reia actualizările|" +
                "Activează blocarea ecranului pe telefonul părintelui.|Supabase păstrează " +
                "ultima locație. Ruda o poate vedea timp de 24 de ore. Oprirea partajării " +
                "online o șterge din serviciu.|Alertă de ieșire|Raza în jurul poziției " +
                "actuale a copilului|Ieșire la|Creează invitația pe telefonul care va vedea " +
                "locația. Introdu invitația pe telefonul care își va partaja locația.|" +
                "Copiază codul și trimite-l persoanei alese. Pe telefonul ei, introdu " +
                "codul în Contacte private.|Activ|Inactiv|Cerere expirată.|" +
                "PIN parental incorect. Folosește PIN-ul invitației.|Traseul minorului|" +
                "Traseul ultimelor 24 de ore necesită acord pe telefonul minorului și activare " +
                "de către părinte. Dezactivarea șterge traseul.|Permite traseul|Retrage acordul|" +
                "Dezactivează traseul|Activează traseul|Vezi traseul|" +
                "Se așteaptă acordul pe telefonul minorului.|" +
                "Atinge o oră pentru a deschide punctul pe hartă.|" +
                "Raza în jurul ultimei poziții a minorului");
        // Polish table. t does no substitution or formatting, so a label such as "Wyjście o" (key
        // exitTime) holds no placeholder and is returned exactly as stored.
        add("pl", "Kontakty prywatne|Lokalizacja udostępniana osobie|Utwórz zaproszenie|" +
                "Wpisz zaproszenie|Twoje imię|Kod zaproszenia|Profil dziecka|" +
                "PIN rodzica (6–12 cyfr)|Sprawdź zaproszenie|Udostępnij moją lokalizację|" +
                "Zakończ udostępnianie|Odśwież|Otwórz mapę|Odłącz|" +
                "Oczekiwanie na lokalizację|Brak połączenia. Spróbuj ponownie.|" +
                "Nieprawidłowe dane lub kod.|Zbyt wiele prób. Odczekaj 15 minut.|" +
                "Włącz lokalizację i powiadomienia.|Zaproszony telefon może udostępniać " +
                "ci ostatnią lokalizację. Jednorazowy kod jest ważny przez 15 minut.|" +
                "Rodzic ustawia PIN na swoim telefonie. Na telefonie dziecka PIN chroni " +
                "wyłączenie udostępniania w aplikacji.|Udostępnianie działa przy wygaszonym " +
                "ekranie. Odbiorca widzi ostatnią lokalizację i godzinę.|Brak połączonych bliskich.|" +
                "Skopiuj kod|Skopiowano kod|Spróbuj ponownie|Ostatnia lokalizacja|" +
                "Potwierdź|Anuluj|Zaproszenie gotowe|Wznów aktualizacje|" +
                "Ustaw blokadę ekranu na telefonie rodzica.|Supabase przechowuje ostatnią " +
                "lokalizację. Bliska osoba widzi ją przez 24 godziny. Zakończenie udostępniania " +
                "online usuwa ją z usługi.|Powiadomienie o wyjściu|Promień wokół obecnej " +
                "lokalizacji dziecka|Wyjście o|Utwórz zaproszenie na telefonie, który ma " +
                "wyświetlać lokalizację. Wpisz je na telefonie udostępniającym lokalizację.|" +
                "Skopiuj kod i wyślij go wybranej osobie. Na swoim telefonie wpisuje go " +
                "w kontaktach prywatnych.|Włączone|Wyłączone|Prośba wygasła.|" +
                "Niepoprawny PIN rodzica. Użyj PIN-u zaproszenia.|Trasa dziecka|" +
                "Trasa z ostatnich 24 godzin wymaga zgody na telefonie dziecka i włączenia " +
                "przez rodzica. Wyłączenie usuwa trasę.|Zezwól na zapis trasy|" +
                "Cofnij zgodę|Wyłącz trasę|Włącz trasę|Pokaż trasę|" +
                "Oczekiwanie na zgodę na telefonie dziecka.|" +
                "Dotknij godziny, aby otworzyć punkt na mapie.|" +
                "Promień wokół ostatniej pozycji dziecka");
        // Ukrainian table, stored under the code "uk". t reaches it only when L10n.language yields
        // exactly that string; any other spelling falls back to English.
        add("uk", "Приватні контакти|Місцезнаходження доступне для|Створити запрошення|" +
                "Ввести запрошення|Ваше ім’я|Код запрошення|Дитячий профіль|" +
                "PIN батьків (6–12 цифр)|Перевірити запрошення|Поділитися місцезнаходженням|" +
                "Припинити доступ|Оновити|Відкрити мапу|Від’єднати|Очікування місцезнаходження|" +
                "Немає з’єднання. Спробуйте знову.|Недійсні дані або код.|" +
                "Забагато спроб. Зачекайте 15 хвилин.|Увімкніть геолокацію та сповіщення.|" +
                "Запрошений телефон зможе ділитися з вами останнім місцезнаходженням. " +
                "Одноразовий код діє 15 хвилин.|Батьки задають PIN на своєму телефоні. " +
                "На телефоні дитини PIN захищає вимкнення доступу в застосунку.|" +
                "Доступ діє й із вимкненим екраном. Одержувач бачить останнє місце та час.|" +
                "Нікого ще не під’єднано.|Скопіювати код|Код скопійовано|Повторити|" +
                "Останнє місцезнаходження|Підтвердити|Скасувати|Запрошення готове|" +
                "Відновити оновлення|Увімкніть блокування екрана на телефоні одного з батьків.|" +
                "Supabase зберігає останнє місцезнаходження. Близька людина бачить його " +
                "24 години. Припинення доступу онлайн видаляє його із сервісу.|" +
                "Сповіщення про вихід|Радіус навколо поточного місця дитини|Вихід о|" +
                "Створіть запрошення на телефоні, з якого переглядатимуть місцезнаходження. " +
                "Введіть його на телефоні, який ділиться місцезнаходженням.|" +
                "Скопіюйте код та надішліть вибраній людині. На своєму телефоні вона " +
                "вводить його в приватних контактах.|Увімкнено|Вимкнено|" +
                "Термін запиту минув.|Неправильний батьківський PIN. Введіть PIN запрошення.|" +
                "Маршрут дитини|Для маршруту за останні 24 години потрібні дозвіл на " +
                "телефоні дитини та ввімкнення батьками. Після вимкнення маршрут видаляється.|" +
                "Дозволити маршрут|Відкликати дозвіл|Вимкнути маршрут|Увімкнути маршрут|" +
                "Показати маршрут|Очікуємо на дозвіл на телефоні дитини.|" +
                "Торкніться часу, щоб відкрити точку на карті.|" +
                "Радіус навколо останнього місця перебування дитини");
        // Russian table. Each add call stores its own array, so editing this string never shifts
        // or changes the Ukrainian texts, however close they are, and the reverse also holds.
        add("ru", "Личные контакты|Местоположение доступно для|Создать приглашение|" +
                "Ввести приглашение|Ваше имя|Код приглашения|Детский профиль|" +
                "PIN родителя (6–12 цифр)|Проверить приглашение|Поделиться местоположением|" +
                "Прекратить доступ|Обновить|Открыть карту|Отключить|Ожидание местоположения|" +
                "Нет связи. Попробуйте снова.|Недействительные данные или код.|" +
                "Слишком много попыток. Подождите 15 минут.|Включите геолокацию и уведомления.|" +
                "Приглашённый телефон сможет делиться с вами последним местоположением. " +
                "Одноразовый код действует 15 минут.|Родитель задаёт PIN на своём телефоне. " +
                "На телефоне ребёнка PIN защищает отключение доступа в приложении.|" +
                "Доступ действует и при выключенном экране. Получатель видит последнее место и время.|" +
                "Пока никто не подключён.|Скопировать код|Код скопирован|Повторить|" +
                "Последнее местоположение|Подтвердить|Отмена|Приглашение готово|" +
                "Возобновить обновления|Включите блокировку экрана на телефоне родителя.|" +
                "Supabase хранит последнее местоположение. Близкий видит его 24 часа. " +
                "При отключении доступа онлайн оно удаляется из сервиса.|" +
                "Уведомление о выходе|Радиус вокруг текущего местоположения ребёнка|" +
                "Выход в|Создайте приглашение на телефоне, с которого будут смотреть местоположение. " +
                "Введите его на телефоне, который передаёт местоположение.|" +
                "Скопируйте код и отправьте выбранному человеку. На своём телефоне он вводит его " +
                "в личных контактах.|Включено|Выключено|Срок запроса истёк.|" +
                "Неверный родительский PIN. Введите PIN приглашения.|Маршрут ребёнка|" +
                "Для маршрута за последние 24 часа нужны разрешение на телефоне ребёнка и " +
                "включение родителем. При отключении маршрут удаляется.|Разрешить маршрут|" +
                "Отозвать разрешение|Выключить маршрут|Включить маршрут|Показать маршрут|" +
                "Ожидание разрешения на телефоне ребёнка.|" +
                "Нажмите на время, чтобы открыть точку на карте.|" +
                "Радиус вокруг последнего местоположения ребёнка");
        // Arabic table. Its digits are stored as written, and t converts nothing. Java resolves
        // the unicode escapes inside the routeInfo text when it reads the source, so they become
        // ordinary characters before split runs and add no separator.
        add("ar", "جهات الاتصال الخاصة|تتم مشاركة الموقع مع|إنشاء دعوة|" +
                "إدخال دعوة|اسمك|رمز الدعوة|ملف طفل|رمز الوالد (٦ إلى ١٢ رقمًا)|" +
                "التحقق من الدعوة|مشاركة موقعي|إيقاف المشاركة|تحديث|فتح الخريطة|" +
                "قطع الاتصال|بانتظار الموقع|الاتصال غير متاح. حاول مجددًا.|" +
                "بيانات أو رمز غير صالح.|محاولات كثيرة. انتظر ١٥ دقيقة.|" +
                "فعّل الموقع والإشعارات للمشاركة.|يمكن للهاتف المدعو مشاركة آخر موقع معك. " +
                "الرمز للاستخدام مرة واحدة خلال ١٥ دقيقة.|يحدد الوالد الرمز على هاتفه. يحمي الرمز " +
                "إيقاف المشاركة داخل التطبيق على هاتف الطفل.|تستمر المشاركة والشاشة مطفأة. " +
                "يرى المستلم آخر موقع ووقته.|لا يوجد أقارب متصلون.|نسخ الرمز|تم نسخ الرمز|" +
                "إعادة المحاولة|آخر موقع|تأكيد|إلغاء|الدعوة جاهزة|استئناف التحديثات|" +
                "فعّل قفل الشاشة على هاتف الوالد.|يحتفظ Supabase بآخر موقع. يمكن لقريبك " +
                "رؤيته لمدة ٢٤ ساعة. يزيل إيقاف المشاركة أثناء الاتصال بالإنترنت الموقع " +
                "من الخدمة.|تنبيه الخروج|نصف القطر حول موقع الطفل الحالي|وقت الخروج|" +
                "أنشئ الدعوة على الهاتف الذي سيعرض الموقع. أدخل الدعوة على الهاتف الذي " +
                "سيشارك موقعه.|انسخ الرمز وأرسله إلى الشخص الذي اخترته. عليه إدخال الرمز " +
                "في جهات الاتصال الخاصة على هاتفه.|مفعّل|متوقف|انتهت صلاحية الطلب.|" +
                "رمز الوالد غير صحيح. استخدم رمز الدعوة الأبوي.|مسار الطفل|" +
                "يتطلب عرض مسار آخر 24 ساعة إذن\u0627\u064b على هاتف الطفل وتفعيل ولي الأمر. " +
                "عند إيقافه يُحذف المسار.|السماح بالمسار|سحب الإذن|إيقاف المسار|" +
                "تفعيل المسار|عرض المسار|بانتظار الإذن على هاتف الطفل.|" +
                "اضغط على الوقت لفتح الموقع على الخريطة.|" +
                "نصف القطر حول آخر موقع للطفل");
        // Chinese table, written as one literal with no concatenation. Full-width punctuation in
        // it, such as '，' and '（', is not the ASCII '|', so only the '|' characters separate its
        // 52 texts.
        add("zh", "私人联系人|位置共享对象|创建邀请|输入邀请|你的名字|邀请码|儿童模式|家长 PIN 码（6 至 12 位数字）|核实邀请|共享我的位置|停止共享|刷新|打开地图|解除关联|等待位置信息|网络不可用，请重试。|信息或验证码无效。|尝试次数过多，请在 15 分钟后重试。|请开启定位和通知。|受邀手机可与你共享其最近位置。一次性邀请码 15 分钟内有效。|家长在自己的手机上设置 PIN。在孩子的手机上，关闭应用内共享需要此 PIN。|熄屏后仍会共享。接收者可查看最近的位置和时间。|尚未关联家人。|复制邀请码|已复制|重试|最近位置|确认|取消|邀请已生成|恢复更新|请在家长手机上设置锁屏密码。|Supabase 保存最近一次位置。家人可在 24 小时内查看。联网停止共享后，该位置将从服务中删除。|离开区域提醒|以孩子当前位置为中心的半径|离开时间|在要查看位置的手机上创建邀请。在要共享位置的手机上输入邀请。|复制邀请码并发送给指定的人。对方在自己的手机上打开私人联系人并输入邀请码。|已开启|已关闭|请求已过期。|家长PIN错误。请输入创建邀请时设置的PIN。|孩子的行程|查看过去24小时的行程需要在孩子的手机上授权，并由家长开启。关闭后将清除行程。|允许记录行程|撤销许可|关闭行程|开启行程|查看行程|正在等待孩子手机上的授权。|点按时间即可在地图中打开该位置。|以孩子最后位置为中心的半径");
    }

    // Each language lists one '|'-separated text per entry of KEYS, in the same order.
    private static void add(String language, String text) {
        // The regex \\| matches a literal bar; a bare | would match the empty string and split
        // between every character. The limit -1 keeps trailing empty strings: "a|b|" gives three
        // parts here but only two with the default split. Without it an empty last text would
        // vanish and fail the count check instead of being stored.
        String[] parts = text.split("\\|", -1);
        // Rejecting any language whose count differs from KEYS lets t index every stored array
        // with any KEYS position. The message is only the language code, for example "fr", so
        // finding the text that was dropped or added means counting entries.
        if (parts.length != KEYS.length) throw new IllegalStateException(language);
        // A repeated language code would silently replace the earlier array, because put
        // overwrites; each of the twelve codes above is added once.
        STRINGS.put(language, parts);
    }

    /**
     * Returns the text for key in the current language. Example: if L10n.language returns "de" and
     * key is "copy", indexOf gives 23 and the result is "Code kopieren". If it returns an unlisted
     * code such as "nl", the same key yields the English "Copy code".
     */
    static String t(Context context, String key) {
        // STRINGS.get("en") is evaluated on every call, even when the language is found. It is the
        // result for any code not stored, including null, because this HashMap holds no null key
        // and getOrDefault then returns the default.
        String[] values = STRINGS.getOrDefault(L10n.language(context), STRINGS.get("en"));
        // Linear search of the 52 labels on every call, through a list view of KEYS. The first
        // equal label wins, and the comparison is equals, so case must match exactly.
        int index = Arrays.asList(KEYS).indexOf(key);
        // An unknown or misspelt key, or null, throws here instead of returning a blank or a
        // neighbouring text; the exception message is the requested key.
        if (index < 0) throw new IllegalArgumentException(key);
        return values[index];
    }

    /**
     * Private and empty, so no instance is ever created; all the data lives in the static fields.
     */
    private FamilyText() { }
}
