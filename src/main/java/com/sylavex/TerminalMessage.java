/*
 * Maps each terminal prompt or status constant to display text in seven languages and returns the
 * text for a 1-based language number. A static initializer first calls LanguageSet.maxIndex(),
 * then builds one HashMap per language: index 0 French, 1 English, 2 German, 3 Spanish, 4 Italian,
 * 5 Dutch, 6 Polish. translate reads those maps, and nothing in this code writes to them after
 * initialization. Lookup tries the requested language's map, then the English map at index 1, then
 * the constant's own name, so a caller always gets a non-null string. An out-of-range language
 * number throws inside translate, is caught there, and also yields the name.
 */
package com.sylavex;

import java.util.HashMap;

/**
 * Each constant is used as a map key, not as an array index, so reordering or inserting constants
 * shifts no text, though it does change ordinal() values. A new constant needs its own seven puts
 * in the static block. Without them, both map lookups in translate return null and the caller
 * receives the constant's identifier instead of readable text.
 */
public enum TerminalMessage {
    CARD_BLOCKED,
    CARD_NOT_ACCEPTED,
    CARD_REMOVED,
    CARD_MUTE,
    CARD_EXPIRED,
    CARD_DENIED,
    EFFECTIVE_DATE_NOT_REACHED,
    ENTER_PIN,
    LAST_PIN_TRY,
    PIN_OK,
    INCORRECT_PIN,
    PLEASE_WAIT,
    PAYMENT_APPROVED,
    PAYMENT_DECLINED,
    CURRENCY_DENIED,
    CARD_ERROR,
    CANCEL_DENIED,
    REFUND_DENIED,
    SIGNATURE,
    REMOVE_CARD,
    ENTRY_MODE_NOT_HANDLED,
    USE_CHIP_READER,
    USE_MAG_STRIPE,
    PROCESSING_ERROR,
    CARD_CAPTURED,
    CARD_FORBIDDEN,
    INSERT_CARD,
    SEE_PHONE,
    COLLISION,
    PRESENT_CARD,
    PRESENT_CARD_OR_TRY_ANOTHER_CARD,
    ABORT,
    NFC_REFUSED,
    AUTHORIZED_AMOUNT,
    REMAINING_AMOUNT,
    CONFIRM,
    CANCEL_APPROVED,
    REFUND_APPROVED,
    CASHIER_TRS_TYPE_DENIED,
    CASHIER_TEST_CARD,
    CASHIER_CAPTURE_CARD,
    CASHIER_CARD_INVALID,
    VALIDATE,
    CASHIER_AUTHORIZATION_CALL,
    CASHIER_VOICE_AUTHORIZATION,
    CASHIER_AUTHORIZATION_RESPONSE_CODE,
    CASHIER_FORCING,
    CASHIER_AUTHOR_IN_PROGRESS,
    CASHIER_AUTHOR_FAILED,
    PRINTING_ERROR,
    CASHIER_DEFERRED_DEBIT,
    PRINTING_QUESTION,
    AUTHORIZATION_FAILED,
    CARD_NOT_READ,
    MERCHANT_CARD,
    INVALID_CERTIFICAT,
    WAIT_TIME_EXPIRED,
    CUSTOMER_CHOICE,
    CASHIER_CHOICE,
    CANCEL,
    VOICE_AUTHORIZATION_MSR,
    PAYMENT_AMOUNT,
    COMPLEMENT_AMOUNT,
    DECLINE_ISSUER,
    DECLINE_HOLDER,
    ENTER_CARD_NUMBER,
    INVALID_PAN,
    INVALID_CVV,
    ENTER_END_OF_VALIDITY,
    INVALID_DATE,
    ENTER_CVV,
    INVALID_NUMBER,
    BACK,
    SALE,
    REFUND,
    REVERSAL,
    SYLAVEX_SERVER_AUTHENTICATION,
    REPRINT_IN_PROGRESS,
    ENTER_MERCHANT_IDENTIFIER,
    INVALID_IDENTIFIER,
    SENDING_NOTIFICATION,
    INITIALIZATION,
    REPORT_IN_PROGRESS,
    STORE_CHOICE,
    RESET_STORE,
    NOT_AVAILABLE,
    LOADING_DATA,
    CURRENCIES_LOADING,
    EMV_SETTINGS_PERSISTENCE,
    CLOSING_REQUEST,
    DUPLICATE_TRS,
    ENTER_SCANCODE_NUMBER,
    PARAM_ADMIN_ACCESS_CODE_LABEL,
    INVALID_MAC,
    MANUAL_ENTRY,
    STAN_ENTRY,
    LAST_4_PAN_DIGITS,
    WRONG_CREDENTIALS,
    BLOCKED_ACCOUNT,
    ERROR,
    UNKNOWN_TERMINAL,
    UNKNOWN_MODEL,
    INACTIVE_TERMINAL,
    UNKNOWN_STORE,
    EMTPY_STORE,
    INVALID_RRN,
    VALIDATE_NO_SHOW,
    ENTER_RESERVATION_REFERENCE,
    PRINTER_COVER_OPEN,
    PAPER_NOT_PRESENT,
    PRINTER_NOT_READY,
	/**
	 * The semicolon after the last constant closes the constant list. Java requires it in an enum
	 * body before any fields, initializer blocks or methods. The constants are created before the
	 * static block below runs, so the block can already use them as keys.
	 */
	CUSTOM_DUKPT_ERROR;
   
    /**
     * These seven private static, non-final fields hold language names. Their declaration order is
     * French, English, German, Italian, Spanish, Dutch, Polish, but the translations table puts
     * Spanish at index 3 and Italian at index 4. Derive no table index or translate argument from
     * the order of these fields.
     */
    private static String frenchLabel = "Francais";
    private static String englishLabel = "English";
    private static String germanLabel = "Deutsche";
    private static String italianLabel = "Italiano";
    private static String spanishLabel = "Espanol";
    private static String dutchLabel = "Dutch";
    private static String polishLabel = "Polski";
	
    /**
     * Slot i holds the text for language number i + 1 as passed to translate. final fixes only the
     * array reference; the maps inside are ordinary mutable HashMaps, written here only during
     * class initialization. Java completes this enum's static initialization before other code can
     * finish a translate call on a constant, so such calls see the filled maps.
     */
    private static final HashMap<TerminalMessage, String>[] translations;
    static { 
        // initialises LanguageSet before the tables are filled
        LanguageSet.maxIndex();
        // new HashMap[7] creates a raw-typed array, because Java forbids creating an array of a
        // parameterized type directly; the assignment compiles with an unchecked warning. The
        // length must be one more than the highest index used by the puts below, which is 6. A put
        // at index 7 would throw ArrayIndexOutOfBoundsException inside the initializer and leave
        // the enum unusable.
        translations = new HashMap[7];
        // Java fills a new reference array with null, so each slot needs its own empty map before
        // the puts run. Without this loop, the first put would throw NullPointerException.
        for(int i = 0; i < translations.length; ++i) {
            translations[i] = new HashMap<TerminalMessage, String>();
        }
        
        // Each constant gets one put per table in index order, and the texts show the languages: 0
        // French, 1 English, 2 German, 3 Spanish, 4 Italian, 5 Dutch, 6 Polish. HashMap keeps one
        // value per key, so a second put for the same constant and index silently replaces the
        // earlier text. Keep each seven-line group in step with the enum constant it names.
        translations[0].put(CARD_BLOCKED, "CARTE BLOQUEE");
        translations[1].put(CARD_BLOCKED, "CARD BLOCKED");
        translations[2].put(CARD_BLOCKED, "KARTE NICHT ZUGELASSEN");
        translations[3].put(CARD_BLOCKED, "TARJETA BLOQUEADA");
        translations[4].put(CARD_BLOCKED, "CARTA BLOCCATA");
        translations[5].put(CARD_BLOCKED, "GEBLOKKEERDE KAART");
        translations[6].put(CARD_BLOCKED, "ZABLOKOWANA KARTA");

        translations[0].put(CARD_NOT_ACCEPTED, "CARTE INVALIDE");
        translations[1].put(CARD_NOT_ACCEPTED, "NOT ACCEPTED");
        translations[2].put(CARD_NOT_ACCEPTED, "KARTE UNGULTIG");
        translations[3].put(CARD_NOT_ACCEPTED, "TARJETA INVALIDA");
        translations[4].put(CARD_NOT_ACCEPTED, "CARTA NON VALIDA");
        translations[5].put(CARD_NOT_ACCEPTED, "INVALIDE KAART");
        translations[6].put(CARD_NOT_ACCEPTED, "NIEPRAWIDLOWA KARTA");

        translations[0].put(CARD_REMOVED, "CARTE ARRACHEE");
        translations[1].put(CARD_REMOVED, "CARD REMOVED");
        translations[2].put(CARD_REMOVED, "KARTE ABGERISSEN");
        translations[3].put(CARD_REMOVED, "TARJETA EXTRAIDA");
        translations[4].put(CARD_REMOVED, "CARTA STRAPPATA");
        translations[5].put(CARD_REMOVED, "GETROKKEN KAART");
        translations[6].put(CARD_REMOVED, "KARTA USUNIETA");

        translations[0].put(CARD_MUTE, "CARTE MUETTE");
        // The English text here is CARD ERROR, the same string stored for CARD_ERROR below. The
        // Spanish and Polish texts also match CARD_ERROR's. Code that must tell the two situations
        // apart has to compare the constants themselves, because the returned strings can be
        // identical.
        translations[1].put(CARD_MUTE, "CARD ERROR");
        translations[2].put(CARD_MUTE, "KARTE ANTWORTLOS");
        translations[3].put(CARD_MUTE, "ERROR DE TARJETA");
        translations[4].put(CARD_MUTE, "CARTA MUTA");
        translations[5].put(CARD_MUTE, "KAART STOM");
        translations[6].put(CARD_MUTE, "BLAD KARTY");

        translations[0].put(CARD_EXPIRED, "CARTE PERIMEE");
        translations[1].put(CARD_EXPIRED, "CARD EXPIRED");
        translations[2].put(CARD_EXPIRED, "KARTE VERFALLEN");
        translations[3].put(CARD_EXPIRED, "TARJETA CADUCADA");
        translations[4].put(CARD_EXPIRED, "CARTA SCADUTA");
        translations[5].put(CARD_EXPIRED, "KAART VERVALLEN");
        // This Polish entry is non-null, so translate(7) returns it exactly as stored, even though
        // it is English wording. The English fallback in translate applies only to null or absent
        // entries, not to entries whose text merely repeats English.
        translations[6].put(CARD_EXPIRED, "CARD EXPIRED");

        translations[0].put(CARD_DENIED, "CARTE REFUSEE");
        translations[1].put(CARD_DENIED, "CARD DENIED");
        translations[2].put(CARD_DENIED, "KARTE ABGELEHNT");
        translations[3].put(CARD_DENIED, "TARJETA RECHAZADA");
        translations[4].put(CARD_DENIED, "CARTA RIFIUTATA");
        translations[5].put(CARD_DENIED, "KAART GEWEIGERD");
        translations[6].put(CARD_DENIED, "ODMOWA KARTY");

        translations[0].put(EFFECTIVE_DATE_NOT_REACHED, "DATE DEBUT INVAL");
        // Text lengths vary widely between languages for the same constant; the French entry above
        // is abbreviated while this one is spelled out. translate returns strings unchanged and
        // applies no width limit or truncation, so any fitting to a screen is left to the caller.
        translations[1].put(EFFECTIVE_DATE_NOT_REACHED, "EFFECTIVE DATE NOT REACHED");
        translations[2].put(EFFECTIVE_DATE_NOT_REACHED, "ANFANGSDATUM UNGULTIG");
        translations[3].put(EFFECTIVE_DATE_NOT_REACHED, "FECHA DE INICIO NO VALIDA");
        translations[4].put(EFFECTIVE_DATE_NOT_REACHED, "DATA INIZIALE NON VALIDA");
        translations[5].put(EFFECTIVE_DATE_NOT_REACHED, "TARTDATUM NIET BEREIKT");
        translations[6].put(EFFECTIVE_DATE_NOT_REACHED, "DATA START NIEPRAWIDLOWY");

        translations[0].put(ENTER_PIN, "SAISIR CODE");
        translations[1].put(ENTER_PIN, "ENTER PIN");
        translations[2].put(ENTER_PIN, "GEHEIMZAHL");
        translations[3].put(ENTER_PIN, "INTRODUZCA PIN");
        translations[4].put(ENTER_PIN, "CODICE SEGRETO");
        translations[5].put(ENTER_PIN, "VOER PINCODE IN");
        translations[6].put(ENTER_PIN, "WPISZ PIN");

        translations[0].put(LAST_PIN_TRY, "DERNIER ESSAI");
        translations[1].put(LAST_PIN_TRY, "LAST PIN TRY");
        translations[2].put(LAST_PIN_TRY, "LETZTE EINGABE");
        translations[3].put(LAST_PIN_TRY, "ULTIMO INTENTO");
        translations[4].put(LAST_PIN_TRY, "ULTIMA PROVA");
        translations[5].put(LAST_PIN_TRY, "LAATSTE KANS");
        translations[6].put(LAST_PIN_TRY, "OSTATNIA PROBA");

        translations[0].put(PIN_OK, "CODE BON");
        translations[1].put(PIN_OK, "PIN OK");
        translations[2].put(PIN_OK, "GEHEIMZAHL KORREKT");
        translations[3].put(PIN_OK, "PIN CORRECTO");
        translations[4].put(PIN_OK, "CODICE VALIDO");
        translations[5].put(PIN_OK, "JUISTE CODE");
        translations[6].put(PIN_OK, "DOBRY PIN");

        translations[0].put(INCORRECT_PIN, "CODE FAUX");
        translations[1].put(INCORRECT_PIN, "INCORRECT PIN");
        translations[2].put(INCORRECT_PIN, "GEHEIMZAHL FALSCH");
        translations[3].put(INCORRECT_PIN, "ERROR DE PIN");
        translations[4].put(INCORRECT_PIN, "CODICE ERRATO");
        translations[5].put(INCORRECT_PIN, "PIN CODE KO");
        translations[6].put(INCORRECT_PIN, "NIEPRAWIDLOWY PIN");

        translations[0].put(PLEASE_WAIT, "PATIENTEZ");
        translations[1].put(PLEASE_WAIT, "PLEASE WAIT");
        translations[2].put(PLEASE_WAIT, "BITTE WARTEN");
        translations[3].put(PLEASE_WAIT, "ESPERE");
        translations[4].put(PLEASE_WAIT, "ASPETTATE");
        translations[5].put(PLEASE_WAIT, "EVEN GEDULD");
        translations[6].put(PLEASE_WAIT, "CZEKAJ");

        translations[0].put(PAYMENT_APPROVED, "PAIEMENT ACCEPTE");
        translations[1].put(PAYMENT_APPROVED, "APPROVED");
        translations[2].put(PAYMENT_APPROVED, "ZAHLUNG ERFOLGT");
        translations[3].put(PAYMENT_APPROVED, "OPERACION ACEPTADA");
        translations[4].put(PAYMENT_APPROVED, "PAGAMENTO ACCETTATO");
        translations[5].put(PAYMENT_APPROVED, "AANVAARD");
        translations[6].put(PAYMENT_APPROVED, "AKCEPTACJA PLATNOSCI");

        translations[0].put(PAYMENT_DECLINED, "PAIEMENT REFUSE");
        translations[1].put(PAYMENT_DECLINED, "DECLINED");
        translations[2].put(PAYMENT_DECLINED, "ZAHLUNG ABGELEHNT");
        translations[3].put(PAYMENT_DECLINED, "OPERACION RECHAZADA");
        translations[4].put(PAYMENT_DECLINED, "PAGAMENTO RIFIUTATO");
        translations[5].put(PAYMENT_DECLINED, "GEWEIGERD");
        translations[6].put(PAYMENT_DECLINED, "ODMOWA PLATNOSCI");

        translations[0].put(CURRENCY_DENIED, "MONNAIE REFUSEE");
        translations[1].put(CURRENCY_DENIED, "CURRENCY DENIED");
        translations[2].put(CURRENCY_DENIED, "WAHRUNG ABGELEHNT");
        translations[3].put(CURRENCY_DENIED, "DIVISA NO VALIDA");
        translations[4].put(CURRENCY_DENIED, "DIVISA NO VALIDA");
        translations[5].put(CURRENCY_DENIED, "MUNT NIET BEHANDELD");
        translations[6].put(CURRENCY_DENIED, "ODMOWIONE WALUTA");

        translations[0].put(CARD_ERROR, "INCIDENT CARTE");
        translations[1].put(CARD_ERROR, "CARD ERROR");
        translations[2].put(CARD_ERROR, "KARTENFEHLER");
        translations[3].put(CARD_ERROR, "ERROR DE TARJETA");
        translations[4].put(CARD_ERROR, "ERRORE CARTA");
        translations[5].put(CARD_ERROR, "KAART FOUT");
        translations[6].put(CARD_ERROR, "BLAD KARTY");

        translations[0].put(CANCEL_DENIED, "ANNUL REFUSEE");
        translations[1].put(CANCEL_DENIED, "CANCEL DENIED");
        translations[2].put(CANCEL_DENIED, "STORNO NICHT MOGLICH");
        translations[3].put(CANCEL_DENIED, "CANCELACION RECHAZADA");
        translations[4].put(CANCEL_DENIED, "CANCELLAZIONE RIFIUTATA");
        translations[5].put(CANCEL_DENIED, "GEWEIGERDE ANNULATIE");
        translations[6].put(CANCEL_DENIED, "ANULUJ ZABLOKOWANY");

        translations[0].put(REFUND_DENIED, "CREDIT REFUSE");
        translations[1].put(REFUND_DENIED, "REFUND DENIED");
        translations[2].put(REFUND_DENIED, "GUTSCHRIFT NICHT MOGLICH");
        translations[3].put(REFUND_DENIED, "CREDITO RECHAZADO");
        translations[4].put(REFUND_DENIED, "CREDITO RIFIUTATO");
        translations[5].put(REFUND_DENIED, "KREDIET GEWEIGERD");
        translations[6].put(REFUND_DENIED, "ZWROT ZABLOKOWANY");

        translations[0].put(SIGNATURE, "SIGNATURE");
        translations[1].put(SIGNATURE, "SIGNATURE");
        translations[2].put(SIGNATURE, "UNTERSCHRIFT");
        translations[3].put(SIGNATURE, "FIRMA");
        translations[4].put(SIGNATURE, "FIRMA");
        translations[5].put(SIGNATURE, "HANDTEKENING");
        translations[6].put(SIGNATURE, "PODPIS");

        translations[0].put(REMOVE_CARD, "RETIREZ CARTE");
        translations[1].put(REMOVE_CARD, "REMOVE CARD");
        translations[2].put(REMOVE_CARD, "BITTE KARTE ENTNEHMEN");
        translations[3].put(REMOVE_CARD, "RETIRE SU TARJETA");
        translations[4].put(REMOVE_CARD, "RITIRARE LA CARTA");
        translations[5].put(REMOVE_CARD, "NEEM UW KAART");
        translations[6].put(REMOVE_CARD, "USUN KARTE");

        translations[0].put(ENTRY_MODE_NOT_HANDLED, "MODE LECTURE NON GERE");
        translations[1].put(ENTRY_MODE_NOT_HANDLED, "ENTRY MODE NOT HANDLED");
        translations[2].put(ENTRY_MODE_NOT_HANDLED, "VORGANG NICHT MOGLICH");
        translations[3].put(ENTRY_MODE_NOT_HANDLED, "MODO LECTURA NO ACEPTADO");
        translations[4].put(ENTRY_MODE_NOT_HANDLED, "MODO LETTURA NON GESTITO");
        translations[5].put(ENTRY_MODE_NOT_HANDLED, "NIET BEHEERT LEES MAG STRIPE");
        translations[6].put(ENTRY_MODE_NOT_HANDLED, "NIEZARZADZANY TRYB CZYTANIA");

        translations[0].put(USE_CHIP_READER, "LECTURE PUCE");
        translations[1].put(USE_CHIP_READER, "USE CHIP READER");
        translations[2].put(USE_CHIP_READER, "CHIPLESER BENUTZEN");
        translations[3].put(USE_CHIP_READER, "LECTURA CHIP");
        translations[4].put(USE_CHIP_READER, "LETTURA CHIP");
        translations[5].put(USE_CHIP_READER, "GEBRUIK CHIP LEZER");
        translations[6].put(USE_CHIP_READER, "UZYWAJ CZYTNIKA CHIP");
        
        translations[0].put(USE_MAG_STRIPE, "LECTURE PISTE");
        translations[1].put(USE_MAG_STRIPE, "USE MAG STRIPE");
        translations[2].put(USE_MAG_STRIPE, "MAGNETSTREIFE BENUTZEN");
        translations[3].put(USE_MAG_STRIPE, "LECTURA BANDA MAGNETICA");
        translations[4].put(USE_MAG_STRIPE, "LETTURA BANDA MAGNETICA");
        translations[5].put(USE_MAG_STRIPE, "GEBRUIK MAG STRIPE");
        translations[6].put(USE_MAG_STRIPE, "UZYWAJ CZYTNIKA MAGNETYCZNEJ");

        translations[0].put(PROCESSING_ERROR, "INCIDENT TECHNIQUE");
        translations[1].put(PROCESSING_ERROR, "PROCESSING ERROR");
        translations[2].put(PROCESSING_ERROR, "TECHNISCHER FEHLER");
        translations[3].put(PROCESSING_ERROR, "PROBLEMA TECNICO");
        translations[4].put(PROCESSING_ERROR, "INCIDENTE TECNICO");
        translations[5].put(PROCESSING_ERROR, "TECHNISCH INCIDENT");
        translations[6].put(PROCESSING_ERROR, "INCYDENT TECHNICZNY");

        translations[0].put(CARD_CAPTURED, "CARTE CAPTUREE");
        translations[1].put(CARD_CAPTURED, "CARD CAPTURED");
        translations[2].put(CARD_CAPTURED, "KARTE EINBEHALTEN");
        translations[3].put(CARD_CAPTURED, "TARJETA NO DEVUELTA");
        translations[4].put(CARD_CAPTURED, "CARTA RITIRATA");
        translations[5].put(CARD_CAPTURED, "CVASTLEGGEN KAART");
        translations[6].put(CARD_CAPTURED, "KARTA PRZECHWYTYWANIA");

        translations[0].put(CARD_FORBIDDEN, "CARTE INTERDITE");
        translations[1].put(CARD_FORBIDDEN, "CARD FORBIDDEN");
        translations[2].put(CARD_FORBIDDEN, "KARTE VERBOTENE");
        translations[3].put(CARD_FORBIDDEN, "TARJETA PROHIBIDA");
        translations[4].put(CARD_FORBIDDEN, "CARTA VIETATA");
        translations[5].put(CARD_FORBIDDEN, "VERBODEN KAART");
        translations[6].put(CARD_FORBIDDEN, "KARTA ZABRONIONA");

        translations[0].put(INSERT_CARD, "INSEREZ CARTE");
        translations[1].put(INSERT_CARD, "INSERT CARD");
        translations[2].put(INSERT_CARD, "KARTE EINLEGEN");
        translations[3].put(INSERT_CARD, "INSERTE LA TARJETA");
        translations[4].put(INSERT_CARD, "INSERIRE LA CARTA");
        translations[5].put(INSERT_CARD, "KAART INVOEREN");
        translations[6].put(INSERT_CARD, "WLOZ KARTE");

        // An embedded \n splits the message across display lines. translate returns the string
        // untouched, so the caller must render the newline itself. The number of lines differs by
        // language: PRESENT_CARD_OR_TRY_ANOTHER_CARD has three lines in German, and the Polish
        // COLLISION text has none.
        translations[0].put(SEE_PHONE, "VOIR LES INSTRUCTIONS\nSUR VOTRE TELEPHONE");
        translations[1].put(SEE_PHONE, "SEE PHONE\nFOR INSTRUCTIONS");
        translations[2].put(SEE_PHONE, "SIEHE ANWEISUNGEN\nAUF DEM TELEFON");
        translations[3].put(SEE_PHONE, "VER INSTRUCCIONES\nDE SU TELEFONO");
        translations[4].put(SEE_PHONE, "VEDERE ISTRUZIONI\nSUL TELEFONO");
        translations[5].put(SEE_PHONE, "ZIE TELEFOON\nVOOR INSTRUCTIES");
        translations[6].put(SEE_PHONE, "ZOBACZ INSTRUKCJE\n NA TELEFONIE");

        translations[0].put(COLLISION, "PRESENTEZ UNE\nSEULE CARTE");
        translations[1].put(COLLISION, "PLEASE PRESENT\nONE CARD ONLY");
        translations[2].put(COLLISION, "EINLEGEN EINE\nKARTE NUR");
        translations[3].put(COLLISION, "INSERTE UNA\nSOLA TARJETA");
        translations[4].put(COLLISION, "INSERIRE SOLO\nUNA CARTA");
        translations[5].put(COLLISION, "PRESENTEER EEN\nKAART ALLEEN");
        translations[6].put(COLLISION, "OBECNA JEDNA KARTA");

        translations[0].put(PRESENT_CARD, "PRESENTEZ CARTE");
        translations[1].put(PRESENT_CARD, "PRESENT CARD");
        translations[2].put(PRESENT_CARD, "KARTE EINLEGEN");
        translations[3].put(PRESENT_CARD, "INSERTE LA TARJETA");
        translations[4].put(PRESENT_CARD, "INSERIRE LA CARTA");
        translations[5].put(PRESENT_CARD, "PRESENTE KAART");
        translations[6].put(PRESENT_CARD, "OBECNA KARTA");

        translations[0].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "PRESENTEZ CARTE OU\nESSAYEZ UNE AUTRE CARTE");
        translations[1].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "INSERT, SWIPE OR\nTRY ANOTHER CARD");
        translations[2].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "KARTE EINLEGEN ODER\nVERSUCHEN EINE\nANDERE KARTE");
        translations[3].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "INSERTE LA TARJETA O\nPRUEBE OTRA TARJETA");
        translations[4].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "INSERIRE LA CARTA O\nPROVARE UN'ALTRA CARTA");
        translations[5].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "PRESENTEER KAART OF\nPROBEER NOG EEN KAART");
        translations[6].put(PRESENT_CARD_OR_TRY_ANOTHER_CARD, "OBECNA KARTA LUB\n WYPROBUJ INNA KARTE");

        // ABORT and CANCEL below both translate to ANULOWAC in Polish, so on Polish screens the
        // two constants cannot be told apart by their returned text.
        translations[0].put(ABORT, "ABANDON");
        translations[1].put(ABORT, "ABORT");
        translations[2].put(ABORT, "AUFGABE");
        translations[3].put(ABORT, "ABANDONO");
        translations[4].put(ABORT, "ABBANDONO");
        translations[5].put(ABORT, "VERLATENHEID");
        translations[6].put(ABORT, "ANULOWAC");

        translations[0].put(NFC_REFUSED, "PAIEMENT SANS\nCONTACT REFUSE");
        translations[1].put(NFC_REFUSED, "NFC REFUSED");
        translations[2].put(NFC_REFUSED, "KONTAKT ZAHLUNG\nABGELEHNT");
        translations[3].put(NFC_REFUSED, "OPERACION SIN\nCONTACTO RECHAZADA");
        translations[4].put(NFC_REFUSED, "PAGAMENTO RIFIUTATO\nSENZA TOCCO");
        translations[5].put(NFC_REFUSED, "BETALING ZONDER\nCONTACT GEWEIGERD");
        translations[6].put(NFC_REFUSED, "ODMOWA PLATNOSCI NFC");
        
        // AUTHORIZED_AMOUNT and PAYMENT_AMOUNT share their French, English, Italian and Dutch
        // texts but not their German ones. AUTHORIZED_AMOUNT has German text here, while
        // PAYMENT_AMOUNT stores null. Traced through translate(3), the first returns BETRAG DER
        // ZAHLUNG and the second falls back to PAYMENT AMOUNT.
        translations[0].put(AUTHORIZED_AMOUNT, "MONTANT DU PAIEMENT");
        translations[1].put(AUTHORIZED_AMOUNT, "PAYMENT AMOUNT");
        translations[2].put(AUTHORIZED_AMOUNT, "BETRAG DER ZAHLUNG");
        translations[3].put(AUTHORIZED_AMOUNT, "IMPORTE DE PAGO");
        translations[4].put(AUTHORIZED_AMOUNT, "IMPORTO DEL PAGAMENTO");
        translations[5].put(AUTHORIZED_AMOUNT, "BEDRAG VAN BETALING");
        translations[6].put(AUTHORIZED_AMOUNT, "WIELKOSC PLATNOSCI");

        translations[0].put(REMAINING_AMOUNT, "MONTANT DU COMPLEMENT");
        translations[1].put(REMAINING_AMOUNT, "COMPLEMENT AMOUNT");
        translations[2].put(REMAINING_AMOUNT, "BETRAG DER ERGANZUNG");
        translations[3].put(REMAINING_AMOUNT, "IMPORTE DEL SUPLEMENTO");
        translations[4].put(REMAINING_AMOUNT, "IMPORTO DI SUPPLEMENTO");
        translations[5].put(REMAINING_AMOUNT, "BEDRAG VAN COMPLEMENT");
        translations[6].put(REMAINING_AMOUNT, "KWOTA UZUPELNIENIA");

        translations[0].put(CONFIRM, "VALIDATION CLIENT ?");
        translations[1].put(CONFIRM, "CARDHOLDER CONFIRM ?");
        translations[2].put(CONFIRM, "KARTENHALTER BESTATIGEN ?");
        translations[3].put(CONFIRM, "CONFIRMAR TITULAR DE TARJETA ?");
        translations[4].put(CONFIRM, "CONFERMA TITOLO DI CARTA ?");
        translations[5].put(CONFIRM, "BEVESTIGEN ?");
        translations[6].put(CONFIRM, "WALIDACJA KLIENTA ?");

        translations[0].put(CANCEL_APPROVED, "ANNULATION ACCEPTEE");
        translations[1].put(CANCEL_APPROVED, "CANCEL APPROVED");
        translations[2].put(CANCEL_APPROVED, "STORNIERUNG ERFOLGT");
        translations[3].put(CANCEL_APPROVED, "CANCELACION ACEPTADA");
        translations[4].put(CANCEL_APPROVED, "CANCELLAZIONE ACCETTATO");
        translations[5].put(CANCEL_APPROVED, "ANNULATIE AANVAARD");
        translations[6].put(CANCEL_APPROVED, "ANULOWANE ZATWIERDZONE");

        translations[0].put(REFUND_APPROVED, "CREDIT ACCEPTE");
        translations[1].put(REFUND_APPROVED, "REFUND APPROVED");
        translations[2].put(REFUND_APPROVED, "GUTSCHRIFT ERFOLGT");
        translations[3].put(REFUND_APPROVED, "CREDITO ACEPTADA");
        translations[4].put(REFUND_APPROVED, "CREDITO ACCETTATO");
        translations[5].put(REFUND_APPROVED, "KREDIET AANVAARD");
        translations[6].put(REFUND_APPROVED, "ZATWIERDZONY ZWROT");
        
        translations[0].put(CASHIER_TRS_TYPE_DENIED, "TYPE TRANS REFUS");
        translations[1].put(CASHIER_TRS_TYPE_DENIED, "TRANSACTION TYPE DENIED");
        // The German column begins storing explicit nulls here. HashMap accepts null values, and
        // get returns null both for those and for missing keys, so translate treats them the same
        // way. Trace for this constant: translate(3) reads translations[2], gets null, then reads
        // translations[1] and returns TRANSACTION TYPE DENIED.
        translations[2].put(CASHIER_TRS_TYPE_DENIED, null);
        translations[3].put(CASHIER_TRS_TYPE_DENIED, "TIPO TRANSACCION RECHAZADA");
        translations[4].put(CASHIER_TRS_TYPE_DENIED, "TYPO DI TRANS RIFIUTATO");
        translations[5].put(CASHIER_TRS_TYPE_DENIED, "TRANSACTIE TYPE GEWEIGERD");
        translations[6].put(CASHIER_TRS_TYPE_DENIED, "ODMOWA TRANSAKCJI TYPU");

        translations[0].put(CASHIER_TEST_CARD, "CARTE DE TEST");
        translations[1].put(CASHIER_TEST_CARD, "TEST CARD");
        translations[2].put(CASHIER_TEST_CARD, null);
        translations[3].put(CASHIER_TEST_CARD, "TARJETA DE PRUEBA");
        translations[4].put(CASHIER_TEST_CARD, "TEST CARD");
        translations[5].put(CASHIER_TEST_CARD, "TESTKAART");
        translations[6].put(CASHIER_TEST_CARD, "KARTA TESTOWA");

        translations[0].put(CASHIER_CAPTURE_CARD, "CAPTURER CARTE");
        translations[1].put(CASHIER_CAPTURE_CARD, "CAPTURE CARD");
        translations[2].put(CASHIER_CAPTURE_CARD, null);
        translations[3].put(CASHIER_CAPTURE_CARD, "CAPTURAR LA TARJETA");
        translations[4].put(CASHIER_CAPTURE_CARD, "PRENDERE LA CARTA");
        translations[5].put(CASHIER_CAPTURE_CARD, "KAART VASTLEGGEN");
        translations[6].put(CASHIER_CAPTURE_CARD, "PRZECHWYTYWANIA KARTA");

        // Apart from the English entry, this constant's texts match CARD_NOT_ACCEPTED's column by
        // column. The English texts differ: CARD INVALID here and NOT ACCEPTED there. Changing one
        // constant's wording does not change the other's.
        translations[0].put(CASHIER_CARD_INVALID, "CARTE INVALIDE");
        translations[1].put(CASHIER_CARD_INVALID, "CARD INVALID");
        translations[2].put(CASHIER_CARD_INVALID, "KARTE UNGULTIG");
        translations[3].put(CASHIER_CARD_INVALID, "TARJETA INVALIDA");
        translations[4].put(CASHIER_CARD_INVALID, "CARTA NON VALIDA");
        translations[5].put(CASHIER_CARD_INVALID, "INVALIDE KAART");
        translations[6].put(CASHIER_CARD_INVALID, "NIEPRAWIDLOWA KARTA");

        translations[0].put(VALIDATE, "VALIDER");
        translations[1].put(VALIDATE, "VALIDATE");
        translations[2].put(VALIDATE, null);
        translations[3].put(VALIDATE, "CONFIRMAR");
        translations[4].put(VALIDATE, "CONFERMARE");
        translations[5].put(VALIDATE, "BEVESTIGEN");
        translations[6].put(VALIDATE, "POTWIERDZENIE");

        translations[0].put(CASHIER_AUTHORIZATION_CALL, "APPEL AUTO ?");
        translations[1].put(CASHIER_AUTHORIZATION_CALL, "AUTHORIZATION_CALL ?");
        translations[2].put(CASHIER_AUTHORIZATION_CALL, null);
        // Literals such as this one contain non-ASCII characters. The strings are correct only if
        // the source is compiled with the same character encoding it was saved in; a mismatched
        // encoding alters these texts at compile time.
        translations[3].put(CASHIER_AUTHORIZATION_CALL, "¿LLAMADA DE AUTORIZACION?");
        translations[4].put(CASHIER_AUTHORIZATION_CALL, "AUTO CHIAMATA ?");
        translations[5].put(CASHIER_AUTHORIZATION_CALL, "SELF OPROEP ?");
        translations[6].put(CASHIER_AUTHORIZATION_CALL, "WEZWANIE NA POZWOLENIE ?");

        translations[0].put(CASHIER_VOICE_AUTHORIZATION, "APPEL PHONIE ?");
        translations[1].put(CASHIER_VOICE_AUTHORIZATION, "VOICE AUTHORIZATION ?");
        translations[2].put(CASHIER_VOICE_AUTHORIZATION, null);
        translations[3].put(CASHIER_VOICE_AUTHORIZATION, "¿LLAMADA TELEFONICA?");
        translations[4].put(CASHIER_VOICE_AUTHORIZATION, "TELEFONATA CHIAMATA ?");
        translations[5].put(CASHIER_VOICE_AUTHORIZATION, "HOST ROEP ?");
        translations[6].put(CASHIER_VOICE_AUTHORIZATION, "VOICE AUTHORIZATION ?");
        
        translations[0].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "NUM AUTO ?");
        translations[1].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "AUTHORIZATION RESPONSE CODE ?");
        translations[2].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, null);
        translations[3].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "NuMERO DE AUTORIZACION");
        translations[4].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "NUMERO DI AUTORIZZAZIONE ?");
        translations[5].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "AUTORISATIENUMMER ?");
        translations[6].put(CASHIER_AUTHORIZATION_RESPONSE_CODE, "NUMER UPOWAZNIENIA ?");

        translations[0].put(CASHIER_FORCING, "FORCAGE ?");
        translations[1].put(CASHIER_FORCING, "FORCING ?");
        translations[2].put(CASHIER_FORCING, null);
        translations[3].put(CASHIER_FORCING, "¿FORZAR?");
        translations[4].put(CASHIER_FORCING, "FORZA ?");
        translations[5].put(CASHIER_FORCING, "TRANSACTIE GEDWONGEN ?");
        translations[6].put(CASHIER_FORCING, "WYMUSZENIE ?");

        translations[0].put(CASHIER_AUTHOR_IN_PROGRESS, "AUTOR EN COURS");
        translations[1].put(CASHIER_AUTHOR_IN_PROGRESS, "AUTHORIZATION IN PROGRESS");
        translations[2].put(CASHIER_AUTHOR_IN_PROGRESS, null);
        translations[3].put(CASHIER_AUTHOR_IN_PROGRESS, "AUTORIZACION EN PROGRESO");
        translations[4].put(CASHIER_AUTHOR_IN_PROGRESS, "CHIAMATA IN CORSO");
        translations[5].put(CASHIER_AUTHOR_IN_PROGRESS, "LOPENDE AUTORISATIE");
        translations[6].put(CASHIER_AUTHOR_IN_PROGRESS, "POZWOLENIE W TRAKCIE");

        translations[0].put(CASHIER_AUTHOR_FAILED, "ECHEC AUTOR");
        // Its English text, AUTHORIZATION FAILED, is identical to that of AUTHORIZATION_FAILED
        // further down, while the French, Spanish and Italian texts differ. Screens in English or
        // in fallback cannot show which of the two constants was used.
        translations[1].put(CASHIER_AUTHOR_FAILED, "AUTHORIZATION FAILED");
        translations[2].put(CASHIER_AUTHOR_FAILED, null);
        translations[3].put(CASHIER_AUTHOR_FAILED, "AUTORIZACION EN FALLO");
        translations[4].put(CASHIER_AUTHOR_FAILED, "ERRORE DI AUTOR");
        translations[5].put(CASHIER_AUTHOR_FAILED, "AUTORISATIE MISLUKT");
        translations[6].put(CASHIER_AUTHOR_FAILED, "POZWOLENIE NIE POWIODLA SIE");

        translations[0].put(PRINTING_ERROR, "INCID IMPRESSION");
        translations[1].put(PRINTING_ERROR, "PRINTING ERROR");
        translations[2].put(PRINTING_ERROR, null);
        translations[3].put(PRINTING_ERROR, "ERROR DE IMPRESION");
        translations[4].put(PRINTING_ERROR, "PROBLEMA DI STAMPA");
        translations[5].put(PRINTING_ERROR, "DRUK PROBLEEM");
        translations[6].put(PRINTING_ERROR, "BLAD DRUKOWANIA");

        translations[0].put(CASHIER_DEFERRED_DEBIT, "DEBIT DIFFERE ?");
        translations[1].put(CASHIER_DEFERRED_DEBIT, "DEFERRED DEBIT ?");
        translations[2].put(CASHIER_DEFERRED_DEBIT, null);
        translations[3].put(CASHIER_DEFERRED_DEBIT, "¿DEBITO DIFERIDO?");
        translations[4].put(CASHIER_DEFERRED_DEBIT, "ADDEBITO DIFFERITO ?");
        translations[5].put(CASHIER_DEFERRED_DEBIT, "UITGESTELDE DEBIT ?");
        translations[6].put(CASHIER_DEFERRED_DEBIT, "DEFERRED DEBIT ?");

        // In this block only the French and English texts contain a line break; the other
        // languages return a single line. Callers that lay out a fixed number of lines must handle
        // both forms.
        translations[0].put(PRINTING_QUESTION, "VALIDER POUR\nDEUXIEME TICKET");
        translations[1].put(PRINTING_QUESTION, "VALID FOR\nSECOND TICKET");
        translations[2].put(PRINTING_QUESTION, null);
        translations[3].put(PRINTING_QUESTION, "VALIDAR PARA SEGUNDO BOLETO");
        translations[4].put(PRINTING_QUESTION, "CONVALIDARE PER SECONDO BIGLIETTO");
        translations[5].put(PRINTING_QUESTION, "VALIDEREN VOOR TWEEDE TICKET");
        translations[6].put(PRINTING_QUESTION, "WAZNE NA DRUGI BILET");

        translations[0].put(AUTHORIZATION_FAILED, "ECHEC AUTORISATION");
        translations[1].put(AUTHORIZATION_FAILED, "AUTHORIZATION FAILED");
        translations[2].put(AUTHORIZATION_FAILED, null);
        translations[3].put(AUTHORIZATION_FAILED, "AUTORIZACION FALLIDA");
        translations[4].put(AUTHORIZATION_FAILED, "ERRORE DI AUTORIZZAZIONE");
        translations[5].put(AUTHORIZATION_FAILED, "AUTORISATIE MISLUKT");
        translations[6].put(AUTHORIZATION_FAILED, "POZWOLENIE NIE POWIODLA SIE");

        translations[0].put(CARD_NOT_READ, "CARTE NON LUE");
        translations[1].put(CARD_NOT_READ, "CARD NOT READ");
        // The German column is mixed: this constant and the few after it have German text again,
        // even though many constants before and after store null. Check each constant individually
        // to know whether translate(3) returns German or falls back to English.
        translations[2].put(CARD_NOT_READ, "KARTE WIRD NICHT GELESEN");
        translations[3].put(CARD_NOT_READ, "TARJETA NO LEIDA");
        translations[4].put(CARD_NOT_READ, "CARTA NON LETTA");
        translations[5].put(CARD_NOT_READ, "KAART NIET GELEZEN");
        translations[6].put(CARD_NOT_READ, "KARTA NIE CZYTA");

        translations[0].put(MERCHANT_CARD, "CARTE COMMERCANT");
        translations[1].put(MERCHANT_CARD, "MERCHANT CARD");
        translations[2].put(MERCHANT_CARD, "EINKAUFSKARTE");
        translations[3].put(MERCHANT_CARD, "TARJETA DE COMPRAS");
        translations[4].put(MERCHANT_CARD, "CARTA COMMERCIALE");
        translations[5].put(MERCHANT_CARD, "KAART HANDELAAR");
        translations[6].put(MERCHANT_CARD, "KARTA SPRZEDAWCY");

        translations[0].put(INVALID_CERTIFICAT, "ERREUR CERTIFICAT");
        translations[1].put(INVALID_CERTIFICAT, "CERTIFICAT ISSUE");
        translations[2].put(INVALID_CERTIFICAT, "UNGULTIGES ZERTIFIKAT");
        translations[3].put(INVALID_CERTIFICAT, "CERTIFICADO INVALIDO");
        translations[4].put(INVALID_CERTIFICAT, "CERTIFICADO NON VALIDO");
        translations[5].put(INVALID_CERTIFICAT, "CERTIFICAAT FOUT");
        translations[6].put(INVALID_CERTIFICAT, "BLAD CERTYFIKATU");

        translations[0].put(WAIT_TIME_EXPIRED, "DELAI ATTENTE ECHU");
        translations[1].put(WAIT_TIME_EXPIRED, "WAIT TIME EXPIRED");
        translations[2].put(WAIT_TIME_EXPIRED, "VERZOGERUNG WARTEN");
        translations[3].put(WAIT_TIME_EXPIRED, "DEMORA DE ESPERA");
        translations[4].put(WAIT_TIME_EXPIRED, "RITARDO IN ATTESA");
        translations[5].put(WAIT_TIME_EXPIRED, "DELAY WAITING");
        translations[6].put(WAIT_TIME_EXPIRED, "PRZEKROCZONY CZAS OCZEKIWANIA");

        // From here, several texts use mixed case and accented letters, unlike the upper-case
        // entries above. translate applies no case conversion, so each string appears exactly as
        // written here.
        translations[0].put(CUSTOMER_CHOICE, "Choix client");
        translations[1].put(CUSTOMER_CHOICE, "Customer choice");
        translations[2].put(CUSTOMER_CHOICE, "Wahl des Kunden");
        translations[3].put(CUSTOMER_CHOICE, "Elección del cliente");
        translations[4].put(CUSTOMER_CHOICE, "Scelta del cliente");
        translations[5].put(CUSTOMER_CHOICE, "Klant keuze");
        translations[6].put(CUSTOMER_CHOICE, "Wybor klienta");

        translations[0].put(CASHIER_CHOICE, "Choix commerçant");
        translations[1].put(CASHIER_CHOICE, "Cashier choice");
        translations[2].put(CASHIER_CHOICE, "Einkaufsmöglichkeit");
        translations[3].put(CASHIER_CHOICE, "Elección de compra");
        translations[4].put(CASHIER_CHOICE, "Scelta di shopping");
        translations[5].put(CASHIER_CHOICE, "Winkel keuze");
        translations[6].put(CASHIER_CHOICE, "Wybor sprzedawcy");

        translations[0].put(CANCEL, "ANNULER");
        translations[1].put(CANCEL, "CANCEL");
        translations[2].put(CANCEL, "STORNIEREN");
        translations[3].put(CANCEL, "ANULAR");
        translations[4].put(CANCEL, "ANNULLARE");
        translations[5].put(CANCEL, "ANNULEREN");
        translations[6].put(CANCEL, "ANULOWAC");

        // The English and Polish texts equal those of CASHIER_VOICE_AUTHORIZATION, while French,
        // Italian and Dutch add a line break and wording in parentheses. German is null, so
        // translate(3) returns the English VOICE AUTHORIZATION ?.
        translations[0].put(VOICE_AUTHORIZATION_MSR, "Phonie\n(autorisation) ?");
        translations[1].put(VOICE_AUTHORIZATION_MSR, "VOICE AUTHORIZATION ?");
        translations[2].put(VOICE_AUTHORIZATION_MSR, null);
        translations[3].put(VOICE_AUTHORIZATION_MSR, "LLAMADA TELEFONICA\n(AUTORIZACION)");
        translations[4].put(VOICE_AUTHORIZATION_MSR, "Chiamata\n(Autorizzazione) ?");
        translations[5].put(VOICE_AUTHORIZATION_MSR, "Roep\n(Autorisatie) ?");
        translations[6].put(VOICE_AUTHORIZATION_MSR, "VOICE AUTHORIZATION ?");

        translations[0].put(PAYMENT_AMOUNT, "MONTANT DU PAIEMENT");
        translations[1].put(PAYMENT_AMOUNT, "PAYMENT AMOUNT");
        translations[2].put(PAYMENT_AMOUNT, null);
        translations[3].put(PAYMENT_AMOUNT, "CANTIDAD DE PAGO");
        translations[4].put(PAYMENT_AMOUNT, "IMPORTO DEL PAGAMENTO");
        translations[5].put(PAYMENT_AMOUNT, "BEDRAG VAN BETALING");
        translations[6].put(PAYMENT_AMOUNT, "KWOTA PLATNOSCI");

        translations[0].put(COMPLEMENT_AMOUNT, "MONTANT DU COMPLEMENT");
        translations[1].put(COMPLEMENT_AMOUNT, "COMPLEMENT AMOUNT");
        translations[2].put(COMPLEMENT_AMOUNT, null);
        translations[3].put(COMPLEMENT_AMOUNT, "CANTIDAD DE COMPLEMENTO");
        translations[4].put(COMPLEMENT_AMOUNT, "IMPORTO DI SUPPLEMENTO");
        translations[5].put(COMPLEMENT_AMOUNT, "BEDRAG VAN COMPLEMENT");
        translations[6].put(COMPLEMENT_AMOUNT, "KWOTA UZUPELNIENIA");

        translations[0].put(DECLINE_ISSUER, "REFUS EMETTEUR");
        translations[1].put(DECLINE_ISSUER, "DECLINE ISSUER");
        translations[2].put(DECLINE_ISSUER, null);
        translations[3].put(DECLINE_ISSUER, "RECHAZO DEL EMISOR");
        translations[4].put(DECLINE_ISSUER, "RIFIUTO EMITTENTE");
        translations[5].put(DECLINE_ISSUER, "EMITTENT WEIGERING");
        translations[6].put(DECLINE_ISSUER, "ODMOWA EMITERA");

        translations[0].put(DECLINE_HOLDER, "REFUS PORTEUR");
        translations[1].put(DECLINE_HOLDER, "DECLINE HOLDER");
        translations[2].put(DECLINE_HOLDER, null);
        translations[3].put(DECLINE_HOLDER, "RECHAZO DEL TITULAR");
        translations[4].put(DECLINE_HOLDER, "RIFIUTO TITOLARE");
        translations[5].put(DECLINE_HOLDER, "DRAGER WEIGERING");
        translations[6].put(DECLINE_HOLDER, "ODMOWA POSIADACZA");

        translations[0].put(ENTER_CARD_NUMBER, "Numero de carte");
        translations[1].put(ENTER_CARD_NUMBER, "Card number");
        translations[2].put(ENTER_CARD_NUMBER, null);
        translations[3].put(ENTER_CARD_NUMBER, "Numero de tarjeta");
        translations[4].put(ENTER_CARD_NUMBER, "Numero di carta");
        translations[5].put(ENTER_CARD_NUMBER, "Kaart nummer");
        translations[6].put(ENTER_CARD_NUMBER, "Numer karty");

        translations[0].put(INVALID_PAN, "PAN INVALIDE");
        translations[1].put(INVALID_PAN, "INVALID PAN");
        translations[2].put(INVALID_PAN, null);
        translations[3].put(INVALID_PAN, "PAN INVALIDO");
        translations[4].put(INVALID_PAN, "PAN INVALIDO");
        translations[5].put(INVALID_PAN, "ONGELDIG PAN");
        translations[6].put(INVALID_PAN, "NIEPRAWIDLOWY PAN");

        translations[0].put(INVALID_CVV, "CVV INVALIDE");
        translations[1].put(INVALID_CVV, "INVALID CVV");
        translations[2].put(INVALID_CVV, null);
        translations[3].put(INVALID_CVV, "CVV INVALIDO");
        translations[4].put(INVALID_CVV, "CVV INVALIDO");
        translations[5].put(INVALID_CVV, "ONGELDIG CVV");
        translations[6].put(INVALID_CVV, "NIEPRAWIDLOWY CVV");

        // The bracketed format hint uses language-specific letters (MMAA, MMYY, MMJJ, MMRR), all
        // meaning month first and then year. The text is only a prompt; nothing here checks or
        // parses what the user types.
        translations[0].put(ENTER_END_OF_VALIDITY, "Date de fin de validite (MMAA)");
        translations[1].put(ENTER_END_OF_VALIDITY, "Enter end of validity (MMYY)");
        translations[2].put(ENTER_END_OF_VALIDITY, null);
        translations[3].put(ENTER_END_OF_VALIDITY, "Ingrese fin de validez (MMAA)");
        translations[4].put(ENTER_END_OF_VALIDITY, "Data di scadenza (MMAA)");
        translations[5].put(ENTER_END_OF_VALIDITY, "Einddatum van geldigheid (MMJJ)");
        translations[6].put(ENTER_END_OF_VALIDITY, "Data zakonczenia waznosci (MMRR)");

        translations[0].put(INVALID_DATE, "DATE INVALIDE");
        translations[1].put(INVALID_DATE, "INVALID DATE");
        translations[2].put(INVALID_DATE, null);
        translations[3].put(INVALID_DATE, "FECHA NO VALIDA");
        translations[4].put(INVALID_DATE, "DATA INVALIDA");
        translations[5].put(INVALID_DATE, "ONGELDIG DATUM");
        translations[6].put(INVALID_DATE, "NIEPRAWIDLOWA DATA");

        translations[0].put(ENTER_CVV, "Code CVV");
        translations[1].put(ENTER_CVV, "Enter CVV");
        translations[2].put(ENTER_CVV, null);
        translations[3].put(ENTER_CVV, "Codigo CVV");
        translations[4].put(ENTER_CVV, "Codice CVV");
        translations[5].put(ENTER_CVV, "CVV Code");
        translations[6].put(ENTER_CVV, "Kod CVV");

        translations[0].put(INVALID_NUMBER, "Numéro invalide");
        translations[1].put(INVALID_NUMBER, "Invalid number");
        translations[2].put(INVALID_NUMBER, null);
        translations[3].put(INVALID_NUMBER, "Numero invalido");
        translations[4].put(INVALID_NUMBER, "NUMERO INVALIDO");
        translations[5].put(INVALID_NUMBER, "ONGELDIG NUMMER");
        translations[6].put(INVALID_NUMBER, "Niepoprawny numer");

        translations[0].put(BACK, "Retour");
        translations[1].put(BACK, "Back");
        translations[2].put(BACK, null);
        translations[3].put(BACK, "Retorno");
        translations[4].put(BACK, "Ritorno");
        translations[5].put(BACK, "Terugkeer");
        translations[6].put(BACK, "Powrót");

        // SALE, REFUND and REVERSAL hold short transaction-type labels. Each has null German text,
        // so translate(3) returns the English word, for example SALE.
        translations[0].put(SALE, "DEBIT");
        translations[1].put(SALE, "SALE");
        translations[2].put(SALE, null);
        translations[3].put(SALE, "DEBITO");
        translations[4].put(SALE, "DEBITO");
        translations[5].put(SALE, "DEBIT");
        translations[6].put(SALE, "DEBETOWEJ");

        translations[0].put(REFUND, "CREDIT");
        translations[1].put(REFUND, "REFUND");
        translations[2].put(REFUND, null);
        translations[3].put(REFUND, "CREDITO");
        translations[4].put(REFUND, "CREDITO");
        translations[5].put(REFUND, "KREDIET");
        translations[6].put(REFUND, "KREDYT");

        translations[0].put(REVERSAL, "ANNULATION");
        translations[1].put(REVERSAL, "REVERSAL");
        translations[2].put(REVERSAL, null);
        translations[3].put(REVERSAL, "CANCELACION");
        translations[4].put(REVERSAL, "CANCELLAZIONE");
        translations[5].put(REVERSAL, "ANNULATIE");
        translations[6].put(REVERSAL, "ODWOLANIE");


        translations[0].put(SYLAVEX_SERVER_AUTHENTICATION, "Authentification serveur Monétique...");
        translations[1].put(SYLAVEX_SERVER_AUTHENTICATION, "Server authentication...");
        translations[2].put(SYLAVEX_SERVER_AUTHENTICATION, null);
        translations[3].put(SYLAVEX_SERVER_AUTHENTICATION, "Autenticacion del servidor monetic ...");
        translations[4].put(SYLAVEX_SERVER_AUTHENTICATION, "Autenticazione server Monetic");
        translations[5].put(SYLAVEX_SERVER_AUTHENTICATION, "Monetic server-authenticatie");
        translations[6].put(SYLAVEX_SERVER_AUTHENTICATION, "Uwierzytelnianie serwera monetycznego ...");

        translations[0].put(REPRINT_IN_PROGRESS, "Demande de duplicata...");
        translations[1].put(REPRINT_IN_PROGRESS, "Reprint in progress...");
        translations[2].put(REPRINT_IN_PROGRESS, null);
        translations[3].put(REPRINT_IN_PROGRESS, "Solicitud de duplicado ...");
        translations[4].put(REPRINT_IN_PROGRESS, "Richiesta di duplicato...");
        translations[5].put(REPRINT_IN_PROGRESS, "Duplicaat verzoek...");
        translations[6].put(REPRINT_IN_PROGRESS, "Przedruk w toku...");

        translations[0].put(ENTER_MERCHANT_IDENTIFIER, "ENTRER IDENTIFIANT COMMERCANT");
        translations[1].put(ENTER_MERCHANT_IDENTIFIER, "ENTER MERCHANT IDENTIFIER");
        translations[2].put(ENTER_MERCHANT_IDENTIFIER, null);
        translations[3].put(ENTER_MERCHANT_IDENTIFIER, "INGRESE AL COMERCIANTE IDENTIFICANTE");
        translations[4].put(ENTER_MERCHANT_IDENTIFIER, "INSERISCI NUMERO MERCANTE");
        translations[5].put(ENTER_MERCHANT_IDENTIFIER, "VOER HANDELAAR NUMMER IN");
        translations[6].put(ENTER_MERCHANT_IDENTIFIER, "WPISZ IDENTYFIKATOR HANDLOWY");

        translations[0].put(INVALID_IDENTIFIER, "Identifiant invalide");
        translations[1].put(INVALID_IDENTIFIER, "Invalid identifier");
        translations[2].put(INVALID_IDENTIFIER, null);
        translations[3].put(INVALID_IDENTIFIER, "Identificador no válido");
        translations[4].put(INVALID_IDENTIFIER, "Numero invalido");
        translations[5].put(INVALID_IDENTIFIER, "Ongeldig nummer");
        translations[6].put(INVALID_IDENTIFIER, "Nieprawidlowy identyfikator");

        translations[0].put(SENDING_NOTIFICATION, "Envoi notification...");
        translations[1].put(SENDING_NOTIFICATION, "Sending notification...");
        translations[2].put(SENDING_NOTIFICATION, null);
        translations[3].put(SENDING_NOTIFICATION, "Enviando notificación ...");
        translations[4].put(SENDING_NOTIFICATION, "Invio della notifica...");
        translations[5].put(SENDING_NOTIFICATION, "Kennisgeving verzenden...");
        translations[6].put(SENDING_NOTIFICATION, "Wysylanie powiadomienia ...");

        translations[0].put(INITIALIZATION, "Initialisation...");
        translations[1].put(INITIALIZATION, "Initialization...");
        translations[2].put(INITIALIZATION, null);
        translations[3].put(INITIALIZATION, "Inicializacion");
        translations[4].put(INITIALIZATION, "Inizializzazione...");
        translations[5].put(INITIALIZATION, "Initialisatie...");
        translations[6].put(INITIALIZATION, "Inicjalizacji...");

        translations[0].put(REPORT_IN_PROGRESS, "Demande de rapport...");
        translations[1].put(REPORT_IN_PROGRESS, "Report in progress...");
        translations[2].put(REPORT_IN_PROGRESS, null);
        translations[3].put(REPORT_IN_PROGRESS, "Solicitud de informe ...");
        translations[4].put(REPORT_IN_PROGRESS, "Richiesta di rapporto...");
        translations[5].put(REPORT_IN_PROGRESS, "Verzoek om rapport...");
        translations[6].put(REPORT_IN_PROGRESS, "Raport w toku...");

        translations[0].put(STORE_CHOICE, "Choix Ilot");
        translations[1].put(STORE_CHOICE, "Store choice");
        translations[2].put(STORE_CHOICE, null);
        translations[3].put(STORE_CHOICE, "Eleccion de la tienda");
        translations[4].put(STORE_CHOICE, "Scelta negozio");
        translations[5].put(STORE_CHOICE, "Winkelkeuze");
        translations[6].put(STORE_CHOICE, "Wybór sklepu");

        // Columns 2 to 5 store the English text Reset Store ? as non-null values. translate
        // therefore returns it directly for German, Spanish, Italian and Dutch, and never reaches
        // the fallback for this constant.
        translations[0].put(RESET_STORE, "Désassigner Ilot ?");
        translations[1].put(RESET_STORE, "Reset Store ?");
        translations[2].put(RESET_STORE, "Reset Store ?");
        translations[3].put(RESET_STORE, "Reset Store ?");
        translations[4].put(RESET_STORE, "Reset Store ?");
        translations[5].put(RESET_STORE, "Reset Store ?");
        translations[6].put(RESET_STORE, "Zresetuj sklep ?");

        translations[0].put(NOT_AVAILABLE, "Non disponible");
        translations[1].put(NOT_AVAILABLE, "Not available");
        translations[2].put(NOT_AVAILABLE, null);
        translations[3].put(NOT_AVAILABLE, "No disponible");
        translations[4].put(NOT_AVAILABLE, "Non disponibile");
        translations[5].put(NOT_AVAILABLE, "Niet beschikbaar");
        translations[6].put(NOT_AVAILABLE, "Niedostepne");

        translations[0].put(LOADING_DATA, "Chargement...");
        translations[1].put(LOADING_DATA, "Loading data...");
        translations[2].put(LOADING_DATA, null);
        translations[3].put(LOADING_DATA, "Cargando");
        translations[4].put(LOADING_DATA, "Caricamento...");
        translations[5].put(LOADING_DATA, "Data laden...");
        translations[6].put(LOADING_DATA, "Ladowanie...");

        translations[0].put(CURRENCIES_LOADING, "Chargement des devises...");
        translations[1].put(CURRENCIES_LOADING, "Currencies loading...");
        translations[2].put(CURRENCIES_LOADING, null);
        translations[3].put(CURRENCIES_LOADING, "Cargando monedas ...");
        translations[4].put(CURRENCIES_LOADING, "Caricamento di valute...");
        translations[5].put(CURRENCIES_LOADING, "Valuta's laden...");
        translations[6].put(CURRENCIES_LOADING, "Ladowanie waluty...");

        translations[0].put(EMV_SETTINGS_PERSISTENCE, "Sauvegarde des paramètres EMV...");
        translations[1].put(EMV_SETTINGS_PERSISTENCE, "Saving EMV settings...");
        translations[2].put(EMV_SETTINGS_PERSISTENCE, null);
        translations[3].put(EMV_SETTINGS_PERSISTENCE, "Guardando la configuracion EMV ...");
        translations[4].put(EMV_SETTINGS_PERSISTENCE, "Salvataggio impostazioni EMV...");
        translations[5].put(EMV_SETTINGS_PERSISTENCE, "EMV-instellingen opslaan...");
        translations[6].put(EMV_SETTINGS_PERSISTENCE, "Zapisywanie ustawien EMV...");

        translations[0].put(CLOSING_REQUEST, "Cloture en cours...");
        translations[1].put(CLOSING_REQUEST, "Closing Request...");
        translations[2].put(CLOSING_REQUEST, null);
        translations[3].put(CLOSING_REQUEST, "Cierre en progreso...");
        translations[4].put(CLOSING_REQUEST, "Chiusura in corso...");
        translations[5].put(CLOSING_REQUEST, "Het sluiten in de loop...");
        translations[6].put(CLOSING_REQUEST, "Zamykanie w toku...");

        // This is the longest entry and contains no \n, so it comes back as a single line whose
        // wrapping is left to the caller. Its German entry is null, so translate(3) returns the
        // English sentence.
        translations[0].put(DUPLICATE_TRS, "Transaction en double, voulez vous continuez ?");
        translations[1].put(DUPLICATE_TRS, "Duplicated transaction, do you want to continue ?");
        translations[2].put(DUPLICATE_TRS, null);
        translations[3].put(DUPLICATE_TRS, "Transaccion duplicada, ¿quiere continuar?");
        translations[4].put(DUPLICATE_TRS, "Transazione duplicata, vuoi continuare ?");
        translations[5].put(DUPLICATE_TRS, "Dubbele transactie, willen je doorgaan ?");
        translations[6].put(DUPLICATE_TRS, "DZduplikowana transakcja, czy chcesz kontynuowac ?");

        translations[0].put(ENTER_SCANCODE_NUMBER, "Identifiant / Code");
        translations[1].put(ENTER_SCANCODE_NUMBER, "Identifier / Code");
        translations[2].put(ENTER_SCANCODE_NUMBER, null);
        translations[3].put(ENTER_SCANCODE_NUMBER, "Identificador / Codigo");
        translations[4].put(ENTER_SCANCODE_NUMBER, "ID / Codice");
        translations[5].put(ENTER_SCANCODE_NUMBER, "Identifier / Code");
        translations[6].put(ENTER_SCANCODE_NUMBER, "Identyfikator / Kod");
  
        // Inside a double-quoted Java literal, \' is simply an apostrophe, so the stored French
        // text contains a plain quote character.
        translations[0].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Entrez le code d\'acces");
        translations[1].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Enter access code");
        translations[2].put(PARAM_ADMIN_ACCESS_CODE_LABEL, null);
        translations[3].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Ingrese el codigo de acceso");
        translations[4].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Inserire il codice de accesso");
        translations[5].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Voer access code in");
        translations[6].put(PARAM_ADMIN_ACCESS_CODE_LABEL, "Wpisz kod dostepu");

        translations[0].put(INVALID_MAC, "Message non authentifié");
        translations[1].put(INVALID_MAC, "Message not authentified");
        translations[2].put(INVALID_MAC, null);
        translations[3].put(INVALID_MAC, "Mensaje no autenticado");
        translations[4].put(INVALID_MAC, "Messaggio non autenticato");
        translations[5].put(INVALID_MAC, "Niet-geauthenticeerd bericht");
        translations[6].put(INVALID_MAC, "Nieuwierzytelniona wiadomosc");
        
        translations[0].put(MANUAL_ENTRY, "Saisie manuelle");
        translations[1].put(MANUAL_ENTRY, "Manual entry");
        translations[2].put(MANUAL_ENTRY, null);
        translations[3].put(MANUAL_ENTRY, "Entrada manual");
        translations[4].put(MANUAL_ENTRY, "Inserimento manuale");
        translations[5].put(MANUAL_ENTRY, "Handmatige invoer");
        translations[6].put(MANUAL_ENTRY, "Reczne wprowadzanie");

        // Every column, including German, has a non-null value here. translate returns the stored
        // text for every language number from 1 to 7, with no fallback step.
        translations[0].put(STAN_ENTRY, "STAN ?");
        translations[1].put(STAN_ENTRY, "STAN ?");
        translations[2].put(STAN_ENTRY, "STAN ?");
        translations[3].put(STAN_ENTRY, "¿STAN ?");
        translations[4].put(STAN_ENTRY, "STAN ?");
        translations[5].put(STAN_ENTRY, "STAN ?");
        translations[6].put(STAN_ENTRY, "STAN ?");
        
        translations[0].put(LAST_4_PAN_DIGITS, "4 derniers chiffres du PAN ?");
        translations[1].put(LAST_4_PAN_DIGITS, "PAN last 4 digits");
        translations[2].put(LAST_4_PAN_DIGITS, null);
        translations[3].put(LAST_4_PAN_DIGITS, "¿Ultimos 4 digitos del PAN?");
        translations[4].put(LAST_4_PAN_DIGITS, "Ultime 4 cifre del PAN ?");
        translations[5].put(LAST_4_PAN_DIGITS, "Laatste 4 cijfers van de PAN ?");
        translations[6].put(LAST_4_PAN_DIGITS, "Ostatnie 4 cyfry PAN ?");

        translations[0].put(WRONG_CREDENTIALS, "IDENTIFIANT / MOT DE PASSE INVALIDE");
        translations[1].put(WRONG_CREDENTIALS, "INVALID PASSWORD / IDENTIFIER");
        translations[2].put(WRONG_CREDENTIALS, null);
        translations[3].put(WRONG_CREDENTIALS, "CONTRASENA / IDENTIFICANTE NO VALIDA");
        translations[4].put(WRONG_CREDENTIALS, "UTENTE / PASSWORD INVALIDA");
        translations[5].put(WRONG_CREDENTIALS, "ID / WACHTWOORD ONGELDIG");
        translations[6].put(WRONG_CREDENTIALS, "IDENTYFIKATOR / NIEPRAWIDLOWE HASLO");

        translations[0].put(BLOCKED_ACCOUNT, "COMPTE BLOQUE");
        translations[1].put(BLOCKED_ACCOUNT, "BLOCKED ACCOUNT");
        translations[2].put(BLOCKED_ACCOUNT, null);
        translations[3].put(BLOCKED_ACCOUNT, "CUENTA BLOQUEADA");
        translations[4].put(BLOCKED_ACCOUNT, "ACCOUNT BLOCCATO");
        translations[5].put(BLOCKED_ACCOUNT, "GEBLOKKEERD GEBRUIKERSACCOUNT");
        translations[6].put(BLOCKED_ACCOUNT, "ZABLOKOWANE KONTO");
        
        translations[0].put(ERROR, "ERREUR");
        translations[1].put(ERROR, "ERROR");
        translations[2].put(ERROR, null);
        translations[3].put(ERROR, "ERROR");
        translations[4].put(ERROR, "ERRORE");
        translations[5].put(ERROR, "FOUT");
        translations[6].put(ERROR, "BLAD");

        translations[0].put(UNKNOWN_TERMINAL, "TERMINAL INCONNU");
        translations[1].put(UNKNOWN_TERMINAL, "UNKNOWN TERMINAL");
        translations[2].put(UNKNOWN_TERMINAL, null);
        translations[3].put(UNKNOWN_TERMINAL, "TERMINAL DESCONOCIDO");
        translations[4].put(UNKNOWN_TERMINAL, "TERMINALE SCONOSCIUTO");
        translations[5].put(UNKNOWN_TERMINAL, "ONBEKENDE TERMINAL");
        translations[6].put(UNKNOWN_TERMINAL, "NIEZNANY TERMINAL");

        translations[0].put(UNKNOWN_MODEL, "MODELE NON REFERENCE");
        translations[1].put(UNKNOWN_MODEL, "UNKNOWN MODEL");
        translations[2].put(UNKNOWN_MODEL, null);
        translations[3].put(UNKNOWN_MODEL, "MODELO DESCONOCIDO");
        translations[4].put(UNKNOWN_MODEL, "MODELLO SCONOSCIUTO");
        translations[5].put(UNKNOWN_MODEL, "ONBEKEND MODEL");
        translations[6].put(UNKNOWN_MODEL, "NIEZNANY MODEL");

        translations[0].put(INACTIVE_TERMINAL, "TERMINAL INACTIF");
        translations[1].put(INACTIVE_TERMINAL, "INACTIVE TERMINAL");
        translations[2].put(INACTIVE_TERMINAL, null);
        translations[3].put(INACTIVE_TERMINAL, "TERMINAL INACTIVO");
        translations[4].put(INACTIVE_TERMINAL, "TERMINALE INATTIVO");
        translations[5].put(INACTIVE_TERMINAL, "INACTIEVE TERMINAL");
        translations[6].put(INACTIVE_TERMINAL, "NIEAKTYWNY TERMINAL");

        translations[0].put(UNKNOWN_STORE, "ILOT INCONNU");
        translations[1].put(UNKNOWN_STORE, "UNKNOWN STORE");
        translations[2].put(UNKNOWN_STORE, null);
        translations[3].put(UNKNOWN_STORE, "TIENDA DESCONOCIDA");
        translations[4].put(UNKNOWN_STORE, "NEGOZIO SCONOSCIUTO");
        translations[5].put(UNKNOWN_STORE, "ONBEKEND STORE");
        translations[6].put(UNKNOWN_STORE, "NIEZNANY SKLEP");

        // The constant name and its English text keep the spelling EMTPY as written. Renaming the
        // constant would also change what translate returns through its name() fallback, and
        // callers that refer to the constant by name would have to change too.
        translations[0].put(EMTPY_STORE, "ILOT VIDE");
        translations[1].put(EMTPY_STORE, "EMTPY STORE");
        translations[2].put(EMTPY_STORE, null);
        translations[3].put(EMTPY_STORE, "TIENDA VACIA");
        translations[4].put(EMTPY_STORE, "NEGOZIO VUOTO");
        translations[5].put(EMTPY_STORE, "LEGE STORE");
        translations[6].put(EMTPY_STORE, "PUSTY SKLEP");

        translations[0].put(INVALID_RRN, "RRN Invalide");
        translations[1].put(INVALID_RRN, "Invalid RRN");
        translations[2].put(INVALID_RRN, null);
        translations[3].put(INVALID_RRN, "RRN Invalido");
        translations[4].put(INVALID_RRN, "RRN invalida");
        translations[5].put(INVALID_RRN, "Ongeldig RRN");
        translations[6].put(INVALID_RRN, "Nieprawidlowy RRN");

        translations[0].put(VALIDATE_NO_SHOW, "VALIDER (NO SHOW)");
        translations[1].put(VALIDATE_NO_SHOW, "VALIDATE (NO SHOW)");
        translations[2].put(VALIDATE_NO_SHOW, null);
        translations[3].put(VALIDATE_NO_SHOW, "VALIDAR (NO SHOW)");
        translations[4].put(VALIDATE_NO_SHOW, "CONFERMARE (NO SHOW)");
        translations[5].put(VALIDATE_NO_SHOW, "BEVESTIGEN (NO SHOW)");
        translations[6].put(VALIDATE_NO_SHOW, "POTWIERDZENIE (NO SHOW)");

        translations[0].put(ENTER_RESERVATION_REFERENCE, "ENTRER NUMERO DE DOSSIER / RRN");
        translations[1].put(ENTER_RESERVATION_REFERENCE, "ENTER RESERVATION REFERENCE / RRN");
        translations[2].put(ENTER_RESERVATION_REFERENCE, null);
        translations[3].put(ENTER_RESERVATION_REFERENCE, "INGRESAR NÚMERO DE ARCHIVO / RRN");
        translations[4].put(ENTER_RESERVATION_REFERENCE, "INSERISCI NUMERO DOSSIER / RRN");
        translations[5].put(ENTER_RESERVATION_REFERENCE, "VOER HET RAPPORTNUMMER / RRN");
        translations[6].put(ENTER_RESERVATION_REFERENCE, "WPROWADZ NUMER PLIKU / RRN");
        
        // The three printer-status constants here have null German entries, so translate(3) shows
        // the English texts, for example Printer cover Open.
        translations[0].put(PRINTER_COVER_OPEN, "Capot ouvert");
        translations[1].put(PRINTER_COVER_OPEN, "Printer cover Open");
        translations[2].put(PRINTER_COVER_OPEN, null);
        translations[3].put(PRINTER_COVER_OPEN, "Cubierta de impresora abierta");
        translations[4].put(PRINTER_COVER_OPEN, "Coperchio stampante aperto");
        translations[5].put(PRINTER_COVER_OPEN, "Open papierlade");
        translations[6].put(PRINTER_COVER_OPEN, "Pokrywa drukarki otwarta");
  
        translations[0].put(PAPER_NOT_PRESENT, "Plus de papier");
        translations[1].put(PAPER_NOT_PRESENT, "Paper not present");
        translations[2].put(PAPER_NOT_PRESENT, null);
        translations[3].put(PAPER_NOT_PRESENT, "Falta de papel");
        translations[4].put(PAPER_NOT_PRESENT, "Niente piu carta");
        translations[5].put(PAPER_NOT_PRESENT, "Geen papier");
        translations[6].put(PAPER_NOT_PRESENT, "Wiecej papieru");
  
        translations[0].put(PRINTER_NOT_READY, "Imprimante indisponible");
        translations[1].put(PRINTER_NOT_READY, "Printer not ready");
        translations[2].put(PRINTER_NOT_READY, null);
        translations[3].put(PRINTER_NOT_READY, "Impresora no disponible");
        translations[4].put(PRINTER_NOT_READY, "Stampante non disponibile");
        translations[5].put(PRINTER_NOT_READY, "Printer niet beschikbaar");
        translations[6].put(PRINTER_NOT_READY, "Drukarka niedostepna"); 
        
        // This is the last block of the initializer. Any constant added to the enum after
        // CUSTOM_DUKPT_ERROR needs a matching seven-put block at this point.
        translations[0].put(CUSTOM_DUKPT_ERROR, "PROBLEME DE RECUPERATION DE CLE");
        translations[1].put(CUSTOM_DUKPT_ERROR, "ISSUE RETRIEVING KEY");
        translations[2].put(CUSTOM_DUKPT_ERROR, null);
        translations[3].put(CUSTOM_DUKPT_ERROR, "PROBLEMA RECUPERAR CLAVE");
        translations[4].put(CUSTOM_DUKPT_ERROR, "PROBLEMA RECUPERO CHIAVE");
        translations[5].put(CUSTOM_DUKPT_ERROR, "KWESTIE OPHALEN SLEUTEL");
        translations[6].put(CUSTOM_DUKPT_ERROR, "PROBLEM Z KLUCZOWYM ODZYSKIEM");
    }
    
    /**
     * lang is 1-based: 1 French, 2 English, 3 German, 4 Spanish, 5 Italian, 6 Dutch, 7 Polish. The
     * result is never null. final stops constant-specific class bodies from overriding this
     * method, so every constant resolves its text in the same way.
     */
    public final String translate(int lang) {
    	// The try covers the array access, so a bad language number never propagates out of this
    	// method as an exception.
    	try {
			// lang - 1 turns the caller's 1-based number into an array index; lang 5 reads
			// translations[4], the Italian map. A lang of 0, a negative value or anything above 7
			// gives an index outside 0 to 6 and throws ArrayIndexOutOfBoundsException. The same
			// happens for Integer.MIN_VALUE, where lang - 1 overflows to Integer.MAX_VALUE.
			String ret = translations[lang - 1].get(this);
			// The null check covers both an explicit null value, like most of the German column,
			// and a key with no entry, because HashMap.get returns null in both cases.
			if(ret == null){
				// The fixed index 1 is the English map. When lang is 2, this repeats the same
				// lookup and changes nothing. Trace for BACK with lang 3: translations[2] gives
				// null, this line gives Back, and Back is returned.
				ret  = translations[1].get(this);
			}
			if(ret == null){
				// name() returns the constant's identifier, for example CUSTOM_DUKPT_ERROR. This
				// branch runs only when the English entry is also null or absent, as it would be
				// for a constant added without puts.
				ret = this.name();
			}
			return ret;
		} catch (Exception e) {
			// Any Exception thrown in the try block lands here, not only index errors. The stack
			// trace goes to standard error, and execution then continues to the return below
			// instead of rethrowing.
			e.printStackTrace();
		}
		// Reached only after a caught exception, because every path through the try block returns
		// earlier. An out-of-range lang therefore gets the raw name, not English. For example,
		// PIN_OK.translate(0) returns PIN_OK, while PIN_OK.translate(2) returns PIN OK and
		// PIN_OK.translate(3) returns GEHEIMZAHL KORREKT.
		return this.name();
    }
    
}
