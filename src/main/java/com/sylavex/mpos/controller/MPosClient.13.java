package com.sylavex.mpos.controller;
import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BufferingLogger;
import com.sylavex.NepClientExtended;
import com.sylavex.PrefStore;
import com.sylavex.TerminalAppContext;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import java.math.BigDecimal;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {
	private static String version = "2.0.7-a";

	final private static Logger logger = BufferingLogger.instance;
	private AbstractMessageThread cardReader;
	private String orderID;
	private boolean awaitingUsbPermission = false;

	private String askMerchantID(String customMerchantId) {
	    String merchantId = null;
	    try {
	        XPDERequest data =
	                XpdeRequestBuilder.createMerchantViewRequest(customMerchantId);
	        XPDEResponse response = nepwebClient.send(data);
	        Status status = response.responseBody.globalStatus;
	        if (status.result
	                .contentEquals(ResultEnumeration.SUCCESS.value)) {
	            List<Row> rows = response.responseBody.getDataResponse.body.rowList;
	            if (rows.isEmpty())
	                return null;
	            List<RowField> fields = rows.get(0).fieldList;
	            String brandLabel = null, merchantName = null;
	            for (RowField rowField : fields) {
	                switch (rowField.id) {
	                    case "merchantIdentifier":
	                        merchantId = rowField.val;
	                        break;
	                    case "merchantLabel":
	                        merchantName = rowField.val;
	                        break;
	                    case "brandLabel":
	                        brandLabel = rowField.val;
	                        break;
	                }
	            }
	            if ((merchantId != null) && !merchantId.contentEquals("KERNEL") &&
	                    (brandLabel != null) && (merchantName != null)) {
	                nepwebClient.appContext.merchantIdentifier = merchantId;
	                PrefStore.putPreference(context, "merchantID", customMerchantId);
	                saveContextParameter(nepwebClient.appContext);
	            } else
	                merchantId = null;
	        } else { // Store extended result
	            nepwebClient.appContext.extendedResultList =
	                    XpdeRequestBuilder.getExtendedResultCodes(response);
	        }
	    } catch (Exception e) {
	        if (logger.isLoggable(Level.SEVERE))
	            logger.severe("askMerchantID() " + e);
	        merchantId = null;
	        e.printStackTrace();
	    }
	    return merchantId;
	}

	private void saveContextParameter(TerminalAppContext appCtx) throws Exception {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("saveContextParameter()");
	    if (context == null)
	        throw new Exception(
	                "The application context given to the library is null.");
	    if (appCtx == null)
	        throw new Exception("The appContext is null.");

	    // Save merchantId
	    String merchantId = appCtx.merchantIdentifier;
	    if (merchantId != null) {
	        // Sometimes merchant is xxx_yyy_zzzzzz
	        // and should be xxx_yyy
	        String[] fields = merchantId.split("_");
	        if (fields.length > 2)
	            merchantId = fields[0] + "_" + fields[1];
	        PrefStore.putPreference(context, "merchantIdentifier", merchantId);
	    }

	    // Save nlpa
	    BigDecimal nlpa = appCtx.posNumber;
	    if (nlpa != null)
	        PrefStore.putPreference(context, "nlpa", nlpa.toString());
	}

	private void loadContextParameter(TerminalAppContext appContext) throws Exception {
	    if (logger.isLoggable(Level.INFO))
	        logger.info("loadContextParameter()");
	    if (context == null)
	        throw new Exception(
	                "The application context given to the library is null.");
	    if (appContext == null) {
	        throw new Exception("The appContext is null.");
	    }
	    try {
	        // Retrieve merchantId
	        String merchantId = PrefStore.getPreference(context, "merchantIdentifier", null);
	        appContext.merchantIdentifier = merchantId;
	        // Retrieve nlpa
	        String nlpaString = PrefStore.getPreference(context, "nlpa", null);
	        if ((nlpaString != null) && (!nlpaString.isEmpty()))
	            appContext.posNumber = new BigDecimal(nlpaString);
	    } catch (Exception e) {
	        if (logger.isLoggable(Level.SEVERE))
	            logger.severe("Unable to retreive context parameters");
	    }
	}

	private byte[] getEncryptedMerchantCode(int index) {
	    try {
	        // Build the merchant code request
	        StringBuilder command = new StringBuilder();
	        command.append('\u0002');
	        command.append(52);
	        command.append(index);
	        command.append(2);
	        command.append("DB");
	        command.append('\u0003');
	        command.append('\f');
	        ApduCommand acApdu = new ApduCommand(
	                true,
	                command.toString().getBytes()
	        );
	        // Send APDU, the reader acknowledges with 0x06
	        Byte res = cardReader.sendMessage(acApdu);
	        if ((res != null) && (res == 0x06)) {
	            ApduCommand apdu = cardReader.receiveMessage(60000L);
	            if (apdu.length() >= 43)
	                return apdu.data;
	        }
	        return null;
	    } catch (Exception e) {
	        logger.severe("Unable to retreive Encrypted Merchant Code");
	        return null;
	    }
	}

	public static Logger getLogger() {
	    return logger;
	}
}
