package com.sylavex.common.client.model;

/**
 * Codes are not contiguous. The gaps are 26, 37-49, 64-99, 101-149, 155-189, 193-199, 235-238,
 * 243-247, 251 and 269, so look constants up by code, not ordinal. Some constants share a
 * description but differ in code, such as DOWNLOAD_IN_PROGRESS (35) and DOWNLOAD_IN_PROGRESS_2
 * (241), or REPRINT_CALL (212) and REPRINT_NEEDED (250). MAC_ERROR here is 210 while
 * ExtendedResult.MAC_ERROR is 91, so codes from the two enums must not be mixed.
 */
public enum MessageCode {
  /**
   * Unknown message code<br>
   * Code => <b>0</b>
   */
  UNKNOWN(0), 
  /**
   * Card entry is prompted after transaction launch<br>
   * Code => <b>1</b>
   */
  CARD_ENTRY_PROMPTED(1), 
  /**
   * Please wait<br>
   * Code => <b>2</b>
   */
  PLEASE_WAIT(2),
  /**
   * Confidential code entry is prompted<br>
   * Code => <b>3</b>
   */
  PIN_ENTRY_PROMPTED(3), 
  /**
   * Transmitting transaction autorisation request<br>
   * Code => <b>4</b>
   */
  AUTOR_IN_PROGRESS(4),
  /**
   * Payment accepted SIGNATURE<br>
   * Code => <b>5</b>
   */
  PAYMENT_ACCEPTED_WITH_SIGNATURE(5),
  /**
   * Payment accepted<br>
   * Code => <b>6</b>
   */
  PAYMENT_ACCEPTED(6), 
  /**
   * Credit declined<br>
   * Code => <b>7</b>
   */
  CREDIT_DECLINED(7), 
  /**
   * Reversal declined<br>
   * Code => <b>8</b>
   */
  REVERSAL_DECLINED(8), 
  /**
   * Payment declined <br>
   * Code => <b>9</b>
   */
  PAYMENT_DECLINED(9), 
  /**
   * Remove card for payment terminination<br>
   * Code => <b>10</b>
   */
  REMOVE_CARD_PROMPTED(10), 
  /**
   * Card removed, display required<br>
   * Code => <b>11</b>
   */
  CARD_REMOVED(11), 
  /**
   * User abort<br>
   * Code => <b>12</b>
   */
  USER_ABORT(12),
  /**
   * Card blocked<br>
   * Code => <b>13</b>
   */
  BLOCKED_CARD(13), 
  /**
   * Card not yet valid<br>
   * Code => <b>14</b>
   */
  CARD_NOT_YET_VALID(14), 
  /**
   * Authorisation error<br>
   * Code => <b>15</b>
   */
  AUTOR_ERROR(15), 
  /**
   * Amount confirmation is prompted<br>
   * Code => <b>16</b>
   */
  AMOUNT_CONFIRMATION_PROMPTED(16), 
  /**
   * Acquirer custom message<br>
   * Code => <b>17</b>
   */
  ACQUIRER_CUSTOM_MESSAGE(17), 
  /**
   * Application selection is prompted<br>
   * Code => <b>18</b>
   */
  APPLICATION_SELECTION(18), 
  /**
   * Language selection<br>
   * Code => <b>19</b>
   */
  LANGUAGE_SELECTION(19), 
  /**
   * Contactless card entry is prompted<br>
   * Code => <b>20</b>
   */
  NFC_CARD_ENTRY_PROMPTED(20), 
  /**
   * Printing issue<br>
   * Code => <b>21</b>
   */
  PRINTING_ISSUE(21), 
  /**
   * Card is mute<br>
   * Code => <b>22</b>
   */
  MUTE_CARD(22), 
  /**
   * Merchant abort<br>
   * Code => <b>23</b>
   */
  MERCHANT_ABANDON(23), 
  /**
   * Technical issue<br>
   * Code => <b>24</b>
   */
  TECHINCAL_ISSUE(24), 
  /**
   * Incident stored<br>
   * Code => <b>25</b>
   */
  INCIDENT_STORED(25), 
  /**
   * Printing <br>
   * Code => <b>27</b>
   */
  PRINTING(27), 
  /**
   * Decline issuer <br>
   * Code => <b>28</b>
   */
  DECLINE_ISSUER(28), 
  /**
   * Decline holder<br>
   * Code => <b>29</b>
   */
  DECLINE_HOLDER(29), 
  /**
   * Unknown card <br>
   * Code => <b>30</b>
   */
  UNKNOWN_CARD(30), 
  /**
   * Remove card to swipe a card<br>
   * Code => <b>31</b>
   */
  REMOVE_CARD_TO_SWIPE_CARD(31), 
  /**
   * Swipe card<br>
   * Code => <b>32</b>
   */
  SWIPE_CARD(32), 
  /**
   * Reconciliation in progress<br>
   * Code => <b>33</b>
   */
  RECONCILIATION_IN_PROGRESS(33),
  /**
   * Parameterization in progress<br>
   * Code => <b>34</b>
   */
  PARAMETERIZATION_IN_PROGRESS(34), 
  /**
   * Download in progress<br>
   * Code => <b>35</b>
   */
  DOWNLOAD_IN_PROGRESS(35), 
  /**
   * One more loading / please wait<br>
   * Code => <b>36</b>
   */
  LAST_PLEASE_WAIT(36), 
  /**
   * Invalid card / Card not allowed<br>
   * Code => <b>50</b>
   */
  INVALID_CARD(50), 
  /**
   * Invalid transaction type for card<br>
   * Code => <b>51</b>
   */
  TRANSACTION_TYPE_DECLINED(51), 
  /**
   * Invalid currency for card<br>
   * Code => <b>52</b>
   */
  CURRENCY_DECLINED(52), 
  /**
   * Test card<br>
   * Code => <b>53</b>
   */
  TEST_CARD(53), 
  /**
   * Forbidden card<br>
   * Code => <b>54</b>
   */
  FORBIDDEN_CARD(54), 
  /**
   * Refused card<br>
   * Code => <b>55</b>
   */
  REFUSED_CARD(55), 
  /**
   * Expired card<br>
   * Code => <b>56</b>
   */
  EXPIRED_CARD(56), 
  /**
   * Remove card sent to smartcard reader<br>
   * Code => <b>57</b>
   */
  SMARTCARD_READER(57),
  /**
   * Deferred debit<br>
   * Code => <b>58</b>
   */
  DIFERRED_DEBIT(58), 
  /**
   * Forbidden card must be confiscated<br>
   * Code => <b>59</b>
   */
  FORBIDDEN_CARD_WITH_CATCH_CARD(59), 
  /**
   * Payment and complement for amount<br>
   * Code => <b>60</b>
   */
  PAYMENT_AND_COMPLEMENT_AMOUNT(60),
  /**
   * Reconciliation error<br>
   * Code => <b>61</b>
   */
  RECONCILIATION_ERROR(61),
  /**
   * Parameterization error<br>
   * Code => <b>62</b>
   */
  PARAMETERIZATION_ERROR(62), 
  /**
   * Download error<br>
   * Code => <b>63</b>
   */
  DOWNLOAD_ERROR(63),
  /**
   * Transaction to ensure<br>
   * Code => <b>100</b>
   */
  MENU_FORCED_TRANSACTION(100),
  /**
   * Are you sure you want to cancel this transaction? (Y/N)<br>
   * Code => <b>150</b>
   */
  CREDIT_QUESTION(150),
  /**
   * Are you sure you want to cancel the transaction? (Y/N)<br>
   * Code => <b>151</b>
   */
  REVERSAL_QUESTION(151),
  /**
   * Do you confirm the capture of the transaction? (Y/N)<br>
   * Code => <b>152</b>
   */
  FORCED_TRANSACTION_QUESTION(152),
  /**
   * Do you confirm a referral for the transaction? (Y/N)<br>
   * Code => <b>153</b>
   */
  REFERRAL_QUESTION(153),
  /**
   * Referral number entry prompted<br>
   * Code => <b>154</b>
   */
  REFERRAL_NUMBER(154),
  /**
   * STAN key must be entered or automatically generated<br>
   * Code => <b>190</b>
   */
  STAN_KEY_ENTRY(190),
  /**
   * Scan barcode<br>
   * Code => <b>191</b>
   */
  SCAN_REQUIRED(191),
  /**
   * 2D Barcode display<br>
   * Code => <b>192</b>
   */
  CODE_DISPLAY_REQUIRED(192),
  /**
   * POSMATE connection request for terminal<br>
   * Code => <b>200</b>
   */
  POSMATE_CONNECTION(200),
  /**
   * Consistency check of EMV parameters<br>
   * Code => <b>201</b>
   */
  EMV_SETTINGS_CHECK(201),
  /**
   * Authentication request for terminal to SYLAVEX SERVER<br>
   * Code => <b>202</b>
   */
  SYLAVEX_SERVER_AUTHENTICATION(202),
  /**
   * Loading file AID<br>
   * Code => <b>203</b>
   */
  AID_FILE_LOADING(203),
  /**
   * Loading file KEY<br>
   * Code => <b>204</b>
   */
  KEY_FILE_LOADING(204),
  /**
   * Loading file CURRENCY<br>
   * Code => <b>205</b>
   */
  CURRENCY_LOADING(205),
  /**
   * Do you want to check the terminal update? (Y/N)<br>
   * Code => <b>206</b>
   */
  TERMINAL_UPDATE_QUESTION(206),
  /**
   * Update the POSMATE firmware<br>
   * Code => <b>207</b>
   */
  POSMATE_FIRMWARE_UPDATE(207),
  /**
   * Backup of EMV parameters<br>
   * Code => <b>208</b>
   */
  EMV_SETTINGS_PERSISTENCE(208),
  /**
   * Automatic restart of POSMATE<br>
   * Code => <b>209</b>
   */
  POSMATE_RESTART(209),
  /**
   * MAC key error<br>
   * Code => <b>210</b>
   */
  MAC_ERROR(210),
  /**
   * Continue or Cancel term. update? (1/0)<br>
   * Code => <b>211</b>
   */
  TERMINAL_UPDATE_REQUIRED(211),
  /**
   * Do you want to do a REPRINT? (Y/N)<br>
   * Code => <b>212</b>
   */
  REPRINT_CALL(212),
  /**
   * Do you want to do a HARDWARE REPORT? (Y/N)<br>
   * Code => <b>213</b>
   */
  HARDWARE_REPORT_CALL(213),
  /**
   * Level2 terminal initialization in progress<br>
   * Code => <b>214</b>
   */
  LEVEL_2_INITIALIZATION(214),
  /**
   * Multiple Smart Card Readers<br>
   * Code => <b>215</b>
   */
  MULTIPLE_CARD_READERS(215),
  /**
   * Bluetooth discovery<br>
   * Code => <b>216</b>
   */
  BT_DISCOVERY(216),
  /**
   * Bluetooth Error Dialog<br>
   * Code => <b>217</b>
   */
  BT_ERROR_DIALOG(217),
  /**
   * Bluetooth pairing in progress<br>
   * Code => <b>218</b>
   */
  BT_PAIRING(218),
  /**
   * Bluetooth pairing error<br>
   * Code => <b>219</b>
   */
  BT_PAIRING_ERROR_DIALOG(219),
  /**
   * Loading file CTL<br>
   * Code => <b>220</b>
   */
  CTL_FILE_LOADING(220),
  /**
   * Duplicate transaction prompting (Y/N)<br>
   * Code => <b>221</b>
   */
  DUPLICATE_TRANSACTION(221),
  /**
   * Loading file TERM<br>
   * Code => <b>222</b>
   */
  TERMINAL_FILE_LOADING(222),
  /**
   * BT Discovery Mode<br>
   * Code => <b>223</b>
   */
  BT_DISCOVERY_MODE(223),
  /**
   * BT Discovery QR Code entry<br>
   * Code => <b>224</b>
   */
  BT_DISCOVERY_QR_CODE_ENTRY(224),
  /**
   * BT Pairing QR Code Mode<br>
   * Code => <b>225</b>
   */
  BT_PAIRING_QR_CODE_MODE(225),
  /**
   * Loading data<br>
   * Code => <b>226</b>
   */
  LOADING_DATA(226),
  /**
   * Sending notification(s)<br>
   * Code => <b>227</b>
   */
  SENDING_NOTIFICATION(227),
  /**
   * Select a store<br>
   * Code => <b>228</b>
   */
  MULTIPLE_STORE(228),
  /**
   * Is this store correct? (Y/N)<br>
   * Code => <b>229</b>
   */
  CONFIRMATION_STORE(229),
  /**
   * Terminal migration question<br>
   * Code => <b>230</b>
   */
  TERMINAL_MIGRATE_QUESTION(230),
  /**
   * Terminal file loaded<br>
   * Code => <b>231</b>
   */
  TERMINAL_FILE_LOADED(231),
  /**
   * CVV request prompted
   * Code => <b>232</b>
   */
  CVV_ENTRY(232),
  /**
   * No ticket available
   * Code => <b>233</b>
   */
  NO_TICKET_AVAILABLE(233),
  /**
   * Confirmation question
   * Code => <b>234</b>
   */
  CONFIRM_QUESTION(234),
  
  /**
   * Reservation references request prompted
   * Code => <b>239</b>
   */
  RESERVATION_REFERENCE(239),
  
  /**
   * Card number request prompted
   * Code => <b>240</b>
   */
  CARD_NUMBER_ENTRY(240),
  
  /**
   * Download in progress
   * Code => <b>241</b>
   */
  DOWNLOAD_IN_PROGRESS_2(241),
  
  /**
   * End of validity request prompted
   * Code => <b>242</b>
   */
  END_OF_VALIDITY_ENTRY(242),
  
  /**
   * Do you want to try printing again? (Y/N)<br>
   * Code => <b>248</b>
   */
  ISSUE_DURING_REPRINT(248),
  /**
   * Reprint not possible, transaction result not available<br>
   * Code => <b>249</b>
   */
  REPRINT_NOT_POSSIBLE(249),
  /**
   * Do you want to do a REPRINT? (Y/N)<br>
   * Code => <b>250</b>
   */
  REPRINT_NEEDED(250),
  /**
   * Login failed<br>
   * Code => <b>252</b>
   */
  LOGIN_FAILED(252),
  /**
   * Login succesful<br>
   * Code => <b>253</b>
   */
  LOGIN_SUCCESSFUL(253),
  /**
   * Report failed<br>
   * Code => <b>254</b>
   */
  REPORT_FAILED(254),
  /**
   * Request failed<br>
   * Code => <b>255</b>
   */
  REQUEST_FAILED(255),
  /**
   * Invalid identifier<br>
   * Code => <b>256</b>
   */
  INVALID_IDENTIFIER(256),
  /**
   * Card not read<br>
   * Code => <b>257</b>
   */
  CARD_NOT_READ(257),
  /**
   * Swipe your merchant card<br>
   * Code => <b>258</b>
   */
  MERCHANT_CARD(258),
  /**
   * Authentication in progress<br>
   * Code => <b>259</b>
   */
  AUTHENTICATION_IN_PROGRESS(259),
  /**
   * Report in progress<br>
   * Code => <b>260</b>
   */
  REPORT_IN_PROGRESS(260),
  /**
   * Unknown terminal<br>
   * Code => <b>261</b>
   */
  UNKNOWN_TERMINAL(261),
  /**
   * Unknown hardware<br>
   * Code => <b>262</b>
   */
  UNKNOWN_HARDWARE(262),
  /**
   * Unknown store<br>
   * Code => <b>263</b>
   */
  UNKNOWN_STORE(263),
  /**
   * Store without contract<br>
   * Code => <b>264</b>
   */
  STORE_WITHOUT_CONTRACT(264),
  /**
   * Inactive terminal<br>
   * Code => <b>265</b>
   */
  INACTIVE_TERMINAL(265),
  /**
   * Connection failed<br>
   * Code => <b>266</b>
   */
  CONNECTION_FAILED(266),
  /**
   * Connection successful<br>
   * Code => <b>267</b>
   */
  CONNECTION_SUCCESSFUL(267),
  /**
   * Unknown error<br>
   * Code => <b>268</b>
   */
  UNNOWN_ERROR(268),
  /**
   * Certificate issue<br>
   * Code => <b>270</b>
   */
  CERTIFICATE_ISSUE(270), 
  /**
   * Updating application under way.<br>
   * Code => <b>271</b>
   */
  UPDATING_APPLICATION(271),
  /**
   * Application update failure.<br>
   * Code => <b>272</b>
   */
  APPLICATION_UPDATE_FAILURE(272), 
  /**
   * Application update DEACTIVATED.<br>
   * Code => <b>273</b>
   */
  APPLICATION_UPDATE_DEACTIVATED(273),
  /**
   * Network issue<br>
   * Code => <b>274</b>
   */
  NETWORK_ISSUE_BIS(274),
  /**
   * Incorrect message<br>
   * Code => <b>275</b>
   */
  INCORRECT_MESSAGE_BIS(275),
  /**
   * Invalid merchant<br>
   * Code => <b>276</b>
   */
  INVALID_MERCHANT(276),
  /**
   * Invalid account or password<br>
   * Code => <b>277</b>
   */
  ACCOUNT_OR_PASSWORD_INVALID(277),
  /**
   * Account blocked<br>
   * Code => <b>278</b>
   */
  ACCOUNT_BLOCKED(278),
  /**
   * Please Log in first<br>
   * Code => <b>279</b>
   */
  LOGIN_NEEDED(279),
  /**
   * Required parameter is empty<br>
   * Code => <b>280</b>
   */
  EMPTY_PARAMETER(280),
  /**
   * Invalid PAN<br>
   * Code => <b>281</b>
   */
  INVALID_PAN(281),
  /**
   * Invalid date<br>
   * Code => <b>282</b>
   */
  INVALID_DATE(282),
  /**
   * Transaction approved<br>
   * Code => <b>283</b>
   */
  APPROVED(283),
  /**
   * Transaction refused<br>
   * Code => <b>284</b>
   */
  DECLINED(284),
  /**
  * POS communication failure<br>
  * Code => <b>285</b>
  */
  POS_COMMUNICATION_FAILURE(285);
  
  private int code;

  private MessageCode(int code) {
    this.code = code;
  }

  /**
   * The fixed numeric value, independent of declaration order.
   */
  public final int getCode() {
    return code;
  }

  /**
   * Linear scan that returns the first constant with this code. A null or unlisted code returns
   * null.
   */
  public static MessageCode fromCode(Integer code) {
    // Guards the comparison below, which unboxes code and would throw on null.
    if (code != null)
      for (MessageCode x : values())
        if (x.code == code)
          return x;
    return null;
  }
}
