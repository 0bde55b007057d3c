/*
 * Holds the user-facing text for each supported language as one list of strings read by position,
 * so callers pass a message number and get that message in the current language. setLanguage
 * empties the list and refills it with 124 entries for the chosen integer code, and getString
 * reads an entry by index, falling back to entry 0 when the index is too large. The integer code
 * and the list are the shared state: ensureLoaded fills the English entries when nothing has been
 * loaded yet, save copies the code into the application settings, and release drops the list, so
 * release has to be the last call that touches it.
 */
package norrador;

/**
 * Every language block adds its strings in the same order, so a given index names the same message
 * in English, French and German. Adding a message therefore means appending it at the same
 * position in loadEnglishStrings and in both blocks inside setLanguage, or every later index in
 * one language would point at a different message than in the others.
 */
public final class Localizer {

    /**
     * The current language.
     */
    private int language;
    
    /**
     * String List.
     */
    private ObjectList strings;

    /**
     * Creates a new instance of the Localizer class.
     */
    public Localizer() {
        super();

        // The list starts empty while language starts at 0, so no text can be read until a load
        // happens; setLanguage(0) on a fresh instance returns at the equality check without
        // loading anything, which is why starting in English relies on ensureLoaded.
        strings = new ObjectList();
    }

    // **************************************************************************************************************
    
    /**
     * Sets the language. Only performed if the language has been changed.
     * 
     * @param newlanguage = the language.
     */
    public final void setLanguage(int newlanguage)
    {
        // Returning here skips both the clear and the reload, so repeated calls with the current
        // code keep the existing list and cost nothing; the comparison is against the stored code
        // only and does not look at whether the list holds anything.
        if (newlanguage == this.language) {
            return;
        }
        
        // The code is stored before the switch so that the default branch can overwrite it with 0;
        // whatever value is left here is the one save later writes to the settings.
        this.language = newlanguage;
        
        // ------------------
        // clear the strings.
        
        strings.clear();
        
        // ------------------
        // reload the strings.
        
        switch (this.language) {
            
            // English
            case 0: {
                // Code 0 uses the same loader that ensureLoaded and the default branch call, so
                // the English text exists in only one place.
                loadEnglishStrings();
                // Without this break the switch would fall into the French case and append another
                // 124 entries after the English ones.
                break;
            }
            // French
            case 2: {
         
                // Code 2 adds French text in the English order, 124 entries in all, so the highest
                // valid index is 123 as in the other languages; entry 0 is the text getString
                // returns for any index past the end.
                strings.add("Erreur de langue");
                strings.add("Joueur Simple");
                strings.add("Si\u00e8ge chaud");
                strings.add("Multi joueur");
                strings.add("arrangements de joueur");
                strings.add("arrangements de jeu");
                strings.add("Choisi");
                strings.add("Sortie");
                strings.add("Retournez");
                strings.add("Annulation");
                strings.add("menu principal");
                strings.add("Joueur Simple");
                strings.add("facile");
                strings.add("Milieu");
                strings.add("Dur");
                strings.add("Simple");
                strings.add("Provocant");
                strings.add("Ow ! Mes maux de t\u00eate !");
                strings.add("Statut De Joueur");
                strings.add("Options De Joueur");
                strings.add("\u00c9ditez le nom de joueur");
                strings.add("Joueur De Vue");
                strings.add("Points de t\u00e9l\u00e9chargement");
                strings.add("Options De Jeu");
                strings.add("Th\u00e8mes");
                strings.add("Langue");
                strings.add("Bruits");
                strings.add("Difficult\u00e9");
                strings.add("Complexit\u00e9");
                strings.add("Bluetooth");
                strings.add("IR");
                strings.add("GPRS");
                strings.add("Commencez le jeu");
                strings.add("Sauf");
                strings.add("Nom De Joueur");
                strings.add("Points confirm\u00e9s");
                strings.add("Points Non confirm\u00e9s");
                strings.add("Voyez le site Web pour plus d'information.");
                strings.add("C'est seulement disponible avec les versions standard ou avanc\u00e9es.");
                strings.add("Bruit Dessus");
                strings.add("Bruit Au loin");
                strings.add("Choisissez Le Th\u00e8me");
                strings.add("Sound Settings");
                strings.add("Le gagnant est");
                strings.add("Joueur Un");
                strings.add("Joueur Deux");
                strings.add("CPU");
                strings.add("Recherche");
                strings.add("Svp Attente");
                strings.add("PROVOCANT");
                strings.add("Acceptez");
                strings.add("D\u00e9clin");
                strings.add("Challanged pr\u00e8s");
                strings.add("Le d\u00e9fi a rejet\u00e9");
                strings.add("Se produire InterPhace");
                strings.add("Acceptez-vous ?");
                strings.add("Jeu De base");
                strings.add("Jeu Standard");
                strings.add("Jeu avanc\u00e9");
                strings.add("Vous \u00eates provocant");
                strings.add("Attente des d\u00e9fis");
                strings.add("recherche des joueurs");
                strings.add("Votre d\u00e9fi a \u00e9t\u00e9 ni\u00e9.");
                strings.add("Votre d\u00e9fi");
                strings.add("Choisissez Les Options De Jeu");
                strings.add("Progr\u00e8s");
                strings.add("Estimation Simple De Joueur");
                strings.add("Emplacement de Web");
                strings.add("Au sujet de");
                strings.add("Aide");
                // Entries 70 to 74 are the help paragraphs, one long string each, kept at the same
                // indexes as the English help text.
                strings.add("InterPhace est un jeu entra\u00een\u00e9 et en temps r\u00e9el rapide de puzzle avec des possibilit\u00e9s multijoueuses. L'objectif est de prendre la commande de l'InterPhace dans un d\u00e9lai, au moyen des r\u00e9actions rapides, de la pens\u00e9e logique et du bon jugement.");
                strings.add("L'InterPhace se compose de trois sections ; -");
                strings.add("Ports - il y a onze ports \u00e0 un InterPhace. Le joueur qui prend la commande de l'autant de de ces derniers, en les tournant leur couleur, dans le d\u00e9lai gagne.");
                strings.add("Voies - ces voies font les la plupart de l'Interphace. Elles ont reli\u00e9 les ports et les unit\u00e9s de proc\u00e9d\u00e9 de joueur. Une voie peut se joindre, signifiant que deux unit\u00e9s de processus ou plus sont exig\u00e9es pour prendre la commande d'un port, ou d\u00e9doublez-vous o\u00f9 deux ports ou plus peuvent \u00eatre command\u00e9s par une unit\u00e9 de processus simple.");
                strings.add("Unit\u00e9s de processus - un joueur a un nombre d'ensemble de ces derniers. Elles sont employ\u00e9es pour prendre la commande d'un port en activant une voie. L'unit\u00e9 et la voie de processus seront en activit\u00e9 pendant deux ou trois secondes avant de s'\u00e9puiser.");
                strings.add("Incapable de se relier.");
                strings.add("Ce nom d'utilisateur est trop long");
                strings.add("Un nom d'utilisateur ne peut pas avoir les espaces");
                strings.add("Cet username est r\u00e9serv\u00e9");
                strings.add("Jeu d\u00e9command\u00e9 par l'adversaire");
                strings.add("Le jeu a abandonn\u00e9 parce que");
                strings.add("En raison abandonn\u00e9 par jeu de l'interruption");
                strings.add("Transfering InterPhace");
                strings.add("Bluetooth doit \u00eatre permis de jouer ce jeu");
                strings.add("Volume");
                // Entries 85 to 87 hold the names of the three languages in the same slots as in
                // the English list.
                strings.add("English");
                strings.add("Fran\u00e7ais");
                strings.add("Deutsch");
                strings.add("Points Courants");
                strings.add("Points Finals");
                strings.add("Gagnant");
                strings.add("Perdant");
                strings.add("Arrangements De RumbleX");
                strings.add("Email De RumbleX");
                strings.add("IInscrivez-vous svp \u00e0 RUMBLEX et mettez \u00e0 jour vos arrangements de RUMBLEX avant d'essayer le t\u00e9l\u00e9chargement de points.");
                strings.add("RumbleX a chronom\u00e9tr\u00e9 dehors. Essayez svp encore plus tard.");
                strings.add("Erreur d'inconnu de RumbleX. Essayez svp encore plus tard.");
                strings.add("RumbleX aucun r\u00e9sultat. Essayez svp encore plus tard.");
                strings.add("Identification de RumbleX No Company. Veuillez entrer en contact avec l'appui d'InterPhace.");
                strings.add("Mot de passe de RumbleX No Company. Veuillez entrer en contact avec l'appui d'InterPhace.");
                strings.add("RumbleX aucune identification de jeu. Veuillez entrer en contact avec l'appui d'InterPhace.");
                strings.add("Code faux de jeu de RumbleX. Veuillez entrer en contact avec l'appui d'InterPhace.");
                strings.add("Champ absent de RumbleX. Veuillez entrer en contact avec l'appui d'InterPhace.");
                strings.add("Site Web d'InterPhace");
                strings.add("Artist' ; site Web de s");
                strings.add("Site Web de RumbleX");
                strings.add("Recherche automatique");
                strings.add("Joueur n'a pas trouv\u00e9");
                strings.add("a \u00e9t\u00e9 diminu\u00e9..");
                strings.add("Firewall");
                strings.add("Ceci mettra une demande suppl\u00e9mentaire sur votre batterie.");
                strings.add("le raccordement a \u00e9t\u00e9 perdu");
                strings.add("Le jeu a fait une pause!");
                strings.add("Continuez");
                strings.add("Abandon");
                strings.add("Caract\u00e8re");
                strings.add("Stoppez le jeu");
                strings.add("La vue de paysage n'est pas soutenue");
                strings.add("Commutez svp de nouveau \u00e0 la vue de portrait.");
                strings.add("Invalid Display");
                strings.add("This Phone's cannot run InterPhace. Sorry");
                strings.add("Sync Abandoned");
                strings.add("To Upgrade");
                strings.add("Search for");

                // Without this break control would fall into the German case below, appending
                // German entries after the French ones; indexes 0 to 123 would still read French,
                // but the list would hold 248 entries and indexes 124 to 247 would return German
                // text instead of falling back to entry 0.
                break;
            }
            // German
            case 1: {

                // Code 1 is German; the case labels are not in numeric order, which a switch does
                // not care about, but the entries still follow the English order and number 124.
                strings.add("Sprachst\u00f6rung");
                strings.add("Einzelner Spieler");
                strings.add("Hei\u00dfer Sitz");
                strings.add("Multispieler");
                strings.add("Spieler-Einstellungen");
                strings.add("Spiel-Einstellungen");
                strings.add("Auserw\u00e4hlt");
                strings.add("Ausgang");
                strings.add("R\u00fcckseite");
                strings.add("L\u00f6schen");
                strings.add("Hauptmen\u00fc");
                strings.add("Einzelner Spieler");
                strings.add("Einfach");
                strings.add("Mittel");
                strings.add("Stark");
                strings.add("Einfach");
                strings.add("Schwierig");
                strings.add("Ow! Mein Kopf!");
                strings.add("Spieler-Status");
                strings.add("Spieler-Wahlen");
                strings.add("Redigieren Sie Spieler");
                strings.add("Ansicht-Spieler");
                strings.add("Update-Statistiken");
                strings.add("Spiel-Wahlen");
                strings.add("Themen");
                strings.add("Sprachen");
                strings.add("T\u00f6ne");
                strings.add("Schwierigkeit");
                strings.add("Kompliziertheit");
                strings.add("Bluetooth");
                strings.add("IR");
                strings.add("GPRS");
                strings.add("Beginnen Sie Spiel");
                strings.add("Au\u00dfer");
                strings.add("Spieler-Name");
                strings.add("Best\u00e4tigte Kerbe");
                strings.add("Unbest\u00e4tigte Kerbe");
                strings.add("Sehen Sie die WAP/ Web site zu mehr Information.");
                strings.add("Dieses ist mit den Standard- oder vorger\u00fcckten Versionen nur vorhanden.");
                strings.add("Ton An");
                strings.add("Ton Weg");
                strings.add("W\u00e4hlen Sie Thema vor");
                strings.add("Stichhaltige Einstellungen");
                strings.add("DER SIEGER IST");
                strings.add("SPIELER EINER");
                strings.add("SPIELER ZWEI");
                strings.add("CPU");
                strings.add("Suche");
                strings.add("BITTE WARTEZEIT");
                strings.add("SCHWIERIG");
                strings.add("Nehmen Sie an");
                strings.add("Abnahme");
                strings.add("Sie sind vorbei herausgefordert worden");
                strings.add("HERAUSFORDERUNG WIES ZUR\u00dcCK");
                strings.add("Erzeugen Von von InterPhace");
                strings.add("Nehmen Sie an?");
                strings.add("Grundlegendes Spiel");
                strings.add("Standardspiel");
                strings.add("Vorger\u00fccktes Spiel");
                strings.add("Sie sind schwierig");
                strings.add("Wartezeit f\u00fcr Herausforderungen");
                strings.add("Suche nach Spielern");
                strings.add("Ihre Herausforderung ist gesunken worden.");
                strings.add("Warteherausforderungen");
                strings.add("W\u00e4hlen Sie Spiel-Wahlen vor");
                strings.add("Fortschritt");
                strings.add("Einzelne Spieler-Bewertung");
                strings.add("Web site");
                strings.add("\u00dcber");
                strings.add("Hilfe");
                strings.add("Interphace ist ein schnelles geschrittenes, Realzeitpuzzlespielspiel mit Multispielerf\u00e4higkeiten. Die Zielsetzung ist, das Interphace innerhalb einer Grenzzeit, unter Anwendung von schnellen Reaktionen, dem logischen Denken und gutem Urteil zu kontrollieren.");
                strings.add("Das InterPhace besteht aus drei Abschnitten; -");
                strings.add("Tore - es gibt elf Tore zu einem InterPhace. Der Spieler, der Steuerung von da vielem von diesen nimmt, indem es sie ihre Farbe, innerhalb der Grenzzeit dreht, gewinnt.");
                strings.add("Bahnen - diese Bahnen bilden die meisten vom Interphace. Sie schlossen die H\u00e4fen und die Spieler-Prozess-Ma\u00dfeinheiten an. Eine Bahn kann verbinden und bedeuten, dass zwei oder mehr Prozessma\u00dfeinheiten angefordert werden, einen Hafen zu kontrollieren oder wo zwei aufspalten Sie oder mehr H\u00e4fen durch eine einzelne Prozessma\u00dfeinheit gesteuert werden k\u00f6nnen.");
                strings.add("Prozessma\u00dfeinheiten - ein Spieler hat eine Satzanzahl von diesen. Sie sind gewohnt, einen Hafen zu kontrollieren, indem sie eine Bahn aktivieren. Die Prozessma\u00dfeinheit und die Bahn sind f\u00fcr ein paar Sekunden aktiv, bevor sie heraus laufen.");
                strings.add("Nicht imstande anzuschlie\u00dfen");
                strings.add("Dieser Benutzername ist zu lang");
                strings.add("Ein username kann R\u00e4ume nicht haben");
                strings.add("Dieser Benutzername ist aufgehoben worden");
                strings.add("Spiel annulliert vom Konkurrenten");
                strings.add("Spiel verlie\u00df weil");
                strings.add("Spiel verlassenes wegen der Unterbrechung");
                strings.add("Transfering InterPhace");
                strings.add("Bluetooth muss erm\u00f6glicht werden, dieses Spiel zu spielen");
                strings.add("Volumen");
                strings.add("English");
                strings.add("Franz\u00f6sisch");
                strings.add("Deutsch");
                strings.add("Gegenw\u00e4rtige Kerbe");
                strings.add("Abschlie\u00dfende Kerbe");
                strings.add("Sieger");
                strings.add("Loser");
                strings.add("RumbleX Einstellungen");
                strings.add("RumbleX Email");
                strings.add("Registrieren Sie bitte mit RUMBLEX und aktualisieren Sie Ihre RUMBLEX Einstellungen, bevor Sie Kerbeantriebskraft versuchen");
                strings.add("RumbleX hat heraus Zeit festgesetzt. Versuchen Sie bitte noch einmal sp\u00e4ter.");
                strings.add("RumbleX Unbekanntes St\u00f6rung. Versuchen Sie bitte noch einmal sp\u00e4ter.");
                strings.add("RumbleX kein Resultat. Versuchen Sie bitte noch einmal sp\u00e4ter.");
                strings.add("RumbleX No Company Identifikation. Treten Sie bitte mit InterPhace Unterst\u00fctzung in Verbindung.");
                strings.add("Kennwort RumbleXno Company. Treten Sie bitte mit InterPhace Unterst\u00fctzung in Verbindung.");
                strings.add("RumbleX keine Spiel Identifikation. Treten Sie bitte mit InterPhace Unterst\u00fctzung in Verbindung.");
                strings.add("RumbleX falscher Spiel-Code. Treten Sie bitte mit InterPhace Unterst\u00fctzung in Verbindung.");
                strings.add("RumbleX Vermisste fangen auf. Treten Sie bitte mit InterPhace Unterst\u00fctzung in Verbindung.");
                strings.add("InterPhace WAP Site");
                strings.add("Artists WAP Site");
                strings.add("RumbleX WAP Site");
                strings.add("Selbstsuche");
                strings.add("Keine Spieler gefunden");
                strings.add("ist gesunken worden.");
                strings.add("Firewall");
                strings.add("Dieses setzt Extranachfrage auf Ihre Batterie.");
                strings.add("the Connection has been lost");
                strings.add("Spiel pausierte!");
                strings.add("Fahren Sie fort");
                strings.add("Ungezwungenheit");
                strings.add("Buchstabe");
                strings.add("Verlassen Sie Spiel");
                strings.add("Landschaftsansicht wird nicht gest\u00fctzt.");
                strings.add("Schalten Sie bitte zur\u00fcck zu Portraitansicht.");
                strings.add("Unzul\u00e4ssige Anzeige");
                strings.add("Dieses Phone' s kann InterPhace nicht laufen lassen. Traurig");
                strings.add("Sync Abandoned");
                strings.add("To Upgrade");
                strings.add("Search for");

                // Without this break control would fall into the default branch, which resets the
                // stored code to 0 and appends the English entries after the German ones.
                break;
            }
            // Any code other than 0, 1 or 2, for example 5 or -1, is treated as English. Resetting
            // the stored code to 0 keeps the field in step with the loaded text, so save writes 0
            // and a later setLanguage(0) returns early instead of loading the English entries a
            // second time.
            default: {
                this.language = 0;
                loadEnglishStrings();
                break;
            }
        }
           
    }

    /**
     * Gets the requested string for the current language.
     * Out of range indexes fall back to the first string.
     * 
     * @param stringIndex the string index.
     * 
     * @return the localize string.
     */
    public final String getString(int stringIndex)
    {
        
        // The result is always whatever entry the list holds at the chosen position; no text is
        // built or translated here.
        String returnStr;
        
        // Only indexes at or past the size fall back. With 124 entries, getString(123) returns the
        // last entry, while getString(124) or getString(500) returns entry 0. Nothing checks for a
        // negative index, and entry 0 has to exist, so a load must have happened first.
        if (stringIndex >= strings.getSize()) {
            // The value returned by get is cast to String, and every entry added in this class is
            // a String literal, so the cast holds for all of them.
            returnStr = (String) strings.get(0);
        } else {
        	// For a valid index the entry at that same position is returned, so the message
        	// matches the one at that index in the other languages.
        	returnStr = (String) strings.get(stringIndex);
        }
        
        // A single return keeps both branches flowing through the same exit, so any later change
        // to the returned value only needs to go here.
        return returnStr;
             
    }
    
    // ***************************************************************************************************************
    
    /**
     * Releases the localizer.
     */
    public final void release()
    {
        // Emptying the list before dropping the reference leaves no entries reachable through it.
        strings.clear();

        // From here on strings is null: getString, ensureLoaded, and any setLanguage call with a
        // different code would throw NullPointerException, while setLanguage with the current code
        // still returns early at the equality check.
        strings = null;
    }
    
    // ***************************************************************************************************************

    /**
     * Ensures the localizer has loaded the strings, loading if not.
     */
    public final void ensureLoaded()
    {
        // An empty list is the only trigger, so this loads at most once. Each branch of
        // setLanguage that changes the code also fills the list, so the list can only be empty
        // while the code is still its starting value 0, which is why loading English here matches
        // the stored code. A list that already holds French or German text is left as it is.
        if (strings.getSize() == 0) {
            // The English entries are appended to the empty list, giving the same 124 entries that
            // setLanguage(0) would have produced.
            loadEnglishStrings();
        }
        
    }
    
    /**
     * Keeps the current language in the settings, so the next start brings it back.
     */
    public final void save()
    {
        // The settings object comes from the application's shared instance, so save needs that
        // instance to exist and to return its settings.
        Settings settings = InterPhace.instance.getSettings();
        // The stored code is written as it stands, after any reset made by the default branch, so
        // an unknown code given to setLanguage ends up saved as 0.
        settings.setLanguage(this.language);
        // The code is set before save is called, so the saved settings contain the new value.
        settings.save();
    }
    
    // ***************************************************************************************************************
    // Private Methods
    // ***************************************************************************************************************
    
    /**
     * Loads up the English Strings.
     * Their position within the list is the same as their final use.
     */
    private void loadEnglishStrings()
    {
        
        // Entry 0 is also the fallback that getString returns for any index at or past the size,
        // in every language.
        strings.add("Language Error");
        strings.add("Single Player");
        strings.add("Hot Seat");
        strings.add("Multi-player");
        strings.add("Player Settings");
        strings.add("Game Settings");
        strings.add("Select");
        strings.add("Exit");
        strings.add("Back");
        strings.add("Cancel");
        strings.add("Main Menu");
        // Index 11 repeats the text of index 1; both slots are kept because each one is read
        // through its own index, and removing one would shift every later entry.
        strings.add("Single Player");
        strings.add("Easy");
        strings.add("Medium");
        strings.add("Hard");
        strings.add("Simple");
        strings.add("Challenging");
        strings.add("Ow! My Head");
        strings.add("Player Status");
        strings.add("Player Options");
        strings.add("Edit Player");
        strings.add("View Player");
        strings.add("Upload Scores");
        strings.add("Game Options");
        strings.add("Themes");
        strings.add("Languages");
        strings.add("Sounds");
        strings.add("Difficulty");
        strings.add("Complexity");
        strings.add("Bluetooth");
        strings.add("IR");
        strings.add("GPRS");
        strings.add("Start Game");
        strings.add("Save");
        strings.add("Player Name");
        strings.add("Confirmed Score");
        strings.add("UnConfirmed Score");
        strings.add("See the WAP/ WEB site for more information.");
        strings.add("This is only available with the Standard or Advanced versions.");
        strings.add("Sound On");
        strings.add("Sound Off");
        strings.add("Select Theme");
        strings.add("Sound Settings");
        strings.add("THE WINNER IS");
        strings.add("PLAYER ONE");
        strings.add("PLAYER TWO");
        strings.add("CPU");
        strings.add("Search");
        strings.add("PLEASE WAIT");
        strings.add("CHALLANGING");
        strings.add("Accept");
        strings.add("Decline");
        strings.add("Challanged By");
        strings.add("CHALLANGE REJECTED");
        strings.add("Generating InterPhace");
        strings.add("Do you Accept ?");
        strings.add("Basic Game");
        strings.add("Standard Game");
        strings.add("Advanced Game");
        strings.add("You are Challenging ");
        strings.add("Wait for Challanges");
        strings.add("Search for Players");
        strings.add("Your Challange");
        strings.add("Waiting for Challanges");
        strings.add("Select Game Options");
        strings.add("Progress");
        strings.add("Single Player Rating");
        strings.add("Web Site");
        strings.add("About");
        strings.add("Help");
        // Entries 70 to 74 are the help text, one paragraph per string, read by index like every
        // other entry.
        strings.add("Interphace is a fast paced, real time puzzle game with multiplayer capabilities. The objective is to take control of the Interphace within a time limit, by the use of quick reactions, logical thinking and good judgement.");
        strings.add("The InterPhace consists of three sections;-");
        strings.add("Ports - There are eleven ports to an InterPhace. The player which takes control of as many of these, by turning them their colour, within the time limit wins.");
        strings.add("Pathways - These pathways make most of the Interphace. They connected the Ports and the Player Process Units. A pathway can join, meaning that two or more Process Units are required to take control of a port, or split where two or more ports can be controlled by a single process unit.");
        strings.add("Process Units - A player has a set number of these. They are used to take control of a port by activating a pathway. The process unit and pathway will be active for a couple of seconds before running out.");
        strings.add("Unable to connect.");
        
        // After the help text and the connection message at index 75, this entry is index 76; the
        // indexes continue across the blank line because only the order of the add calls counts.
        strings.add("This Username is too long");
        strings.add("A Username cannot have spaces");
        strings.add("This Username has been Reserved");
        strings.add("Game Cancelled.");
        // Entries 80 and 81 carry the same English text; the French and German lists use different
        // text in these two slots, so both indexes have to stay.
        strings.add("Game Abandoned.");
        strings.add("Game Abandoned.");
        strings.add("Transfering InterPhace");
        strings.add("Bluetooth has to be enabled to play this game");
        strings.add("Volume");
        // Entries 85 to 87 are the language names, each written in its own language here, so a
        // language menu reads the same three names whatever language is loaded.
        strings.add("English");
        strings.add("Fran\u00e7ais");
        strings.add("Deutsch");
        strings.add("Current Score");
        strings.add("Final Score");
        strings.add("Winner");
        strings.add("Looser");
        strings.add("RumbleX Settings");
        strings.add("RumbleX Email");
        strings.add("Please register with RUMBLEX and update your RUMBLEX Settings before attempting score upload");
        strings.add("RumbleX has timed out. Please try again later.");
        strings.add("RumbleX unknown Error. Please try again later.");
        strings.add("RumbleX No Result. Please try again later.");
        strings.add("RumbleX No Company ID. Please Contact InterPhace Support.");
        strings.add("RumbleX No Company Pass. Please Contact InterPhace Support.");
        strings.add("RumbleX no Game ID. Please Contact InterPhace Support.");
        strings.add("RumbleX Wrong Game Code. Please Contact InterPhace Support.");
        strings.add("RumbleX Missing Field. Please Contact InterPhace Support.");
        strings.add("InterPhace WAP Site");
        strings.add("Artists WAP Site");
        strings.add("RumbleX WAP Site");
        strings.add("Auto Search");
        strings.add("No Players Found");
        strings.add("has been Declined.");
        strings.add("Firewall");
        strings.add("This will put extra demand on your battery.");
        strings.add("Connection Lost");
        strings.add("Game Paused!");
        strings.add("Continue");
        strings.add("Abandon");
        strings.add("Character");
        strings.add("Quit Game");
        strings.add("Landscape view is not supported.");
        strings.add("Please switch back to portrait view.");
        strings.add("Invalid Display");
        strings.add("This Phone cannot run InterPhace. Sorry");
        strings.add("Sync Abandoned");
        strings.add("To Upgrade");
        // This is index 123, the last entry, so the English list holds 124 entries like the French
        // and German ones, and getString(124) is the first index that falls back to entry 0.
        strings.add("Search for");
        
    }

}
