package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageTypeEnumeration;

/**
 * Holds protocol keywords, XML names, operation codes, screen texts and report field names as
 * static members only. Most fields are private and not final, so only this class can read or
 * reassign them. ProtocolVersion and DefaultTimeoutInMS are public and not final, so a change made
 * anywhere is seen by every reader.
 */
public final class TerminalConstants
{
    /// <summary>
    /// Schema Namespace of the XML Document.
    /// </summary>
    private static String SchemaNamespace = "http://www.sylavex.com/nepweb/schemas";

    /// <summary>
    /// Place-holder keyword for the xmlRequest parameter.
    /// </summary>
    private static String QuotedXmlRequest = "\"xmlRequest\"";


    /**
     * The ZLA form of QuotedXmlRequest: the parameter name with its double quotes as part of the
     * value. The literal spells ZLA in upper case while the field name says Zla. String comparison
     * is case-sensitive, so the literal is what counts.
     */
    private static String QuotedXmlZlaRequest = "\"xmlZLARequest\"";

    /// <summary>
    /// Tag for the xmlRequest parameter.
    /// </summary>
    private static String XmlRequestTag = "XmlRequest";

    /**
     * Starts with an upper-case X, unlike the element names below. "XmlRequest" and "xmlRequest"
     * are different strings, so the tag and element forms cannot stand in for each other.
     */
    private static String XmlZlaRequestTag = "XmlZLARequest";

    /**
     * Same text as QuotedXmlRequest without the quotes. Request and response element names differ
     * only in the last word, as in xmlRequest and xmlResponse.
     */
    private static String XmlRequestElement = "xmlRequest";


    /**
     * Same text as QuotedXmlZlaRequest without the quotes, with the same upper-case ZLA.
     */
    private static String XmlZlaRequestElement = "xmlZLARequest";

    /**
     * Response counterpart of XmlRequestElement.
     */
    private static String XmlResponseElement = "xmlResponse";

    /**
     * Response counterpart of XmlZlaRequestElement. The ZLA spelling matches the request name.
     */
    private static String XmlZlaResponseElement = "xmlZLAResponse";


    /// <summary>
    /// Protocol Version.
    /// </summary>
    public static int ProtocolVersion = 1;

    /// <summary>
    /// Default Timeout (in milliseconds).
    /// </summary>
    public static int DefaultTimeoutInMS = 90000;

    private static String AppName = "PosMate";

    /**
     * SPm2 is a prefix of SPm20, so a startsWith or contains test against SPm2 also accepts SPm20.
     * Test the longer name first or compare whole strings with equals.
     */
    private static String ModelSPm20 = "SPm20";

    private static String ModelSPm2 = "SPm2";

    private static String ModelSPm3 = "SPm3";

    private static String Platform = "Android";

    private static String ModelFX100 = "FX100";

    /**
     * The version is text. If it is compared as a string, ordering goes by character, not by
     * number: "1.9" sorts after "1.10" because '9' comes after '1'.
     */
    private static String AppVersion = "1.1.2";

    /// <summary>
    /// Login operation code.
    /// </summary>
    private static String LOGIN = "Login";

    /// <summary>
    /// Active operation code.
    /// </summary>
    private static String ActiveOperation = null;

    /// <summary>
    /// Active session id.
    /// </summary>
    private static String ActiveSessionId = null;

    // Touches the debit message types while the class is initialised.
    static {
        // Both results are discarded, so these calls only have effect through
        // MessageTypeEnumeration's own initialisation and toString. Static initialisers run in
        // source order, so this block runs before REFUND, REVERSAL and INITIAL_RESERVATION below
        // are assigned. Those three are assigned from toString calls, so they are not compile-time
        // constants. Callers read them at run time, and the text is not copied into their class
        // files.
        MessageTypeEnumeration.DEBIT.toString();
        // The enum class is initialised at most once, on first use, so this line adds only its own
        // toString call.
        MessageTypeEnumeration.DEBIT_DIFFERED.toString();
    }

    /// <summary>
    /// Refund transaction operation code.
    /// </summary>
    public final static String REFUND = MessageTypeEnumeration.REFUND.toString();

    /// <summary>
    /// Reversal transaction operation code.
    /// </summary>
    public final static String REVERSAL = MessageTypeEnumeration.REVERSAL.toString();

    /// <summary>
    /// Reprint last transaction operation code.
    /// </summary>
    private static String REPRINT_LAST_TRANSACTION = "ReprintLastTrs";

    /// <summary>
    /// Report operation code.
    /// </summary>
    private static String REPORT = "Report";

    /// <summary>
    /// GetData operation code.
    /// </summary>
    private static String GetData = "GetData";

    /// <summary>
    /// Reprint operation code.
    /// </summary>
    private static String Reprint = "Reprint";

    /// <summary>
    /// Initial Reservation operation code.
    /// </summary>
    public final static String INITIAL_RESERVATION = MessageTypeEnumeration.INITIAL_RESERVATION.toString();

    /// <summary>
    /// OpenTransaction operation code.
    /// </summary>
    private static String OPEN_TRANSACTION = "OpenTransaction";

    /// <summary>
    /// TerminalRiskManagement operation code.
    /// </summary>
    private static String TERMINAL_RISK_MANAGEMENT = "TerminalRiskManagement";

    /// <summary>
    /// Authorization operation code.
    /// </summary>
    private static String AUTHORIZATION = "Authorization";

    /// <summary>
    /// Completion operation code.
    /// </summary>
    private static String Completion = "Completion";

    /// <summary>
    /// HardwareReport operation code.
    /// </summary>
    private static String HARDWARE_REPORT = "HardwareReport";

    /// <summary>
    /// OpenTransactionAndTRM.
    /// </summary>
    private static String OPEN_TRANSACTION_AND_TRM = "OpenTransactionAndTRM";

    /**
     * Operation codes are plain strings with the case as written. A comparison with equals treats
     * "reconciliationreport" as a different code.
     */
    private static String RECONCILIATION_REPORT = "ReconciliationReport";

    private static String PROCESS_NFC = "ProcessNFC";

    private static String SUMMARY_REPORT = "SummaryReport";

    /**
     * RESET and CHANGE below are single words. Keep them distinct from the other operation codes
     * so that one string never matches two operations.
     */
    private static String RESET = "Reset";

    private static String CHANGE = "Change";

    /**
     * The digit one as a String, not an int. Compare it with equals, because two equal strings
     * need not be the same object and == can then be false.
     */
    private static String VALUE_ONE = "1";

    /// <summary>
    /// Identifier of the production environment.
    /// </summary>
    private static String ProductionEnvironment = "Production";

    /// KERNEL.
    private static String KernelFile = "KERNEL";

    /// EMV_ICC_AID_PosMate.
    private static String EmvIccAidFile = "EMV_ICC_AID_PosMate";

    /// EMV_ICC_Key_PosMate.
    private static String EmvIccKeyFile = "EMV_ICC_Key_PosMate";

    /// CTCL_SPm2x_Parameters.
    private static String CtclParameterFile = "CTCL_SPm2x_Parameters";

    /// Currency.
    private static String CurrencyFile = "Currency";

    /// TerminalConfig.
    private static String ConfigurationFile = "TerminalConfig";

    /// ForbiddenProducts.
    private static String ForbiddenProductsFile = "ForbiddenProducts";

    /// Card display type.
    private static String DisplayTypeCard = "Card";

    /// Display QR Code.
    private static String DisplayQRCode = "QRCode";

    /// Please wait.
    private static String MsgPleaseWait = "PATIENTEZ";

    /// Customer Choice.
    private static String MsgCustomerChoice = "Choix client";

    /// Merchant Choice.
    private static String MsgMerchantChoice = "Choix commerçant";

    /// Payment Amount.
    private static String MsgPaymentAmount = "MONTANT DU PAIEMENT";

    /// Complement Amount.
    private static String MsgComplementAmount = "MONTANT DU COMPLEMENT";

    /// Print failure.
    private static String MsgPrintFailure = "INCID IMPRESSION";

    /// Refused Operation Type.
    private static String MsgRefusedOperation = "TYPE TRANS REFUS";

    /// Currency Refused.
    private static String MsgCurrencyRefused = "MONNAIE REFUSEE";

    /// Torn Card.
    private static String MsgTornCard = "CARTE ARRACHEE";

    /// Test Card.
    private static String MsgTestCard = "CARTE DE TEST";

    /// Forbidden Card.
    private static String MsgForbiddenCard = "CARTE INTERDITE";

    /// Invalid Card.
    private static String MsgInvalidCard = "CARTE INVALIDE";

    /// Validate for second ticket.
    private static String MsgValidateForSecond = "VALIDER POUR\nDEUXIEME TICKET";

    /// ERREUR PENDANT l'IMPRESSION.
    private static String MsgErrorDuringPrint = "ERREUR PENDANT l'IMPRESSION";

    /// Capture Card.
    private static String MsgCaptureCard = "CAPTURER CARTE";

    /// Deferred debit.
    private static String MsgDifferredDebit = "DEBIT DIFFERE ?";

    /// Mute Card.
    private static String MsgMuteCard = "CARTE MUETTE";

    /// Invalid Start Date.
    private static String MsgInvalidStartDate = "DATE DEBUT INVAL";

    /// Card Refused.
    private static String MsgCardRefused = "CARTE REFUSEE";

    /// Card Expired.
    private static String MsgCardExpired = "CARTE PERIMEE";

    /// Microcircuit Card Reading.
    private static String MsgCardReading = "LECTURE PUCE";

    /// Issuer Refusal.
    private static String MsgIssuerRefusal = "REFUS EMETTEUR";

    /// Customer Refusal.
    private static String MsgCustomerRefusal = "REFUS PORTEUR";

    /// Authorization Failure.
    private static String MsgAuthorizationFailure = "ECHEC AUTOR";

    /// Authorization Failure.
    private static String MsgAuthorizationFailure2 = "ECHEC AUTORISATION";

    /// VALIDEZ.
    private static String MsgValiditySignature = "VALIDEZ";

    /// Cancellation Refused.
    private static String MsgCancellationRefused = "ANNUL REFUSEE";

    /// Credit Refused.
    private static String MsgCreditRefused = "CREDIT REFUSE";

    /// Signature.
    private static String MsgSignature = "SIGNATURE";

    /// Card Blocked.
    private static String MsgCardBlocked = "CARTE BLOQUEE";

    /// Card incident.
    private static String MsgCardIncident = "INCIDENT CARTE";

    /// Technical Problem.
    private static String MsgTechnicalProblem = "PROBLEME TECHNIQUE";

    /// Timeout expired.
    private static String MsgTimeoutExpired = "DELAI ATTENTE ECHU";

    /// Automatic call.
    private static String MsgAutomaticCall = "APPEL AUTO ?";

    /// Forcing.
    private static String MsgForcing = "FORCAGE ?";

    /// Phonie call.
    private static String MsgPhonieCall = "APPEL PHONIE ?";

    /// Phonie call.
    private static String MsgPhonieInQuestion = "Phonie\n(autorisation) ?";

    /// Automatic Number.
    private static String MsgAutomaticNumber = "NUM AUTO ?";

    /// Abandon.
    private static String MsgAbandon = "ABANDON";

    /// Authorization under progress.
    private static String MsgAuthorizing = "AUTOR EN COURS";

    /// Technical incident.
    private static String MsgTechnicalIncident = "INCID TECHNIQUE";

    /// Payment accepted.
    private static String MsgPaymentAccepted = "PAIEMENT ACCEPTE";

    /// Cancellation accepted.
    private static String MsgCancellationAccepted = "ANNULATION ACCEPTEE";

    /// Credit Accepted.
    private static String MsgCreditAccepted = "CREDIT ACCEPTE";

    /// Payment refused.
    private static String MsgPaymentRefused = "PAIEMENT REFUSE";

    /// Logging incident.
    private static String MsgLoggingIncident = "ENREGIS INCIDENT";

    /// Printing.
    private static String MsgPrinting = "IMPRESSION";

    /// Disabled Application.
    private static String MsgDisabledApplication = "APPLI DESACTIVE";

    /// Telecollection call.
    private static String MsgTelecollectionCall = "APPEL TELECOL";

    /// Download call.
    private static String MsgDownloadingCall = "APPEL TELECH";

    /// Parameters download call.
    private static String MsgParametersDownloadingCall = "APPEL TELEPAR";

    /// Maintener call.
    private static String MsgMaintenerCall = "APPEL MAINTENEUR";

    /// Telecollection under progress.
    private static String MsgTelecollectionInProgress = "TELECOL EN COURS";

    /// Parameters download under progress.
    private static String MsgParametersDownloadInProgress = "TELEPAR EN COURS";

    /// Download under Progress.
    private static String MsgDownloadInProgress = "TELECHARGEMENT EN COURS";

    /// Telecollection failure.
    private static String MsgTelecollectionFailure = "ECHEC TELECOL";

    /// Download failure.
    private static String MsgDownloadFailure = "ECHEC TELECH";

    /// Parameters Download failure.
    private static String MsgParametersDownloadFailure = "ECHEC TELEPAR";

    /// Full file.
    private static String MsgFileIsFull = "FICHIER PLEIN";

    /// Empty File.
    private static String MsgFileIsEmpty = "FICHIER VIDE";

    /// Used Port.
    private static String MsgUsedPort = "PORT UTILISE";

    /// Activation Impossible.
    private static String MsgImpossibleActivation = "ACTIVATION IMPOSSIBLE";

    /// Card Number.
    private static String MsgCardNumber = "Numero de carte";

    /// Invalid PAN.
    private static String MsgInvalidPAN = "PAN INVALIDE";

    /// Invalid CVV.
    private static String MsgInvalidCVV = "CVV INVALIDE";

    /// Expiry Date.
    private static String MsgExpiryDate = "Date de fin de validite";

    /// Expiry Date format.
    private static String MsgExpiryDateFormat = "(MMAA)";

    /// Invalid Date.
    private static String MsgInvalidDate = "DATE INVALIDE";

    /// CVV Code.
    private static String MsgCVVCode = "Code CVV";

    /// ENTER FILE NUMBER/RRN.
    private static String MsgEnterFileNumberRRN = "ENTRER NUMERO DE DOSSIER / RRN";

    /// Please Enter File Number/RRN.
    private static String MsgEnterFileNumberRRN1 = "ENTRER NUMERO DE DOSSIER / RRN";

    /// CHOIX CLIENT En COURS.
    private static String MsgCustomerChoiceInProgress = "CHOIX CLIENT\nEN COURS";

    /// SAISIE LANGUE En COURS.
    private static String MsgLanguageInputInProgress = "SAISIE LANGUE\nEN COURS";


    ///FRENCH.
    private static String MsgLanguageFrench = "Francais";

    ///ENGLISH.
    private static String MsgLanguageEnglish = "English";

    ///GERMAN.
    private static String MsgLanguageGerman = "Deutsche";

    ///ITALIAN.
    private static String MsgLanguageItalian = "Italiano";

    ///SPANISH.
    private static String MsgLanguageSpanish = "Espanol";


    /// INSEREZ CARTE.
    private static String MsgInsereCard = "INSEREZ CARTE";

    /// PRESENTEZ CARTE.
    private static String MsgPresentCard = "PRESENTEZ CARTE";

    /// CARTE NON LUE.
    private static String MsgCardNotRead = "CARTE NON LUE";
    //saisi de code en cours
    private static String MsgEnterCodeInProcess = "SAISIE CODE\nEN COURS";
    // Retirer la cartte
    private static String MsgRemoveCard = "RETIREZ CARTE";
    // Mise a jour de l'appliaction
    private static String MsgApplicationUpdateInProcess = "MISE A JOUR DE L'APPLICATION\nEN COURS...\n";
    // Message d'erreur en cas d'erreur d'authentification coté lecteur de carte..
    private static String MsgMessageAuthenticationFailed = "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.";
    // Message lors d'une transactions en double
    private static String MsgDupplicateTransaction = "Transaction en double, souhaitez vous poursuivre ?";
    // Message a l'adresse de l'utilisateur lors de la mise à jour de l'application
    private static String MsgTerminalUpdate = "Voulez vous procéder à la mise à jour du terminal ?";
    // Message a l'adresse de l'utilisateur lors de la mise à jour de l'application
    private static String MsgTerminalUpdateAlternative = "Voulez vous procéder à la mise à jour du terminal ?";
    // Message lors du chargement du programme dans le lecteur
    private static String MsgLoadingProgramInProgress = "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...";

    /// <summary>
    /// Transaction view name.
    /// </summary>
    private static String TransactionView = "View_Transaction";

    /// <summary>
    /// Session view name.
    /// </summary>
    private static String SessionView = "View_Session";

    ///System Timing of the Reception of a Transaction Message.
    private static String SystemTimingReceiveTransaction = "transactionSystemGMTTimeMS";

    ///Merchant Transaction Identifier.
    private static String MerchantTransactionIdentifier = "merchantTransactionIdentifier";

    ///Transaction Type.
    private static String TransactionTypeView = "transactionType";

    ///Transaction Amount Formatted.
    private static String UserFriendlyTransactionAmount = "transactionAmountFormated";


    ///Status of the transaction.
    private static String TransactionStatusView = "transactionStatus";

    ///Local Time of the loading of the message Reception of a Transaction.
    private static String LocalTimingReceiveTransaction = "transactionAppliLocalTime";


    ///WebService login.
    private static String WebServiceLogin = "login";

    ///Scheme.
    private static String Scheme = "scheme";

    ///Terminal Serial Number.
    private static String TerminalSerialNumber = "terminal";

    ///Realisation mode of a transaction.
    private static String RealisationMode = "realisationMode";

    ///Upload status of a Transaction.
    private static String TransactionStatus = "transactionUploadStatus";

    ///Transaction Amount.
    private static String TransactionAmount = "transactionAmount";

    ///Transaction Currency.
    private static String TransactionCurrency = "transactionCurrencyAlpha";

    ///System Time (GMT) of the Session.
    private static String SystemTimingLogin = "sessionSystemGMTTimeMS";


    ///The Local Time of the Session Message.
    private static String LocalTimingSession = "sessionAppliLocalTime";


    ///Application Identifier.
    private static String ApplicationIdentifier = "applicationIdentifier";

    ///Session Number.
    private static String SessionNumber = "sessionNumber";

    ///Status of a Session.
    private static String SessionStatus = "status";

    ///Number of Debit Transactions.
    private static String NumberOfDebitTransaction = "nbDebit";

    ///Total Debit Amount.
    private static String TotalDebitAmount = "totalAmountDebit";

    ///Number of Refund Transactions.
    private static String NumberOfRefundTransaction = "nbRefund";

    ///Total Refund Amount.
    private static String TotalRefundAmount = "totalAmountRefund";

    ///Number of Reversal Debit Transactions.
    private static String NumberOfReversalDebitTransaction = "nbReversalDebit";

    ///Total Reversal Debit Amount.
    private static String TotalDebitReversalDebitAmount = "totalAmountReversalDebit";

    ///Number of Closing Payment Transactions.
    private static String NumberOfClosingPaymentTransaction = "nbCLOSING_PAYMENT";

    ///Total Closing Payment Amount.
    private static String TotalClosingPaymentAmount = "totalAmountCLOSING_PAYMENT";

    /**
     * Name and value pairs: each _Value belongs to the _Name on the line above. Values are decimal
     * digit strings, for example Integer.parseInt of CLI_MAT_Value gives 300. Keep the pairs
     * together when adding or removing one.
     */
    private static String CLI_CIT_Name = "CLI_CIT";
    private static String CLI_CIT_Value = "60";
    private static String CLI_PET_Name = "CLI_PET";
    private static String CLI_PET_Value = "60";
    private static String CLI_AVT_Name = "CLI_AVT";
    private static String CLI_AVT_Value = "60";
    private static String CLI_TBT_Name = "CLI_TBT";
    /**
     * 15 here, while the three pairs above all hold 60. The values differ per parameter, so do not
     * copy one into another when adding a pair.
     */
    private static String CLI_TBT_Value = "15";
    private static String CLI_MAT_Name = "CLI_MAT";
    private static String CLI_MAT_Value = "300";
    /**
     * A parse with Integer.parseInt accepts "2" but throws NumberFormatException on a space, a
     * decimal point or a unit suffix, so values must stay bare digits.
     */
    private static String CLI_IMT_Name = "CLI_IMT";
    private static String CLI_IMT_Value = "2";

    ///Login response root element.
    private static String LoginResponseSchemeAttribute = "loginResponse";

    ///Last URL attribute.
    private static String LastUrl = "lastURL";

    ///Time gap attribute.
    private static String LoginResponseTimeGap = "timeGAP";

    ///Terminal CLI_DukptActivation attribute.
    private static String LoginResponseCLIDukptActivation = "CLI_DukptActivation";

    ///Terminal CLI_NoMerchantCard attribute.
    private static String LoginResponseCLINoMerchantCard = "CLI_NoMerchantCard";

    ///Terminal CLI_MenuAccessCode attribute.
    private static String LoginResponseCLIMenuAccessCode = "CLI_MenuAccessCode";

    ///Terminal CLI_MenuAccessCodeAlgo1 attribute.
    private static String LoginResponseCLIMenuAccessCodeAlgo1 = "CLI_MenuAccessCodeAlgo1";

    ///Terminal CLI_AuthenticationOnTerminal attribute.
    private static String LoginResponseCLIAuthenticationOnTerminal = "CLI_AuthenticationOnTerminal";

    ///Terminal CLI_POSTrsIdMode attribute.
    private static String LoginResponseCLIPOSTrsIdMode = "CLI_POSTrsIdMode";

    ///Terminal CLI_POSTrsIdMinSize attribute.
    private static String LoginResponseCLIPOSTrsIdMinSize = "CLI_POSTrsIdMinSize";

    ///Terminal CLI_POSTrsIdMaxSize attribute.
    private static String LoginResponseCLIPOSTrsIdMaxSize = "CLI_POSTrsIdMaxSize";

    ///Terminal MENU attribute.
    private static String LoginResponseMENU = "MENU";

    ///Terminal KEY_ENTRY attribute.
    private static String LoginResponseKeyEntry = "KEY_ENTRY";

    ///Terminal DISPLAY_TEXT attribute.
    private static String LoginResponseDisplayText = "DISPLAY_TEXT";

    /// <summary>
    /// Label of Id/Code fields.
    /// </summary>
    private static String IdOrCode = "Identifiant / Code";

}
