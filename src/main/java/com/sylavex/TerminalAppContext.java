/*
 * Holds a terminal's session state, fills it from server responses and builds the outgoing request
 * messages of a QR-code payment. applyResponse is the entry point for incoming data. It reads an
 * XPDEResponse's global status and the first transaction data item: its context, parameter tables,
 * TLV app tags and EMV tags. It then reads the message header and any data-response rows, writing
 * into the public fields and into flagMap, storeMap and merchantStores. addStore and the flag and
 * version helpers work on that shared state afterwards. The static builders create headers and the
 * open, authorization and completion requests, the last two reusing the transaction data of the
 * latest response held by the PaymentTransaction.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Fields are public and mutable, so callers read them directly or through the getters.
 * applyResponse overwrites only the fields whose data is present in a response, so anything a
 * response omits keeps its previous value.
 */
public class TerminalAppContext {
	/**
	 * Upper bound on merchantStores. Once ten stores exist, addStore rejects every further entry
	 * and returns -1.
	 */
	private static final int MAX_STORES = 10;
	/**
	 * Values written into flagMap: "0" for a cleared transaction-type bit, "1" for a set one.
	 * ZERO_VALUE is also compared with the Currency table checksum to detect an empty table.
	 */
	private static final String ZERO_VALUE = "0";
	private static final String ONE_VALUE = "1";
	private static final String TWO_VALUE = "2";

	/** application context */
	public String userName;
	public String userToken;
	public String terminalSerialNumber;
	public String posIdentifier;
	private String appCode;
	private String appVersion;
	public String merchantIdentifier;
	public String storeIdentifier;
	public String globalStatus;
	/**
	 * Rebuilt as a new list whenever a response carries a global status. Each string is parsed as
	 * a decimal int.
	 */
	public List<Integer> extendedResultList;
	public HeaderParameterFile emvIccAidParameterFile;
	public HeaderParameterFile emvIccKeyParameterFile;
	public HeaderParameterFile emvCtlParameterFile;
	public HeaderParameterFile currencyParameterFile;
	public HeaderParameterFile forbiddenProductsParameterFile;
	/**
	 * The data, label and index fields of the EMV AID, EMV key, contactless and terminal config
	 * tables come from the first app tag string of the matching table. The indexes stay at the
	 * constructor default of -1 until a response provides them.
	 */
	public byte[] emvIccAidData;
	public byte[] emvIccKeyData;
	public byte[] emvCtlData;
	public int emvIccAidTableIndex;
	public int emvIccKeyIndex;
	public int emvCtlIndex;
	public String emvIccAidString;
	public String emvIccKeyString;
	public String emvCtlString;
	/**
	 * Currency entries as "alpha:code:digits" joined by ';'. The constructor sets it to "", and it
	 * becomes a single space when the Currency table is empty and its checksum is "0".
	 */
	public String currencyList;
	/**
	 * Null until a ForbiddenProducts table arrives; then the first app tag string as received, or
	 * "" when the table has no entries.
	 */
	public String forbiddenProducts = null;
	public HeaderParameterFile terminalConfigParameterFile;
	public String terminalConfigString;
	public int terminalConfigIndex;
	public byte[] terminalConfigData;
	public String storeName;
	/**
	 * The section and extra POS values come from the nested container handled in applyResponse.
	 * Each value is set only when its own element is present.
	 */
	public byte[] sectionData;
	public int sectionIndex;
	public String sectionDescription = null;
	public boolean sectionFlag = false;
	public String extraLabel;
	public byte[] extraData;
	public int extraIndex;
	public String extraDescription = null;
	public boolean extraFlag = false;

	// State variables
	private String pendingTag;
	private byte[] pendingData;
	private int pendingIndex;
	/**
	 * Taken from the context of the first transaction data item; null until a response supplies
	 * it.
	 */
	public BigDecimal posNumber = null;

	public String sourceVersion; // terminal version

	public boolean contactlessEnabled = false;
	public boolean chipEnabled = false;
	public String storeLabel;

	public int accessLevel;

	public boolean cb55Flag = false;
	public boolean plbsFlag = false;
	public boolean nxsFlag = false;
	public boolean nxsExtraFlag = false;

	public boolean alipayFlag = false;

	/**
	 * Set from EMV tag 0x9f1a of a response, through TlvData.parseIntText; -1 until then.
	 */
	public int emvTagIndex;
	/**
	 * Hex text of the raw bytes of app tag -2064084.
	 */
	public String transactionTags;
	/** Amount limits of the terminal; null while none is known. */
	public String amountLimits;
	/**
	 * Each limit is replaced only when its app tag is present. The maximum defaults to
	 * 999999999999 in the argument constructor, the minimum to 0.
	 */
	public long minAmountLimit = 0L;
	private long maxAmountLimit;
	private boolean pendingFlag;
	/** Offline approval and STAN key entry enabled for this terminal. */
	public boolean offlineApprovalEnabled = false;
	/** Void reversal allowed for this terminal. */
	public boolean voidReversalAllowed = false;
	public int currencyCode;

	public final int getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * Milliseconds by which the server's transaction local time is ahead of this device's clock;
	 * negative when it is behind. It is 0 when the value was unparsable, and the parse error is
	 * kept in timeGapDebug for describe.
	 */
	public long timeGap = 0L;
	private String timeGapDebug = null;
	/**
	 * Cleared at the start of every applyResponse and refilled from the transaction-type bit set,
	 * the label/value container and the card scheme types.
	 */
	public Map<String, String> flagMap;

	public final String getMerchantName() {
		return merchantName;
	}

	public String merchantName;
	/**
	 * Stores added by addStore, unique by label and capped at MAX_STORES. applyResponse never
	 * clears it, so it accumulates across responses.
	 */
	public List<CodeTable> merchantStores;
	/**
	 * For data-response rows of kind "S", maps the row's value field (id "3") to its key field (id
	 * "2").
	 */
	public Map<String, String> storeMap;
	// some refs
	private XPDEResponse xpdeResponse;
	public String applicationLabel = null;

	/**
	 * Sets the sentinel defaults and creates the three collections that applyResponse writes into.
	 * The defaults are -1 for every index and the access level, an empty currency list, the
	 * maximum amount limit and currency code 978.
	 */
	public TerminalAppContext(String userName, String terminalSerialNumber,
			String posIdentifier, String appCode, String appVersion,
			String sourceVersion) {
		super();
		// defaults are only set here; the no-argument constructor leaves the Java defaults
		emvIccAidTableIndex = -1;
		emvIccKeyIndex = -1;
		emvCtlIndex = -1;
		currencyList = "";
		terminalConfigIndex = -1;
		sectionIndex = -1;
		extraIndex = -1;
		accessLevel = -1;
		emvTagIndex = -1;
		maxAmountLimit = 999999999999L;
		currencyCode = 978;
		flagMap = new HashMap<String, String>();
		merchantStores = new ArrayList<CodeTable>();
		storeMap = new HashMap<String, String>();
		this.userName = userName;
		this.terminalSerialNumber = terminalSerialNumber;
		this.posIdentifier = posIdentifier;
		this.sourceVersion = sourceVersion;
		this.appCode = appCode;
		this.appVersion = appVersion;
	}

	/**
	 * Copies each part of the response it finds into this context. flagMap is cleared first, so
	 * flags never survive from an earlier response, while most other fields keep stale values when
	 * a part is absent. The parameter tables, app tags and EMV tags each sit in their own try
	 * block, so a failure ends only that loop and is logged. A non-numeric extended result or
	 * access level throws out of the method and skips everything after it.
	 */
	public final void applyResponse(XPDEResponse response) {
		flagMap.clear();

		// Assigned before the null check, so passing null also replaces the kept reference.
		this.xpdeResponse = response;
		if (xpdeResponse != null) {
			if (xpdeResponse.responseBody != null) {
				if (xpdeResponse.responseBody.globalStatus != null) {
					this.globalStatus = xpdeResponse.responseBody.globalStatus.result;
					List<String> stringList;
					stringList = xpdeResponse.responseBody.globalStatus.extendedResultList;
					// A null string list in the status yields an empty result list, not null.
					this.extendedResultList = new ArrayList<Integer>();
					for (String s : (stringList != null ? stringList : new ArrayList<String>())) {
						int resultCode = Integer.parseInt(s);
						extendedResultList.add(resultCode);
					}
				}

				// Optional for OpenTransactionAndTRM responses
				if (xpdeResponse.responseBody.transactionDataList != null
						&& !xpdeResponse.responseBody.transactionDataList
								.isEmpty()) {
					// Only the first transaction data item is read; any further items are ignored.
					TransactionData transactionData = xpdeResponse.responseBody.transactionDataList
							.get(0);
					if (transactionData != null) {
						if (transactionData.context != null) {
							posNumber = transactionData.context.posNumber;

							storeIdentifier = transactionData.context.storeIdentifier;
							merchantIdentifier = transactionData.context.merchantIdentifier;
						}

						if (transactionData.parameterFileList != null
								&& !transactionData.parameterFileList.isEmpty()) {
							// One try spans the whole table loop. An exception in any table stops
							// the tables after it, while tables already read keep their values.
							try {
								for (ParameterFile entry : transactionData.parameterFileList) {
									if (entry.headerParameterFile != null) {
										HeaderParameterFile headerParameterFile = entry.headerParameterFile;
										String tableName;
										tableName = headerParameterFile.tableName;
										// Table names are matched exactly and case-sensitively;
										// entries with any other name are skipped, and so are
										// entries without a header.
										if(tableName != null){
											if (tableName
													.contentEquals("EMV_ICC_AID_PosMate")) {
												emvIccAidParameterFile = headerParameterFile;
												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													int listSize = appTagsList
															.size();
													if (true) {
														// Only the first app tag string is decoded. Each of
														// the three elements is applied only when present,
														// so a missing one keeps its earlier value.
														TlvData tlvData = new TlvData(
																appTagsList
																		.get(0));
														TlvElement tlvElement = tlvData
																.findElement(14672757);
														if (tlvElement != null) {
															emvIccAidData = tlvElement.value;
														}
														tlvElement = tlvData
																.findElement(14672758);
														if (tlvElement != null) {
															// new String uses the platform default charset.
															emvIccAidString = new String(
																	tlvElement.value);
														}
														tlvElement = tlvData
																.findElement(14672506);
														if (tlvElement != null) {
															emvIccAidTableIndex = TlvData
																	.parseIntText(tlvElement.value);
														}
													}
												}
											} else if (tableName
													.contentEquals("EMV_ICC_Key_PosMate")) {
												emvIccKeyParameterFile = headerParameterFile;

												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													int listSize = appTagsList
															.size();
													if (true) {
														// Same three-element decoding as the AID table,
														// written into the key fields.
														TlvData tlvData = new TlvData(
																appTagsList
																		.get(0));
														TlvElement tlvElement = tlvData
																.findElement(14672757);
														if (tlvElement != null) {
															emvIccKeyData = tlvElement.value;
														}
														tlvElement = tlvData
																.findElement(14672758);
														if (tlvElement != null) {
															emvIccKeyString = new String(
																	tlvElement.value);
														}
														tlvElement = tlvData
																.findElement(14672506);
														if (tlvElement != null) {
															emvIccKeyIndex = TlvData
																	.parseIntText(tlvElement.value);
														}
													}
												}
											} else if (tableName
													.contentEquals("CTCL_SPm2x_Parameters")) {
												emvCtlParameterFile = headerParameterFile;

												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													int listSize = appTagsList
															.size();
													if (true) {
														// Same three-element decoding as the AID table,
														// written into the contactless fields.
														TlvData tlvData = new TlvData(
																appTagsList
																		.get(0));
														TlvElement tlvElement = tlvData
																.findElement(14672757);
														if (tlvElement != null) {
															emvCtlData = tlvElement.value;
														}
														tlvElement = tlvData
																.findElement(14672758);
														if (tlvElement != null) {
															emvCtlString = new String(
																	tlvElement.value);
														}
														tlvElement = tlvData
																.findElement(14672506);
														if (tlvElement != null) {
															emvCtlIndex = TlvData
																	.parseIntText(tlvElement.value);
														}
													}
												}
											} else if (tableName
													.contentEquals("Currency")) {
												// The header is stored even when the table holds no
												// entries, so its checksum can be tested below.
												currencyParameterFile = headerParameterFile;

												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													// Unlike the other tables, every app tag string is
													// read. An entry is appended only when all three
													// elements (alpha text, numeric code, digit count)
													// are present.
													for (String appTagEntry : appTagsList) {
														TlvData tlvData = new TlvData(
																appTagEntry);
														TlvElement tlvElement = tlvData
																.findElement(14672715);
														if (tlvElement != null) {
															String str1 = new String(
																	tlvElement.value)
																	.toString();
															// alphacode
															tlvElement = tlvData
																	.findElement(14672458);
															if (tlvElement != null) {
																int code = TlvData
																		.parseIntText(tlvElement.value);
																tlvElement = tlvData
																		.findElement(14672425);
																if (tlvElement != null) {
																	int ndigits = TlvData
																			.parseIntText(tlvElement.value);
																	// Entries are joined with ';' and their fields with
																	// ':'. Example: entries ("AAA", 100, 2) and ("BBB",
																	// 200, 0) give "AAA:100:2;BBB:200:0". A second
																	// Currency table (one per store login) adds only
																	// the entries that the list does not hold yet.
																	if ((";" + currencyList + ";").contains(";" + str1
																			+ ":" + code + ":" + ndigits + ";")) {
																		// continue moves to the next app tag string, so an
																		// exact repeat of alpha, code and digits is not
																		// appended twice. An entry differing in any field is
																		// appended.
																		continue;
																	}
																	// The separator is added only when the list already
																	// holds text, so the first entry after "" has no
																	// leading ';'.
																	if (!currencyList
																			.isEmpty()) {
																		currencyList = currencyList
																				+ ";";
																	}
																	currencyList = currencyList
																			+ str1;
																	currencyList = currencyList
																			+ ":";
																	currencyList = currencyList
																			+ code;
																	currencyList = currencyList
																			+ ":";
																	currencyList = currencyList
																			+ ndigits;
																}
															}
														}
													}
												} else if (ZERO_VALUE.contentEquals(currencyParameterFile.checksum)) {
													// With no entries and a "0" checksum the list
													// becomes a single space: non-empty, yet with no
													// currency entries in it.
													currencyList = " ";
												}
											} else if (tableName
													.contentEquals("ForbiddenProducts")) {
												forbiddenProductsParameterFile = headerParameterFile;

												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													int listSize = appTagsList
															.size();
													// The first string is kept as received, with no TLV
													// decoding.
													forbiddenProducts = appTagsList
															.get(0);
												} else {
													forbiddenProducts = "";
												}
											} else if (tableName
													.contentEquals("TerminalConfig")) {
												terminalConfigParameterFile = headerParameterFile;
												List<String> appTagsList;
												appTagsList = entry.appTagsList;
												if (appTagsList != null
														&& !appTagsList
																.isEmpty()) {
													int listSize = appTagsList
															.size();

													if (true) {
														// Same three-element decoding as the AID table,
														// written into the terminal config fields.
														TlvData tlvData = new TlvData(
																appTagsList
																		.get(0));
														TlvElement tlvElement = tlvData
																.findElement(14672757);
														if (tlvElement != null) {
															terminalConfigData = tlvElement.value;
														}
														tlvElement = tlvData
																.findElement(14672758);
														if (tlvElement != null) {
															terminalConfigString = new String(
																	tlvElement.value);
														}
														tlvElement = tlvData
																.findElement(14672506);
														if (tlvElement != null) {
															terminalConfigIndex = TlvData
																	.parseIntText(tlvElement.value);
														}

													}
												}
											}
										}
									}
								}
							} catch (Exception e) {
								// The exception is logged and printed, and processing continues
								// with the user, time and tag sections.
								if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
									BufferingLogger.instance
											.severe("updateAppContext() 1 Exception "
													+ e);
								}
								e.printStackTrace();
							}

						}

						if (transactionData.user != null) {
							// The token is replaced only when the response carries a user.
							this.userToken = transactionData.user.token;
						}

						if (transactionData.transactionIdentifierData != null) {
							if (transactionData.transactionIdentifierData.paymentTransactionIdentifier != null) {
								if (transactionData.transactionIdentifierData.paymentTransactionIdentifier.transactionLocalTime != null) {
									String responseDate = transactionData.transactionIdentifierData.paymentTransactionIdentifier.transactionLocalTime;
									try {
										// Both instants use the device's default time zone, so
										// only the clock difference remains. Example: server time
										// 10:00:05 against device time 10:00:00 gives 5000.
										SimpleDateFormat fmt = new SimpleDateFormat(
												"yyyy-MM-dd'T'HH:mm:ss",
												Locale.getDefault());
										Date dateLocal = fmt
												.parse(responseDate);
										Date dateNow = new Date(System
												.currentTimeMillis());
										long diff = dateLocal.getTime()
												- dateNow.getTime();
										this.timeGap = diff;
									} catch (Exception e) {
										// On a parse failure the gap resets to 0 rather than
										// keeping an old value.
										timeGap = 0L;
										timeGapDebug = e.getMessage();
									}
								}
							}
						}

						if (transactionData.appTags != null
								&& !transactionData.appTags.isEmpty()) {
							try {
								TlvData tlvData = new TlvData(
										transactionData.appTags);
								// Each top-level TLV element is dispatched by its tag. An
								// exception aborts the rest of this loop, so tags after a
								// malformed one are not applied.
								for (TlvElement entry : tlvData) {
									int tag = entry.tag;
									switch (tag) {
									case -538869501: // contactless enabled
										// Both capability flags change only when their tag is
										// present.
										this.contactlessEnabled = TlvData
												.decodeBoolean(entry.value);
										break;
									case -538869499: // merchantChipFlag
										this.chipEnabled = TlvData
												.decodeBoolean(entry.value);
										break;

									// These two tags are accepted without effect, which keeps them
									// out of the unhandled-tag log.
									case -538803914:
									case 16769147:
										break;

									case -538803888: // transactionTypeBitSet
										// Each of the four transaction types gets an explicit "1"
										// or "0" entry, so a cleared bit can be told apart from a
										// missing tag, which leaves no key at all.
										BitMask mask = new BitMask(
												TlvData.parseLongText(entry.value));
										if (mask
												.isBitSet(TransactionType2.DEBIT.code)) {
											flagMap.put("DEBIT", ONE_VALUE);
										} else {
											flagMap.put("DEBIT", ZERO_VALUE);
										}
										if (mask
												.isBitSet(TransactionType2.DEBIT_DIFFERED
														.code)) {
											flagMap.put("DEBIT_DIFFERED", ONE_VALUE);
										} else {
											flagMap.put("DEBIT_DIFFERED", ZERO_VALUE);
										}
										if (mask
												.isBitSet(TransactionType2.CREDIT
														.code)) {
											flagMap.put("CREDIT", ONE_VALUE);
										} else {
											flagMap.put("CREDIT", ZERO_VALUE);
										}

										if (mask
												.isBitSet(TransactionType2.REVERSAL_DEBIT
														.code)) {
											flagMap.put("REVERSAL_DEBIT", ONE_VALUE);
										} else {
											flagMap.put("REVERSAL_DEBIT", ZERO_VALUE);
										}

										break;

									case -538803882: // maxAmountLimit
										maxAmountLimit = TlvData
												.parseLongText(entry.value);
										break;

									case -538803881: // minAmountLimit
										minAmountLimit = TlvData
												.parseLongText(entry.value);
										break;

									case -538803875: // currencyCode
										// Replaces the constructor default of 978.
										currencyCode = TlvData
												.parseIntText(entry.value);
										break;

									case -538738417: // storeLabel
										this.storeLabel = new String(entry.value);
										break;

									case -2064085: // label/value flags
										// Errors in this container are caught here, so the outer
										// loop goes on with the next tag.
										try {
											TlvData store = new TlvData(entry.value);
											for (TlvElement elem : store) {
												TlvElement elemStore = elem;
												// Only elements with tag -2064090 carry a
												// label/value pair, and a pair lacking either part
												// is skipped. A later pair with the same label
												// overwrites the earlier one. Entries such as
												// CLI_DukptActivation and
												// CLI_AuthenticationOnTerminal are read later by the
												// flag helpers.
												if (elemStore.tag == -2064090) {
													TlvData infoStores = new TlvData(
															elemStore.value);
													TlvElement tlvLabel = infoStores
															.findElement(-538738393); // label
													TlvElement tlvValue = infoStores
															.findElement(-538738392); // value
													if (tlvLabel != null
															&& tlvValue != null) {
														String afficheSTR = new String(
																tlvLabel.value)
																.toString();
														String afficheVAL = new String(
																tlvValue.value)
																.toString();
														flagMap.put(afficheSTR,
																afficheVAL);
													}
												}
											}
										} catch (Exception e) {
											if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
												BufferingLogger.instance
														.severe("updateAppContext() 2 Exception "
																+ e);
											}
											e.printStackTrace();
										}
										break;

									case -2064084:
										this.transactionTags = HexCodec
												.encode(entry.value);
										break;

									case -2064063: // cardSchemeData
										TlvData cards = new TlvData(entry.value);
										TlvElement tlvCardscheme = cards
												.findElement(-538738365); // cardSchemeCode
										if (tlvCardscheme != null) {
											String cardID = new String(
													tlvCardscheme.value);
											// "CB55" is matched exactly. Any other code containing
											// "ALIPAY", in any letter case, sets alipayFlag.
											if ("CB55".contentEquals(cardID)) {
												cb55Flag = true;
											} else {
												if (cardID.toUpperCase(
														Locale.getDefault())
														.contains("ALIPAY")) {
													alipayFlag = true;
												}
											}
										}
										TlvElement tlvCardschemeType = cards
												.findElement(-538738366); // cardSchemeType
										if (tlvCardschemeType != null) {
											String cardschemeType = (new String(
													tlvCardschemeType.value))
													.toString();
											// PLBS, VAD and VADS each record their own type in
											// flagMap and set plbsFlag. NXS also sets both NXS
											// flags, and SCANNABLE only sets alipayFlag. These
											// booleans are only ever set to true, so a scheme seen
											// once keeps its flag for the life of this context.
											if ("PLBS"
													.contentEquals(cardschemeType)) {
												flagMap.put(cardschemeType,
														ONE_VALUE);
												this.plbsFlag = true;
											} else if ("NXS"
													.contentEquals(cardschemeType)) {
												flagMap.put(cardschemeType,
														ONE_VALUE);
												this.plbsFlag = true;
												this.nxsFlag = true;
												this.nxsExtraFlag = true;
												flagMap.put("PLBS", ONE_VALUE); // NXS cards also carry the PLBS flag
											} else if ("VAD"
													.contentEquals(cardschemeType)) {
												flagMap.put(cardschemeType,
														ONE_VALUE);
												this.plbsFlag = true;
											} else if ("VADS"
													.contentEquals(cardschemeType)) {
												flagMap.put(cardschemeType,
														ONE_VALUE);
												this.plbsFlag = true;
											} else if ("SCANNABLE"
													.contentEquals(cardschemeType)) {
												this.alipayFlag = true;
											}
										}

										break;

									case 16769911: // STORE
										// A full store list, a duplicate or a malformed entry is
										// only logged inside addStore. The other tags are still
										// processed.
										addStore(entry.value);
										// The log line is written for every STORE tag, whatever
										// addStore returned, because its result is not used here.
										if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
											BufferingLogger.instance
													.severe("updateAppContext() STORE");
										}
										break;

									case 16769880: // section and extra POS
										// The container may hold a section part, an extra POS
										// part, or both. Each value within a part is applied only
										// when its element is present.
										TlvData header = new TlvData(entry.value);
										TlvElement tlvStore = header
												.findElement(16769875); // section
										if (tlvStore != null) {
											TlvData sectionTlv = new TlvData(
													tlvStore.value);
											TlvElement tlvIndex = sectionTlv
													.findElement(14672506); // POS index
											if (tlvIndex != null) {
												sectionIndex = TlvData
														.parseIntText(tlvIndex.value);
											}
											TlvElement tlvPosData = sectionTlv
													.findElement(14672757); // POS data
											if (tlvPosData != null) {
												sectionData = tlvPosData.value;
											}
											TlvElement tlvName = sectionTlv
													.findElement(14672758); // POS label
											if (tlvName != null) {
												// The section's label is what getStoreName returns.
												storeName = new String(tlvName.value);
											}
											TlvElement tlvAutomaticFlag = sectionTlv
													.findElement(-538869443);
											if (tlvAutomaticFlag != null) {
												sectionFlag = TlvData
														.decodeBoolean(tlvAutomaticFlag.value);
											}
											TlvElement tlvDescription = sectionTlv
													.findElement(-538738344);
											if (tlvDescription != null) {
												sectionDescription = new String(
														tlvDescription.value);
											}
										}

										TlvElement tlvExtra = header
												.findElement(16769874); // extra POS
										if (tlvExtra != null) {
											TlvData extraPOSData = new TlvData(
													tlvExtra.value);
											TlvElement tlvIndex = extraPOSData
													.findElement(14672506); // POS index
											if (tlvIndex != null) {
												extraIndex = TlvData
														.parseIntText(tlvIndex.value);
											}
											TlvElement tlvPosData = extraPOSData
													.findElement(14672757); // POS data
											if (tlvPosData != null) {
												extraData = tlvPosData.value;
											}
											TlvElement tlvName = extraPOSData
													.findElement(14672758); // POS label
											if (tlvName != null) {
												extraLabel = new String(tlvName.value);
											}
											TlvElement tlvAutomaticFlag = extraPOSData
													.findElement(-538869443);
											if (tlvAutomaticFlag != null) {
												extraFlag = TlvData
														.decodeBoolean(tlvAutomaticFlag.value);
											}
											TlvElement tlvDescription = extraPOSData
													.findElement(-538738344);
											if (tlvDescription != null) {
												extraDescription = new String(
														tlvDescription.value);
											}
										}
										break;

									default:
										// Unknown tags are only logged, in hex.
										if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
											BufferingLogger.instance
													.severe("updateAppContext() not handled :"
															+ Integer
																	.toHexString(tag));
										}
										break;
									}
								}
							} catch (Exception e) {
								if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
									BufferingLogger.instance
											.severe("updateAppContext() 3 Exception "
													+ e);
								}
								e.printStackTrace();
							}
						}

						// EMV tags
						if (transactionData.emvTags != null
								&& !transactionData.emvTags.isEmpty()) {
							try {
								TlvData emvData = new TlvData(
										transactionData.emvTags);
								for (TlvElement tlvElement : emvData) {
									int tag = tlvElement.tag;

									switch (tag) {
									// Only this EMV tag is used; every other tag is passed over.
									case 0x9f1a:
										emvTagIndex = TlvData
												.parseIntText(tlvElement.value);
										break;
									default:
										break;
									}
								}
							} catch (Exception e) {
								if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
									BufferingLogger.instance
											.severe("updateAppContext() 4 Exception "
													+ e);
								}
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Runs after the transaction context, so a header merchant identifier replaces the one
			// taken from the context.
			if (xpdeResponse.messageHeader != null) {
				this.merchantIdentifier = xpdeResponse.messageHeader.merchantIdentifier;
			}

			if ((xpdeResponse.responseBody != null)
					&& (xpdeResponse.responseBody.getDataResponse != null)
					&& (xpdeResponse.responseBody.getDataResponse.body != null)) {
				List<Row> rowList = xpdeResponse.responseBody.getDataResponse.body.rowList;
				if (rowList != null) {
					// num, key and val restart as null for each row, so fields never carry over
					// between rows.
					for (Row row : rowList) {

						String num = null;
						String key = null;
						String val = null;

						// Field ids 1, 2 and 3, ignoring case, give the kind, key and value. Once
						// all three are known, the check runs after every further field, so extra
						// fields re-apply the row. Example: fields 1="S", 2="ST01", 3="Main" put
						// "Main" to "ST01" into storeMap.
						for (RowField rowField : row.fieldList) {
							String id = rowField.id;
							String valPart = rowField.val;
							if (id.equalsIgnoreCase("1")) {
								num = valPart;
							} else if (id.equalsIgnoreCase("2")) {
								key = valPart;
							} else if (id.equalsIgnoreCase("3")) {
								val = valPart;
							}
							if (num != null && key != null && val != null) {

								if (num.equalsIgnoreCase("U")
										&& key.equalsIgnoreCase("AccessLevel")) {
									// Only a "U" row keyed "AccessLevel" sets the level, and its
									// value must be a decimal int.
									accessLevel = Integer.parseInt(val);
								}
								if (num.equalsIgnoreCase("S")) {
									storeMap.put(val, key);
								} else if (num.equalsIgnoreCase("M")) {
									merchantName = val;
								}
							}
						}
					}
				}
			}
		}
	}

	// *****************************************************************************************
	// Multi-Store management
	// return 0 if not added,
	//  1 for added, -1 if error
	//*****************************************************************************************
	private int addStore(byte[] addData) {
		// some local vars
		String storeID = null;
		String storeValue = null;

		// The result stays 0 for a duplicate or for an entry without id or value. It becomes 1
		// once the store is added, and -1 when the list is full or decoding throws.
		int result = 0;

		try {
			// The limit check runs before decoding, so once MAX_STORES stores exist every entry is
			// rejected, duplicates included.
			if (merchantStores.size() >= MAX_STORES) {
				if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
					BufferingLogger.instance.severe("addStore() too many multiMerchant added !");
				}
				result = -1;
			} else {
				TlvData localData = new TlvData(addData);
				TlvElement storeElem = localData.findElement(14672760); // store id
				// An id element that is missing, has a null value or has length 0 counts as no id;
				// the entry is logged and skipped.
				if (storeElem != null && (storeElem.value != null)
						&& (storeElem.length != 0)) {
					// The id is decoded with the platform default charset, while the value below
					// uses ISO-8859-1.
					storeID = new String(storeElem.value);

					// check if already there
					boolean present = false;
					Iterator<CodeTable> it = merchantStores.iterator();
					// Linear search by label that stops at the first match.
					while (it.hasNext() && !present) {
						CodeTable verif = (CodeTable) (it.next());
						if (verif.label.contentEquals(storeID)) {
							present = true;
						}
					}
					if (present) {
						if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
							BufferingLogger.instance.severe("addStore() Already there ..."
									+ HexCodec.encode(addData));
						}

					} else {
						// new store
						CodeTable newStore = new CodeTable(this);
						newStore.label = storeID;
						TlvElement storeValueElem = localData.findElement(14672761);  //store value

						if ((storeValueElem != null)
								&& (storeValueElem.value != null)
								&& (storeValueElem.length != 0)) {
							storeValue = new String(storeValueElem.value, "ISO-8859-1");
							newStore.value = storeValue;
							if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
								BufferingLogger.instance.severe("addStore() Merchant added: "
										+ newStore.label + " " + newStore.value);
							}
							merchantStores.add(newStore);
							result = 1;
						} else {

							if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
								BufferingLogger.instance
										.severe("addStore() storeLabel is empty inside "
												+ HexCodec.encode(addData));
							}
						}
					}
				} else {

					if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
						BufferingLogger.instance.severe("addStore() storeID is empty inside "
								+ HexCodec.encode(addData));
					}
				}

			}
		} catch (Exception e) {

			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("addStore() " + e);
			}
			// Any exception from decoding or lookup, including one from malformed TLV bytes, ends
			// here as -1 after logging.
			result = -1;
		}
		return result;
	}

	/*
	 * getters and setters
	 */

	public final String getUserToken() {
		return userToken;
	}

	public final String getGlobalStatus() {
		return globalStatus;
	}

	public final void setGlobalStatus(String globalStatus) {
		this.globalStatus = globalStatus;
	}

	public final List<Integer> getExtendedResultList() {
		return extendedResultList;
	}

	public final void setExtendedResultList(
			List<Integer> extendedResultList) {
		this.extendedResultList = extendedResultList;
	}

	public final String getUserName() {
		return userName;
	}

	public final String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}

	public final String getPosIdentifier() {
		return posIdentifier;
	}

	private String getAppCode() {
		return appCode;
	}

	private String getAppVersion() {
		return appVersion;
	}

	private XPDEResponse getXpdeResponse() {
		return xpdeResponse;
	}

	public final String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	public final void setMerchantIdentifier(String merchantIdentifier) {
		this.merchantIdentifier = merchantIdentifier;
	}

	public final HeaderParameterFile getEmvIccAidParameterFile() {
		return emvIccAidParameterFile;
	}

	public final HeaderParameterFile getEmvIccKeyParameterFile() {
		return emvIccKeyParameterFile;
	}

	public final HeaderParameterFile getEmvCtlParameterFile() {
		return emvCtlParameterFile;
	}

	public final HeaderParameterFile getCurrencyParameterFile() {
		return currencyParameterFile;
	}

	public final HeaderParameterFile getForbiddenProductsParameterFile() {
		return forbiddenProductsParameterFile;
	}

	public final byte[] getEmvIccAidData() {
		return emvIccAidData;
	}

	public final byte[] getEmvIccKeyData() {
		return emvIccKeyData;
	}

	public final byte[] getEmvCtlData() {
		return emvCtlData;
	}

	public final String getCurrencyList() {
		return currencyList;
	}

	public final void setCurrencyList(String currencyList) {
		this.currencyList = currencyList;
	}

	public final String getForbiddenProducts() {
		return this.forbiddenProducts;
	}

	private void setForbiddenProducts(String forbiddenProducts) {
		this.forbiddenProducts = forbiddenProducts;
	}

	public final void setEmvIccAidParameterFile(HeaderParameterFile file) {
		this.emvIccAidParameterFile = file;
	}

	public final void setEmvIccKeyParameterFile(HeaderParameterFile file) {
		this.emvIccKeyParameterFile = file;
	}

	public final void setEmvCtlParameterFile(HeaderParameterFile file) {
		this.emvCtlParameterFile = file;
	}

	public final void setCurrencyParameterFile(HeaderParameterFile file) {
		this.currencyParameterFile = file;
	}

	public final void setForbiddenProductsParameterFile(HeaderParameterFile file) {
		this.forbiddenProductsParameterFile = file;
	}

	public final int getAccessLevel() {
		return accessLevel;
	}

	/**
	 * Builds a multi-line text dump for logging. The user token is reported only as null or not
	 * null, and each parameter table appears only once it has been received.
	 */
	public final String describe() {
		StringBuilder b = new StringBuilder();
		b.append("\nApplication context: \n");
		b.append("userName: " + userName + "\n");
		if (userToken != null) {
			b.append("userToken: is not null\n");
		} else {
			b.append("userToken: is null\n");
		}

		b.append("terminalSerialNumber: " + terminalSerialNumber + "\n");
		b.append("merchantIdentifier: " + merchantIdentifier + "\n");
		b.append("timeGap : " + timeGap + "\n");
		if (timeGapDebug != null) {
			// Present only after a failed parse of the server time.
			b.append("debugtimeGap : " + timeGapDebug + "\n");
		}
		b.append("globalStatus: " + globalStatus + "\n");
		if (extendedResultList != null) {
			for (Integer extendedResult : extendedResultList) {
				b.append("extendedResult : " + extendedResult + "\n");
			}
		}

		if (emvIccAidParameterFile != null) {
			b.append("emvIccAidParameterFile.TableName "
					+ emvIccAidParameterFile.tableName + "\n");
			b.append("emvIccAidParameterFile.CreationTimestamp "
					+ emvIccAidParameterFile.creationTimestamp + "\n");
			b.append("emvIccAidParameterFile.Checksum "
					+ emvIccAidParameterFile.checksum + "\n");
		}
		if (emvIccKeyParameterFile != null) {
			b.append("emvIccKeyParameterFile.TableName "
					+ emvIccKeyParameterFile.tableName + "\n");
			b.append("emvIccKeyParameterFile.CreationTimestamp "
					+ emvIccKeyParameterFile.creationTimestamp + "\n");
			b.append("emvIccKeyParameterFile.Checksum "
					+ emvIccKeyParameterFile.checksum + "\n");
		}
		if (emvCtlParameterFile != null) {
			b.append("emvCtlParameterFile.TableName "
					+ emvCtlParameterFile.tableName + "\n");
			b.append("emvCtlParameterFile.CreationTimestamp "
					+ emvCtlParameterFile.creationTimestamp + "\n");
			b.append("emvCtlParameterFile.Checksum "
					+ emvCtlParameterFile.checksum + "\n");
		}
		if (currencyParameterFile != null) {
			b.append("currencyParameterFile.TableName "
					+ currencyParameterFile.tableName + "\n");
			b.append("currencyParameterFile.CreationTimestamp "
					+ currencyParameterFile.creationTimestamp + "\n");
			b.append("currencyParameterFile.Checksum "
					+ currencyParameterFile.checksum + "\n");
		}
		if (forbiddenProductsParameterFile != null) {
			b.append("forbiddenProductsParameterFile.TableName "
					+ forbiddenProductsParameterFile.tableName + "\n");
			b.append("forbiddenProductsParameterFile.CreationTimestamp "
					+ forbiddenProductsParameterFile.creationTimestamp + "\n");
			b.append("forbiddenProductsParameterFile.Checksum "
					+ forbiddenProductsParameterFile.checksum + "\n");
		}
		if (terminalConfigParameterFile != null) {
			b.append("terminalConfigParameterFile.TableName "
					+ terminalConfigParameterFile.tableName + "\n");
			b.append("terminalConfigParameterFile.CreationTimestamp "
					+ terminalConfigParameterFile.creationTimestamp + "\n");
			b.append("terminalConfigParameterFile.Checksum "
					+ terminalConfigParameterFile.checksum + "\n");
		}
		return b.toString();
	}

	public final BigDecimal getPosNumber() {
		return posNumber;
	}

	public final void setPosNumber(BigDecimal posNumber) {
		this.posNumber = posNumber;
	}

	public final String getEmvIccAidString() {
		return emvIccAidString;
	}

	public final String getEmvIccKeyString() {
		return emvIccKeyString;
	}

	public final String getEmvCtlString() {
		return emvCtlString;
	}

	public final String getStoreName() {
		return storeName;
	}

	public final int getSectionIndex() {
		return sectionIndex;
	}

	public final int getEmvIccAidTableIndex() {
		return emvIccAidTableIndex;
	}

	public final int getEmvIccKeyIndex() {
		return emvIccKeyIndex;
	}

	public final int getEmvCtlIndex() {
		return emvCtlIndex;
	}

	public final byte[] getSectionData() {
		return sectionData;
	}

	public final String getExtraLabel() {
		return extraLabel;
	}

	public final byte[] getExtraData() {
		return extraData;
	}

	public final int getExtraIndex() {
		return extraIndex;
	}

	public final void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public final String getSourceVersion() {
		return sourceVersion;
	}

	private void setContactlessEnabled(boolean contactlessEnabled) {
		this.contactlessEnabled = contactlessEnabled;
	}

	public final boolean isContactlessEnabled() {
		return contactlessEnabled;
	}

	public final boolean isChipEnabled() {
		return chipEnabled;
	}

	public final String getStoreLabel() {
		return storeLabel;
	}

	public final int getEmvTagIndex() {
		return emvTagIndex;
	}

	public final String getTransactionTags() {
		return transactionTags;
	}

	public final long getMaxAmountLimit() {
		return maxAmountLimit;
	}

	public final long getMinAmountLimit() {
		return minAmountLimit;
	}

	public final long getTimeGap() {
		return timeGap;
	}

	public final void setTimeGap(long timegap) {
		this.timeGap = timegap;
	}

	public final boolean isCb55Flag() {
		return cb55Flag;
	}

	public final boolean isPlbsFlag() {
		return plbsFlag;
	}

	public final boolean isNxsFlag() {
		return nxsFlag;
	}

	public final boolean isNxsExtraFlag() {
		return nxsExtraFlag;
	}

	public final HeaderParameterFile getTerminalConfigParameterFile() {
		return terminalConfigParameterFile;
	}

	public final byte[] getTerminalConfigData() {
		return terminalConfigData;
	}

	public final int getTerminalConfigIndex() {
		return terminalConfigIndex;
	}

	public final void setTerminalConfigParameterFile(HeaderParameterFile file) {
		this.terminalConfigParameterFile = file;
	}

	public final String getTerminalConfigString() {
		return terminalConfigString;
	}

	public final boolean isSectionFlag() {
		return sectionFlag;
	}

	public final String getSectionDescription() {
		return sectionDescription;
	}

	public final String getExtraDescription() {
		return extraDescription;
	}

	public final boolean isExtraFlag() {
		return extraFlag;
	}

	public final Map<String, String> getFlagMap() {
		return flagMap;
	}

	public final Map<String, String> getStoreMap() {
		return storeMap;
	}

	public final String getApplicationLabel() {
		return this.applicationLabel;
	}

	public final void setApplicationLabel(String label) {
		this.applicationLabel = label;
	}

	public final String getStoreIdentifier() {
		return storeIdentifier;
	}

	public final void setStoreIdentifier(String storeIdentifier) {
		this.storeIdentifier = storeIdentifier;
	}

	private void clearFlags() {
		flagMap.clear();
	}

	/**
	 * True when the flag CLI_DukptActivation from the label/value container is "1" or "2"; null or
	 * any other value gives false. Like every flagMap reader, it reflects only the last applied
	 * response.
	 */
	private boolean hasDukptActivation() {
		boolean flag = false;
		String dukptFlag = flagMap.get("CLI_DukptActivation");
		if (dukptFlag != null) {
			if (dukptFlag.contentEquals("1") || dukptFlag.contentEquals("2"))
				flag = true;
		}
		return flag;
	}

	/**
	 * Stricter than hasDukptActivation: only the value "2" counts.
	 */
	private boolean isDukptFullActivation() {
		boolean flag = false;
		String dukptFlag = flagMap.get("CLI_DukptActivation");
		if (dukptFlag != null) {
			if (dukptFlag.contentEquals("2"))
				flag = true;
		}
		return flag;
	}

	/**
	 * Tells whether authentication on the terminal is supported for the given OS version.
	 * 
	 * @param osVersion
	 * @return true when the option is enabled and the OS version is above 2.30.63
	 */
	public final boolean isAuthOnTerminalSupported(String osVersion) {
		boolean support = false;
		String authOnTerminalOptionFlag = flagMap
				.get("CLI_AuthenticationOnTerminal");
		if (authOnTerminalOptionFlag != null
				&& authOnTerminalOptionFlag.contentEquals(ONE_VALUE)) {
			// the option is enabled: it is supported only on recent OS versions
			String oldOsVersion = flagMap.get("CLI_MenuAccessCode");
			// Besides the option itself, a non-empty CLI_MenuAccessCode flag is required; when it
			// is missing or empty the result is false.
			if (oldOsVersion != null && !oldOsVersion.isEmpty()) {
				// A leading 't' is dropped. "t2.31.0" is therefore compared as "2.31.0", which
				// exceeds 2.30.63 in its second part (31 > 30), so it is supported.
				if (osVersion.startsWith("t")) {
					osVersion = osVersion.substring(1);
				}
				if (osVersion.startsWith("2.")) {
					// This compares the dot-separated parts as numbers: "2.100.0" is greater than
					// "2.30.63". Any version not starting with "2." is reported unsupported.
					if (compareVersion(osVersion, "2.30.63") > 0) {
						support = true;
					}
				}
			}
		}
		return support;
	}

	/**
	 * Compares the dot-separated parts numerically from left to right, with missing parts counting
	 * as 0, and returns -1 or 1 at the first difference. If all parts are numerically equal,
	 * String.compareTo decides. "2.30.63b" against "2.30.63" is equal part by part, then positive
	 * because the first string is longer. "2.30" against "2.30.0" gives a negative value.
	 */
	private static int compareVersion(String version, String reference) {
		String[] v = version.split("\\.");
		String[] r = reference.split("\\.");
		for (int i = 0; i < Math.max(v.length, r.length); i++) {
			long a = i < v.length ? leadingNumber(v[i]) : 0L;
			long b = i < r.length ? leadingNumber(r[i]) : 0L;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return version.compareTo(reference);
	}

	/**
	 * Reads only the leading decimal digits of a part: "63b" gives 63, while "rc1" and "" give 0.
	 * A run of digits too long for a long wraps around.
	 */
	private static long leadingNumber(String part) {
		long n = 0L;
		for (int i = 0; i < part.length() && part.charAt(i) >= '0' && part.charAt(i) <= '9'; i++) {
			n = n * 10 + (part.charAt(i) - '0');
		}
		return n;
	}

	public final boolean isAlipayFlag() {
		return alipayFlag;
	}

	public TerminalAppContext() {
	}

	/**
	 * Build XPDERequest Message Header.
	 * 
	 * @param paymentTransaction
	 * @param subMessageType
	 * @return
	 */
	public static MessageHeader buildHeader(PaymentTransaction paymentTransaction,
			String subMessageType) {
		// The message-type lookup receives paymentType minus one, so paymentType 1 maps to index
		// 0. Protocol version and mode are fixed values.
		MessageHeader messageHeader = new MessageHeader();
		messageHeader.messageType = XpdeRequestBuilder
				.toMessageTypeName(paymentTransaction.paymentType - 1);
		messageHeader.subMessageType = subMessageType;
		messageHeader.protocolVersion = "1";
		messageHeader.protocolMode = "Production";
		// Each call post-increments the static counter TerminalConstants.ProtocolVersion, so
		// consecutive headers carry consecutive sequence numbers.
		messageHeader.serviceSequenceNumber = Integer
				.toString(TerminalConstants.ProtocolVersion++);
		// The merchant identifier comes from the transaction's listener, not from this context.
		messageHeader.merchantIdentifier = paymentTransaction.listener.merchantIdentifier;
		return messageHeader;
	}

	/**
	 * Builds a fresh request with exactly one transaction data item. Unlike the other two
	 * builders, it depends on no earlier response.
	 */
	public static XPDERequest buildOpenAndTrmRequest(PaymentTransaction paymentTransaction) {
		BufferingLogger.instance.info("buildOpenAndTRMRequest() start");
		XPDERequest xpdeRequest = new XPDERequest();

		xpdeRequest.messageHeader = buildHeader(paymentTransaction,
				"OpenTransactionAndTRM");
		xpdeRequest.requestBody = new RequestBody();

		if (true) {
			// OpenTransactionDataand TransactionRiskManagementData
			xpdeRequest.requestBody.transactionDataList = new ArrayList<TransactionData>();
			TransactionData transactionData = new TransactionData();
			xpdeRequest.requestBody.transactionDataList.add(transactionData);

			// Piggy-back payment transaction flags
			TlvData appTags = new TlvData();
			// The text of getRiskFlags is added with addHex under tag 14672642 and is the only app
			// tag in this request.
			appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());
			transactionData.appTags = appTags.toString();

			if (true) {
				transactionData.context = new Context();
				transactionData.context.merchantIdentifier = paymentTransaction.listener.merchantIdentifier;
				transactionData.context.storeIdentifier = paymentTransaction.listener.storeIdentifier;
				transactionData.context.posNumber = paymentTransaction.listener.posNumber;
			}
			// Customer:

			transactionData.customer = new Customer();
			transactionData.customer.meanOfPaymentList = new ArrayList<MeanOfPayment>();

			if (true) {
				MeanOfPayment meanOfPayment = new MeanOfPayment();
				transactionData.customer.meanOfPaymentList.add(meanOfPayment);

				// The single means of payment is always a scanned QR code.
				meanOfPayment.type = "QRCode";
				meanOfPayment.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED
						.toString();
			}
			if (true) {
				transactionData.transactionAmount = new AmountData();
				// Amount and currency fraction are wrapped as BigDecimal exactly as given; no
				// scaling by the fraction happens here.
				transactionData.transactionAmount.amount = BigDecimal
						.valueOf(paymentTransaction.amount);
				transactionData.transactionAmount.currencyFraction = BigDecimal
						.valueOf(paymentTransaction.currencyFraction);
				transactionData.transactionAmount.currencyAlpha = paymentTransaction.currencyAlpha;
			}
			// The user block, carrying the listener's token, is sent only when the user name is
			// non-empty.
			if (true && (paymentTransaction.listener.userName != null
					&& !paymentTransaction.listener.userName.isEmpty())) {

				transactionData.user = new User();
				transactionData.user.uid = paymentTransaction.listener.userName;
				transactionData.user.token = paymentTransaction.listener.userToken;
			}
			XpdeRequestBuilder.addMerchantTransactionId(paymentTransaction, transactionData);
		}
		return xpdeRequest;
	}

	/**
	 * Builds the Authorization request from the transaction data of the latest earlier response.
	 * It returns null when either argument is null, when no transaction data is available, or when
	 * the first item lacks a customer or any means of payment.
	 */
	public static XPDERequest buildAuthorizationRequest(
			TerminalAppContext appContext, PaymentTransaction paymentTransaction) {
		if (appContext == null) {
			return null;
		}

		if (paymentTransaction == null) {
			return null;
		}

		XPDERequest xpdeRequest = new XPDERequest();
		// Recorded on the transaction before any validation, so it stays set even when null is
		// returned later.
		paymentTransaction.openRequest = xpdeRequest;

		xpdeRequest.messageHeader = buildHeader(paymentTransaction,
				"Authorization");
		xpdeRequest.requestBody = new RequestBody();

		// A non-null TRM response is used even when it holds no transaction data. The
		// open-transaction response is used only when there is no TRM response at all.
		if (paymentTransaction.terminalRiskManagementResponse != null) {
			if (paymentTransaction.terminalRiskManagementResponse.responseBody != null) {
				if (paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList != null) {
					// The list is shared, not copied, so the edits below also change the
					// transaction data inside the stored response.
					xpdeRequest.requestBody.transactionDataList = paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList;
				}
			}
		} else if (paymentTransaction.openTransactionResponse != null) {
			if (paymentTransaction.openTransactionResponse.responseBody != null) {
				if (paymentTransaction.openTransactionResponse.responseBody.transactionDataList != null) {
					xpdeRequest.requestBody.transactionDataList = paymentTransaction.openTransactionResponse.responseBody.transactionDataList;
				}
			}
		}

		if (true) {
			TransactionData transactionData = null;

			if ((xpdeRequest.requestBody.transactionDataList != null)
					&& !xpdeRequest.requestBody.transactionDataList.isEmpty()) {
				transactionData = xpdeRequest.requestBody.transactionDataList
						.get(0);
			}

			if (transactionData == null) {
				return null;
			}

			if (true) {
				if (transactionData.customer == null) {
					return null;
				}
				if ((transactionData.customer.meanOfPaymentList == null)
						|| transactionData.customer.meanOfPaymentList.isEmpty()) {
					return null;
				}

				if (true) {
					if (transactionData.parameterFileList != null) {

						// Parameter tables from the earlier response are emptied before sending.
						transactionData.parameterFileList.clear();
					}
					TlvData appTags = new TlvData();

					// Piggy-back payment transaction flags
					appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());
					// Replaces the response's app tags with only the risk flags. The terminal
					// type, when set, is appended unchanged after the encoded text.
					transactionData.appTags = appTags.toString();

					if (paymentTransaction.terminalType != null) {
						transactionData.appTags += paymentTransaction.terminalType;
					}
				}
			}
		}
		return xpdeRequest;
	}

	/**
	 * Builds the Completion request with the same null returns as buildAuthorizationRequest. The
	 * source is the authorization response, else the TRM response, else the open-transaction
	 * response, chosen by which is non-null rather than by whether it holds data.
	 */
	public static XPDERequest buildCompletionRequest(
			TerminalAppContext appContext, PaymentTransaction paymentTransaction) {
		if (appContext == null) {
			return null;
		}

		if (paymentTransaction == null) {
			return null;
		}

		XPDERequest xpdeRequest = new XPDERequest();
		// Stored in terminalRiskManagementRequest before validation, so it stays set even when
		// null is returned.
		paymentTransaction.terminalRiskManagementRequest = xpdeRequest;

		xpdeRequest.messageHeader = buildHeader(paymentTransaction, "Completion");
		xpdeRequest.requestBody = new RequestBody();

		if (paymentTransaction.authorizationResponse != null) {
			if (paymentTransaction.authorizationResponse.responseBody != null) {
				if (paymentTransaction.authorizationResponse.responseBody.transactionDataList != null) {
					// As in buildAuthorizationRequest, the list is shared with the stored
					// response, so the edits below alter that response too.
					xpdeRequest.requestBody.transactionDataList = paymentTransaction.authorizationResponse.responseBody.transactionDataList;
				}
			}
		} else if (paymentTransaction.terminalRiskManagementResponse != null) {
			if (paymentTransaction.terminalRiskManagementResponse.responseBody != null) {
				if (paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList != null) {
					xpdeRequest.requestBody.transactionDataList = paymentTransaction.terminalRiskManagementResponse.responseBody.transactionDataList;
				}
			}
		} else if (paymentTransaction.openTransactionResponse != null) {
			if (paymentTransaction.openTransactionResponse.responseBody != null) {
				if (paymentTransaction.openTransactionResponse.responseBody.transactionDataList != null) {
					xpdeRequest.requestBody.transactionDataList = paymentTransaction.openTransactionResponse.responseBody.transactionDataList;
				}
			}
		}

		if (true) {
			TransactionData transactionData = null;

			if ((xpdeRequest.requestBody.transactionDataList != null)
					&& !xpdeRequest.requestBody.transactionDataList.isEmpty()) {
				transactionData = xpdeRequest.requestBody.transactionDataList
						.get(0);
			}

			if (transactionData == null) {
				return null;
			}

			if (true) {
				if (transactionData.customer == null) {
					return null;
				}
				if ((transactionData.customer.meanOfPaymentList == null)
						|| transactionData.customer.meanOfPaymentList.isEmpty()) {
					return null;
				}

				if (true) {
					if (transactionData.parameterFileList != null) {

						transactionData.parameterFileList.clear();
					}
					// AppTags:

					TlvData appTags = new TlvData();

					// Piggy-back payment transaction flags
					appTags.addHex(14672642, paymentTransaction.getRiskFlags().toString());
					// A resultCode of 0 sends "01"; any other value sends "02".
					if (paymentTransaction.resultCode == 0x00) {
						appTags.addHex(14672409, "01");
					} else {
						appTags.addHex(14672409, "02");
					}

					if (true) {
						// Nested container with the print format, LF line endings, a numeric value
						// of 24, a receipt bit mask and a false boolean, added under tag 16769901.
						TlvData printingPresentation = new TlvData();
						printingPresentation.addAscii(14672750, XpdeRequestBuilder.printFormat.toString());
						printingPresentation.addAscii(14672751, LineEnding.LF.toString());
						printingPresentation.addLong(14672496, 24L);
						// receipts to print
						BitMask receiptMask = new BitMask().setBit(
								ReceiptType.CUSTOMER.code);
						receiptMask.setBit(ReceiptType.CUSTOMER_HANDWRITTEN.code);
						receiptMask.setBit(ReceiptType.MERCHANT.code);
						printingPresentation.addLong(14672497, receiptMask.bits);
						printingPresentation.addBoolean(14672242, Boolean.valueOf(false));

						appTags.addContainer(16769901, printingPresentation);
					}

					// The receipt language is added only when it is non-null and non-empty.
					if (paymentTransaction.receiptLanguage != null
							&& !paymentTransaction.receiptLanguage.isEmpty()) {
						appTags.addAscii(-538738381,
								paymentTransaction.receiptLanguage);
					}

					transactionData.appTags = appTags.toString();

					// Session token, response code and issuer code are appended as text in this
					// order after the encoded tags, each only when non-null.
					if (paymentTransaction.sessionToken != null) {
						transactionData.appTags += paymentTransaction.sessionToken;
					}

					if (paymentTransaction.responseCode != null) {
						transactionData.appTags += paymentTransaction.responseCode;
					}
					if (paymentTransaction.issuerCode != null) {
						transactionData.appTags += paymentTransaction.issuerCode;

					}
					// EMV tags carried over from the reused response are dropped from the request.
					transactionData.emvTags = null;
					XpdeRequestBuilder.addMerchantTransactionId(paymentTransaction, transactionData);
				}
			}
		}
		return xpdeRequest;
	}
}
