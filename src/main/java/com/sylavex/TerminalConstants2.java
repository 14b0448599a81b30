/*
 * Holds fixed values for talking to a payment terminal: protocol control bytes, ASCII digit codes,
 * device name prefixes, field positions and sizes in status and command replies, level 2 command
 * strings, EMV status event codes with their labels and screen texts, index values and
 * configuration file paths. Each field is a private static initialised where it is declared, and
 * the class declares no methods, so it holds values only and has no behaviour or call order of its
 * own.
 */
package com.sylavex;

public final class TerminalConstants2 {

    /**
     * Standard ASCII framing characters held as bytes: STX 0x02 and ETX 0x03 mark the start and
     * end of a frame, EOT, ENQ, ACK and NAK drive the exchange, and FS 0x1C and US 0x1F separate
     * fields and subfields. All are below 0x80, so the byte cast keeps them positive.
     */
    private static byte stxCode = (byte) 0x02;
    private static byte etxCode = (byte) 0x03;
    private static byte eotCode = (byte) 0x04;
    private static byte enqCode = (byte) 0x05;
    private static byte ackCode = (byte) 0x06;
    private static byte nakCode = (byte) 0x15;
    private static byte fsCode = (byte) 0x1C;
    private static byte usCode = (byte) 0x1F;
    /**
     * ASCII codes of the digits '0' to '9', so a digit n is 0x30 plus n; for example, 7 gives 0x37
     * and 0x37 minus 0x30 gives 7 back.
     */
    private static byte digit0Code = (byte) 0x30;
    private static byte digit1Code = (byte) 0x31;
    private static byte digit2Code = (byte) 0x32;
    private static byte digit3Code = (byte) 0x33;
    private static byte digit4Code = (byte) 0x34;
    private static byte digit5Code = (byte) 0x35;
    private static byte digit6Code = (byte) 0x36;
    private static byte digit7Code = (byte) 0x37;
    private static byte digit8Code = (byte) 0x38;
    private static byte digit9Code = (byte) 0x39;

    // Identification
    private static String posMatePrefix = "PosMate-";
    /**
     * Text that starts device names, used to tell terminal families apart in identification;
     * spm3Name and diliziName hold whole names rather than prefixes.
     */
    private static String spm20Prefix = "SPm20-";
    private static String spm2Prefix = "SPm2-";
    private static String spm3Name = "SPm3";
    private static String diliziName = "dilizi";
    private static String lecteurPrefix = "Lecteur-";
    private static String nepPrefix = "NEP-";

    // Position du champ de statut d'un message de statut
    private static int codeTwelve = 12;//12
    //Taille d'un message de statut
    private static int codeFifteen = 15;//15
    /**
     * Each int in this block is a plain decimal number whose trailing comment repeats its value.
     * The comments above some fields say what each one marks in a reply.
     */
    private static int codeSixteen = 16;//16
    // Position du caractère identifiant le début du nom dans une réponse à une commande read termines
    private static int codeThirteen = 13;//13
    private static int codeFortyNine = 49;//49
    //position du champ statut d'une réponse à un réveil de carte sans contact
    private static int codeFortyOne = 41;//41
    /**
     * Further positions in the same numeric series, from 41 to 54, all held as decimal ints.
     */
    private static int codeFortyTwo = 42;//42
    private static int codeFortyThree = 43;//43
    private static int codeFortyFive = 45;//45
    private static int codeFortySix = 46;//46
    private static int codeFortySeven = 47;//47
    private static int codeFiftyFour = 54;//54
    //Position du champ statut d'une réponse open termines
    private static int codeFortyEight = 48;//48
    //Position du champ statut d'une réponse close termines
    private static int codeFiftyTwo = 52;//52
    //Position des champs code réponse et statut d'une réponse d'une commande wake-up
    private static int codeFiftyThree = 53;//53
    //Position du caractère identifiant le début du nom dans une réponse à une commande read termines
    private static int codeSixtyTwo = 62;//62

    // Autres
    private static char charFs = 0x1C;
    /**
     * The same FS, US, STX and ETX values held as char, plus form feed 0x0C. Each is below 0x80,
     * so a char here equals the matching byte field after both widen to int.
     */
    private static char charUs = 0x1F;
    private static char charStx = 0x02;
    private static char charEtx = 0x03;
    private static char charFormFeed = 0x0C;

    //  ---------------------------------------------------
    //  Commandes niveau 2
    //  ---------------------------------------------------

    private static String code22 = "22";
    /**
     * Fixed strings for level 2 commands. Some share the same text: code2, code2Alt and code2Bis
     * all hold "2", and code60 and code60Alt both hold "60".
     */
    private static String code250 = "250";
    private static String code504 = "504";
    /**
     * Uppercase hexadecimal tag text: the two config tags are 6 characters, which is 3 bytes each,
     * and the TLV sequence is 10 characters, which is 5 bytes.
     */
    private static String tagConfigB8 = "E0B8C8";
    private static String tagConfigF8 = "E0F8C8";
    private static String tagTlvSequence = "E000F0A001";
    private static String code978 = "978";
    private static String code2 = "2";
    private static String code1993 = "1993";
    private static String diliziCode = "dilizi";
    private static String codeR = "R";
    private static String code60 = "60";
    private static String code2Alt = "2";
    private static String code60Alt = "60";
    private static String code1515 = "1515";
    private static String localeFr = "fr";
    private static String code2Bis = "2"; //non bancaire
    private static String code3 = "3";
    private static String code9 = "9";
    private static String code09 = "09";

    // ---------------------------------------------------------------------------------------------
    // Status EMV
    // ---------------------------------------------------------------------------------------------
    //evenement
    private static int cardEntryPromptedCode = 0xA0;
    /**
     * Each EMV event below has an int code and an English label, and some also have an uppercase
     * French text for the screen. Codes are grouped by their high hex digit: 0xA0 to 0xAC for card
     * entry, 0xB0 to 0xB2 for application selection, 0xC0 to 0xC5 for PIN entry and 0xD0 to 0xD4
     * for amount confirmation.
     */
    private static String cardEntryPromptedText = "Card Entry Prompted";
    private static String insertCardText = "INSEREZ CARTE";

    /**
     * The codes are ints from 0xA0 up, not bytes. A status byte read from a frame such as (byte)
     * 0xA1 has the value -95 in Java, so it must be masked with 0xFF to get 161 before it can
     * equal this field.
     */
    private static int smartcardInsertedCode = 0xA1;
    private static String smartcardInsertedText = "Smartcard Inserted";
    private static String waitPatientText = "PATIENTEZ";

    private static int smartcardRemovePromptedCode = 0xA2;
    private static String smartcardRemovePromptedText = "Smartcard Remove Prompted";
    private static String removeCardText = "RETIREZ CARTE";

    private static int smartcardRemovedCode = 0xA3;
    private static String smartcardRemovedText = "Smartcard Removed";
    private static String cardPulledText = "CARTE ARRACHEE";

    private static int cardEntryBypassedCode = 0xA4;
    private static String cardEntryBypassedText = "Card Entry Bypassed";

    private static int cardEntryTimedOutCode = 0xA5;
    private static String cardEntryTimedOutText = "Card Entry Timed Out";

    private static int cardEntryAbortedCode = 0xA6;
    private static String cardEntryAbortedText = "Card Entry Aborted";

    private static int cardSwipedCode = 0xA7;
    private static String cardSwipedText = "Card Swiped";

    private static int cardSwipeErrorCode = 0xA8;
    private static String cardSwipeErrorText = "Card Swipe Error";

    private static int contactlessTippedCode = 0xA9;
    private static String contactlessTippedText = "Contactless Card Tipped";
    /**
     * The same "PATIENTEZ" text as waitPatientText; waitPatientText3 and waitPatientText4 repeat
     * it again for other events.
     */
    private static String waitPatientText2 = "PATIENTEZ";

    private static int contactlessTippedErrorCode = 0xAA;
    private static String contactlessTippedErrorText = "Contactless Card Tipped Error";

    private static int contactlessCvmCode = 0xAB;
    /**
     * This label starts with a space, unlike the other labels.
     */
    private static String contactlessCvmText = " Contactless onDeviceCVM (Follow mobile Instructions)";

    private static int contactlessDeclineCode = 0xAC;
    private static String contactlessDeclineText = "Contactless Mastercard Declines (auto fallback to ICC)";

    private static int appSelectionStartedCode = 0xB0;
    private static String appSelectionStartedText = "Application Selection Started";

    private static int appSelectionCompletedCode = 0xB1;
    private static String appSelectionCompletedText = "Application Selection Completed";

    private static int appSelectionModifiedCode = 0xB2;
    private static String appSelectionModifiedText = "Application Selection Modified";

    private static int pinEntryStartedCode = 0xC0;
    private static String pinEntryStartedText = "Pin Entry Started";
    /**
     * The embedded \n splits the screen text over two lines; the amount confirmation text below
     * does the same.
     */
    private static String enterPinInProgressText = "SAISIE CODE\nEN COURS";
    private static String clientValidationText = "VALIDATION CLIENT";

    private static int pinEntryCompletedCode = 0xC1;
    private static String pinEntryCompletedText = "Pin Entry Completed";
    private static String waitPatientText3 = "PATIENTEZ";

    private static int pinEntryAbortedCode = 0xC2;
    private static String pinEntryAbortedText = "Pin Entry Aborted";

    private static int pinEntryBypassedCode = 0xC3;
    private static String pinEntryBypassedText = "Pin Entry Bypassed";

    private static int pinEntryTimedOutCode = 0xC4;
    private static String pinEntryTimedOutText = "Pin Entry Timed Out";

    private static int lastPinEntryCode = 0xC5;
    private static String lastPinEntryText = "Last Pin Entry";

    private static int amountConfirmStartedCode = 0xD0;
    private static String amountConfirmStartedText = "Amount Confirmation Started";
    private static String confirmAmountInProgressText = "SAISIE CONFIRMATION\nEN COURS";
    private static String clientValidationText2 = "VALIDATION CLIENT";

    private static int amountConfirmCompletedCode = 0xD1;
    private static String amountConfirmCompletedText = "Amount Confirmation Completed";
    private static String waitPatientText4 = "PATIENTEZ";

    private static int amountConfirmAbortedCode = 0xD2;
    private static String amountConfirmAbortedText = "Amount Confirmation Aborted";

    private static int amountConfirmBypassedCode = 0xD3;
    private static String amountConfirmBypassedText = "Amount Confirmation Bypassed";

    private static int amountConfirmTimedOutCode = 0xD4;
    private static String amountConfirmTimedOutText = "Amount Confirmation Timed Out";

    //événement spécifique
    private static int statusCode224 = 0xE0;
    /**
     * Each name gives the decimal value of its code: 0xE0 is 224 and so on up to 0xE3, which is
     * 227, and the second group runs from 0xF0, which is 240, to 0xF3, which is 243.
     */
    private static int statusCode225 = 0xE1;
    private static int statusCode226 = 0xE2;
    private static int statusCode227 = 0xE3;

    private static int statusCode240 = 0xF0;
    private static int statusCode241 = 0xF1;
    private static int statusCode242 = 0xF2;
    private static int statusCode243 = 0xF3;

    /**
     * French result and progress texts for the screen. No event code is paired with them in this
     * class.
     */
    private static String authInProgressText = "AUTOR EN COURS";
    private static String paymentAcceptedText = "PAIEMENT ACCEPTE";
    private static String paymentRefusedText = "PAIEMENT REFUSE";
    private static String creditRefusedText = "CREDIT REFUSE";
    private static String cancelRefusedText = "ANNUL REFUSEE";
    private static String abandonText = "ABANDON";

    //transactionMode
    private static int index0 = 0;
    /**
     * Each index field holds the number in its own name. The series runs from 0 to 20, then goes
     * on at 22 and 23.
     */
    private static int index1 = 1;
    private static int index2 = 2;
    private static int index3 = 3;
    private static int index4 = 4;
    private static int index5 = 5;
    private static int index6 = 6;
    private static int index7 = 7;
    private static int index8 = 8;
    private static int index9 = 9;
    private static int index10 = 10;
    private static int index11 = 11;
    private static int index12 = 12;
    private static int index13 = 13;
    private static int index14 = 14;
    private static int index15 = 15;
    private static int index16 = 16;
    private static int index17 = 17;
    private static int index18 = 18;
    private static int index19 = 19;
    private static int index20 = 20;
    private static int index22 = 22;
    private static int index23 = 23;

    /**
     * Windows-style paths on drive f:. The doubled backslash is a Java escape, so the real text is
     * f:\iccapp.cfg. The boot and master paths have no file extension.
     */
    private static String iccAppConfigPath = "f:\\iccapp.cfg";
    private static String caKeysConfigPath = "f:\\cakeys.cfg";
    private static String contactlessConfigPath = "f:\\contactless.cfg";
    private static String terminalConfigPath = "f:\\terminal.cfg";
    private static String bootPath = "f:\\boot";
    private static String masterPath = "f:\\master";

}
