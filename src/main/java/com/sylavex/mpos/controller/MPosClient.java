package com.sylavex.mpos.controller;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.sylavex.AbstractMessageThread;
import com.sylavex.BufferingLogger;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.NepClientExtended;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.TerminalInfoRequest;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.sylavex.NepWebClient;
import com.sylavex.TerminalAppContext;
import com.sylavex.PrefStore;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.BluetoothConnector;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.ApduCommand;
import com.sylavex.TerminalSession;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import com.sylavex.PaymentTransaction;
import com.sylavex.HexCodec;
import com.sylavex.TransactionDecision;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import com.sylavex.FrameBuilder;
import com.sylavex.TerminalFrameParser;
import com.sylavex.UsbClient;
import com.sylavex.UsbPermissionReceiver2;
import com.sylavex.UsbTerminalDevice;
import java.util.Iterator;
import java.util.Set;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Looper;
import com.sylavex.BluetoothClientThread;
import com.sylavex.StatusCodes;
import com.sylavex.TlvData;
import com.sylavex.TlvElement;
import java.net.SocketTimeoutException;
import com.sylavex.SwitchMapHolder;
import com.sylavex.ByteBitSet;
import com.sylavex.PaymentTypes;
import com.sylavex.AmountFormatter;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.BitMask;
import com.sylavex.TerminalCapability;
import com.sylavex.TerminalConstants;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import java.math.BigDecimal;

public class MPosClient extends NepClientExtended {
	
	// Version library
	private static String version = "2.0.7-a";
	/** Get revision **/
	private static String revisionSuffix = "-REV20443";
	/*
	 * **************************************************************************
	 * ************************************************************************
	 * Constantes
	 * *************************************************************************
	 * *************************************************************************
	 */
	
	private static final Logger logger = BufferingLogger.instance;
	
	private static final boolean debugEnabled = false;
	private static final boolean traceEnabled = false;
	private static final boolean debug = false;
	
	/*
	 * **************************************************************************
	 * ************************************************************************
	 * Données membres
	 * *************************************************************************
	 * *************************************************************************
	 */

	private AbstractMessageThread cardReader;
	
	private BluetoothDevice bluetoothDevice;
	private UsbDevice usbDevice;
	/** Sylavex **/
	private String terminalId;
	private String merchantId;
	/**
	 * Filled from the status reply's data field; getNormalizedVersion reads it as the reader
	 * version string.
	 */
	private String cardType;
	private String currentTransactionId;
	private String clientId;
	
	private boolean cardReaderConnected = false;
	
	private boolean initialized = false;
	
	// Flags
	private boolean busy; 	// Variable qui contient l'état du lecteur (libre: false, occupé: true)
	
	private boolean cardRemoved;
	
	private boolean cardInserted;
	
	private boolean busy2;
	
	private boolean cardExpired;
	
	private boolean cardNotYetValid;
	
	private boolean bluetoothDisabled = false;
	
	/**
	 * Holds the chosen reader name and outlives a single connect call.
	 */
	private String pendingMessage = null;
	
	private boolean paused;
	
	private boolean differedDebitBlocked;
	
	private boolean aidUnknown;
	
	private boolean allowBluetooth = false;
	
	private String[] nepwebUrls;
	
	private LoadBalancingAlgorithm loadBalancing;

	/**
	 * Static fields are shared by every MPosClient instance in the process, not held per client.
	 */
	/** Risk Management **/
	/**
	 * Shared by all instances. When set, a bit in it triggers the TVR prompts even if the
	 * transaction's own tacDenial lacks that bit.
	 */
	private static byte[] defaultTacDenial = null;
	
	private static byte[] emvCache = null;
	
	/**
	 * Static, so every client instance shares one receiver and one permission intent.
	 */
	private static BroadcastReceiver usbPermissionReceiver;
	private static PendingIntent permissionIntent;
	private boolean awaitingUsbPermission = false;
	
	private boolean onlineMode = false;
	
	private boolean displayPending = false;

	// List of labels about validation buttons
	/**
	 * The single-label answer set for the MAC error notice. The update questions use their own
	 * local two-label arrays.
	 */
	/**
	 * Single label used by the forbidden-card capture prompt.
	 */
	private final String[] validateLabels = new String[] {"VALIDER"};

	/**
	 * Suffix of the per-reader settings file "<reader name>-EmvSettings.dat". It is also a
	 * preference key, cleared when a new merchant ID is entered.
	 */
	private static final String EMV_SETTINGS_FILE = "EmvSettings.dat";
	
	/**
	 * Mode normal
	 * @param callback     the callback implementation with the feedbacks
	 * @param logger       the logger implementation
	 * @param forceBlueetoph     enables the buffering logger
	 * @param context      the application context
	 */
	@Deprecated
	public MPosClient(UICallback callback, Logger logger, boolean forceBlueetoph, Context context) {
		// Same as the full constructor with online mode and pending-message display both off.
		initialize(callback, logger, forceBlueetoph, context, false, false);
	}
	
	/**
	 * Mode online activable
	 * @param callback     the callback implementation with the feedbacks
	 * @param logger       the logger implementation
	 * @param forceBlueetoph     enables the buffering logger
	 * @param context      the application context
	 * @param onlineMode  the online mode flag
	 */
	@Deprecated
	public MPosClient(UICallback callback, Logger logger, boolean forceBlueetoph, Context context, boolean onlineMode) {
		// Same as the full constructor with pending-message display off.
		initialize(callback, logger, forceBlueetoph, context, onlineMode, false);
	}
	
	/**
	 * Mode online activable et affichage message
	 * @param callback     the callback implementation with the feedbacks
	 * @param logger       the logger implementation
	 * @param forceBlueetoph     enables the buffering logger
	 * @param context      the application context
	 * @param onlineMode  the online mode flag
	 * @param displayPending  the display pending flag
	 */
	public MPosClient(UICallback callback, Logger logger, boolean forceBlueetoph, Context context, boolean onlineMode, boolean displayPending) {
		initialize(callback, logger, forceBlueetoph, context, onlineMode, displayPending);
	}
	
	/**
	 * Initializes the client
	 * @param callback     the callback implementation with the feedbacks
	 * @param logger   the logger implementation
	 * @param forceBlueetoph     enables the buffering logger
	 * @param context      the application context
	 * @param onlineMode  the online mode flag
	 * @param displayPending  the display pending flag
	 */
	private void initialize(UICallback callback, Logger logger, boolean forceBlueetoph, Context context,  boolean onlineMode, boolean displayPending) {
		// extendedCallback is set only when the callback also implements UIExtendedCallback and is
		// null otherwise, so its users must check for null.
		this.uiCallback = callback;
		if (callback instanceof UIExtendedCallback) {
			this.extendedCallback = (UIExtendedCallback) callback;
		} else {
			this.extendedCallback = null;
		}
		this.context = context;
		
		// Delegate to the provided logger and enable buffering only when requested
		if(forceBlueetoph) {
			BufferingLogger.setDelegate(logger);
			BufferingLogger.enableBuffer();
		} else {
			BufferingLogger.setDelegate(null);
		}
		
		// Level.ALL is the lowest level, so the version line is written only when the logger is
		// configured to accept everything.
		if(logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Sylavex Android MPOS library: " + MPosClient.version+MPosClient.revisionSuffix);
		}
		
		this.onlineMode = onlineMode;
		this.displayPending = displayPending;
	}
	
	/**
	 * Split and process incoming requests (method of Runnable)
	 */
	@Override
	public void run() {
		try {
			while (true) {
				while (!requestQueue.isEmpty()) {
					// remove(0) keeps first-in, first-out order.
					SylavexRequest request = requestQueue.remove(0);
					
					MPosClient mposClient = this;
						try {
							// Logging sits in its own try so a failing toString() cannot stop the
							// request from being handled.
							if(mposClient.logger != null && logger.isLoggable(Level.INFO)) {
								mposClient.logger.info(request.toString());
							}
						} catch(Exception ignored) {
						}

						// Specific pool management for a login request
						if (request instanceof LoginRequest) {
							LoginRequest loginRequest = (LoginRequest)request;
							
							String password = loginRequest.getPassword();
							
							// Handling of R3S3T_P@SSW0RD
							if(password != null && password.contentEquals("__R3S3T_P@SSW0RD__")) {
								// Make sure card reader connection is opened
								if(!mposClient.cardReaderConnected) {
									// Attempt a connection to the terminal
									// with the specified device or with a default "normal" procedure
									if (loginRequest.getConnectedTerminal() != null) {
										mposClient.cardReaderConnected = mposClient.connect(loginRequest.getConnectedTerminal(), loginRequest.silentMode);
									}
									else {
										mposClient.cardReaderConnected = mposClient.connect(null, loginRequest.silentMode);
									}
								}
								// Connection failure is reported to the login callback as ERROR
								// with the single error code 105, so the caller always gets a
								// loginEnded reply.
								if(!mposClient.cardReaderConnected) {
									ArrayList<Integer> errorCodes = new ArrayList<Integer>(1);
									errorCodes.add(Integer.valueOf(105));
									
									mposClient.uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorCodes, null, null, null, -1, null, null, 0, null));
								}
								else {
									processResetPasswordRequest(loginRequest, mposClient.terminalId, mposClient.cardType, getModelName(mposClient.cardType));
								}
							}
							// Handling of change password with specific key
							else if(loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
								// Make sure card reader connection is opened
								if(!mposClient.cardReaderConnected) {
									// Attempt a connection to the terminal
									// with the specified device or with a default "normal" procedure
									if (loginRequest.getConnectedTerminal() != null) {
										mposClient.cardReaderConnected = mposClient.connect(loginRequest.getConnectedTerminal(), loginRequest.silentMode);
									}
									else {
										mposClient.cardReaderConnected = mposClient.connect(null, loginRequest.silentMode);
									}
								}
								if(!mposClient.cardReaderConnected) {
									ArrayList<Integer> errorCodes = new ArrayList<Integer>(1);
									errorCodes.add(Integer.valueOf(105));
									
									mposClient.uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorCodes, null, null, null, -1, null, null, 0, null));
								}
								else {
									processChangePasswordRequest(loginRequest, mposClient.terminalId, mposClient.cardType, getModelName(mposClient.cardType));
								}
							}
							else {
								// Any password or token without a marker takes the normal login
								// path, with no connection attempt made here.
								processLoginRequest((LoginRequest)request);
							}
						} else if (request instanceof TransactionRequest) {
							processTransactionRequest((TransactionRequest)request);
						} else if (request instanceof TerminalInfoRequest) {
							// Unlike the login branches, this connects with no preferred device
							// and passes allowBluetooth as the second argument.
							if(!mposClient.cardReaderConnected) {
								// Attempt a connection to the terminal
								// with the specified device or with a default "normal" procedure
								mposClient.cardReaderConnected = mposClient.connect(null, mposClient.allowBluetooth);
								
								// Real terminal details are reported only when the reader
								// connected and a non-empty terminal id is known. Otherwise every
								// text field carries the same placeholder.
								if(mposClient.cardReaderConnected && mposClient.terminalId != null && !mposClient.terminalId.isEmpty()) {
									// The third field joins merchant and terminal id without a
									// separator, e.g. "M1" + "T9" gives "M1T9". A null part
									// appears as the text "null".
									mposClient.uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(mposClient.cardType), mposClient.merchantId+mposClient.terminalId, mposClient.cardType, mposClient.currentTransactionId, 0));
								}
								else {
									mposClient.uiCallback.getTerminalInformationEnded(new TerminalInformation("Non disponible", "Non disponible", "Non disponible", "Non disponible", "Non disponible", 0));
								}
							} else {
								if(mposClient.logger != null && mposClient.logger.isLoggable(Level.ALL)) {
									mposClient.logger.info("The card reader connection should already be opened...");
								}
								
								mposClient.uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(mposClient.cardType), mposClient.merchantId+mposClient.terminalId, mposClient.cardType, mposClient.currentTransactionId, 0));
							}
						} else if (request instanceof GetDataRequest) {
							getModelName(mposClient.cardType);
							mposClient.processGetRequest((GetDataRequest)request, mposClient.terminalId, mposClient.cardType);
						} else if (request instanceof NotificationRequest) {
							getModelName(mposClient.cardType);
							mposClient.processNotificationRequest((NotificationRequest)request, mposClient.terminalId, mposClient.cardType);
						}
					
					// Warns when another request arrived while this one was being handled. The
					// inner loop will pick it up before waiting again.
					if (!requestQueue.isEmpty() && logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("[MPosClient] - run() there is already a waiting request !!!");
					}
				}
				// The queue is tested again under the monitor, so a request queued after the loop
				// above emptied it is not missed.
				synchronized (this) {
					while (requestQueue.isEmpty()) {
						wait();
					}
				}
			}
		} catch (InterruptedException e) {
			if(logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("[MPosClient] - Stopped");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(logger != null && logger.isLoggable(Level.SEVERE)) {
				logger.severe("[MPosClient] - " + e);
			}
		}
	}
	
	/**
	 * Process a request
	 * @param request a SylavexRequest object
	 */
	private void dispatchRequest(SylavexRequest request) {
		try {
			if(logger != null && logger.isLoggable(Level.INFO)) {
				logger.info(request.toString());
			}
		} catch(Exception ignored) {
		}
		
		// Specific pool management for a login request
		if (request instanceof LoginRequest) {
			LoginRequest loginRequest = (LoginRequest)request;
			
			String password = loginRequest.getPassword();
			
			// Handling of R3S3T_P@SSW0RD
			if(password != null && password.contentEquals("__R3S3T_P@SSW0RD__")) {
				// Make sure card reader connection is opened
				if(!cardReaderConnected) {
					// Attempt a connection to the terminal
					// with the specified device or with a default "normal" procedure
					if (loginRequest.getConnectedTerminal() != null) {
						cardReaderConnected = connect(loginRequest.getConnectedTerminal(), loginRequest.silentMode);
					}
					else {
						cardReaderConnected = connect(null, loginRequest.silentMode);
					}
				}
				if(!cardReaderConnected) {
					ArrayList<Integer> errorCodes = new ArrayList<Integer>(1);
					errorCodes.add(Integer.valueOf(105));
					
					uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorCodes, null, null, null, -1, null, null, 0, null));
				}
				else {
					processResetPasswordRequest(loginRequest, terminalId, cardType, getModelName(this.cardType));
				}
			}
			// Handling of change password with specific key
			else if(loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
				// Make sure card reader connection is opened
				if(!cardReaderConnected) {
					// Attempt a connection to the terminal
					// with the specified device or with a default "normal" procedure
					if (loginRequest.getConnectedTerminal() != null) {
						cardReaderConnected = connect(loginRequest.getConnectedTerminal(), loginRequest.silentMode);
					}
					else {
						cardReaderConnected = connect(null, loginRequest.silentMode);
					}
				}
				if(!cardReaderConnected) {
					ArrayList<Integer> errorCodes = new ArrayList<Integer>(1);
					errorCodes.add(Integer.valueOf(105));
					
					uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorCodes, null, null, null, -1, null, null, 0, null));
				}
				else {
					processChangePasswordRequest(loginRequest, terminalId, cardType, getModelName(this.cardType));
				}
			}
			else {
				processLoginRequest((LoginRequest)request);
			}
		} else if (request instanceof TransactionRequest) {
			processTransactionRequest((TransactionRequest)request);
		} else if (request instanceof TerminalInfoRequest) {
			if(!cardReaderConnected) {
				// Attempt a connection to the terminal
				// with the specified device or with a default "normal" procedure
				cardReaderConnected = this.connect(null, allowBluetooth);
				
				if(cardReaderConnected && terminalId != null && !terminalId.isEmpty()) {
					uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(this.cardType), merchantId+terminalId, cardType, currentTransactionId, 0));
				}
				else {
					uiCallback.getTerminalInformationEnded(new TerminalInformation("Non disponible", "Non disponible", "Non disponible", "Non disponible", "Non disponible", 0));
				}
			} else {
				if(logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("The card reader connection should already be opened...");
				}
				
				uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(this.cardType), merchantId+terminalId, cardType, currentTransactionId, 0));
			}
		} else if (request instanceof GetDataRequest) {
			getModelName(this.cardType);
			processGetRequest((GetDataRequest)request, terminalId, cardType);
		} else if (request instanceof NotificationRequest) {
			getModelName(this.cardType);
			processNotificationRequest((NotificationRequest)request, terminalId, cardType);
		}
	}
	
	/**
	 * With an explicit terminal, only its own connectivity is tried, and a failure does not fall
	 * back to the other transport. Connectivity values other than USB and BT return false. Without
	 * a terminal, USB is tried first and Bluetooth only if USB fails.
	 */
	private boolean connect(ConnectedTerminal connectedTerminal, boolean isBluetoothEnabled) {
		// Attempt a connection to the device using the parameterized device
		if(connectedTerminal != null) {
			// Attempt a connection though the specified USB device
			if(connectedTerminal.getConnectivity() == Connectivity.USB) {
				if(connectUsbReader()){
					return true;
				}
			}
			// Attempt a connection though the specified Bluetooth device
			else if(connectedTerminal.getConnectivity() == Connectivity.BT) {
				if(connectBluetoothReader(connectedTerminal, isBluetoothEnabled)){
					return true;
				}
			}
		}
		// Attempt a "default" connection
		else {
			// Attempt a connection though USB
			if(connectUsbReader()){
				return true;
			}
			// Attempt a connection though Bluetooth
			else if(connectBluetoothReader(null, isBluetoothEnabled)){
				return true;
			}
		}
		
		// Couldn't find nor open a device
		return false;
	}
	
	/**
	 * Connects on demand like the terminal-information request and always replies through
	 * getTerminalInformationEnded, with either real details or placeholders.
	 */
	private void sendPrintCommand() {
		if(!cardReaderConnected) {
			// Attempt a connection to the terminal
			// with the specified device or with a default "normal" procedure
			cardReaderConnected = this.connect(null, allowBluetooth);
			
			if(cardReaderConnected && terminalId != null && !terminalId.isEmpty()) {
				uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(this.cardType), merchantId+terminalId, cardType, currentTransactionId, 0));
			}
			else {
				uiCallback.getTerminalInformationEnded(new TerminalInformation("Non disponible", "Non disponible", "Non disponible", "Non disponible", "Non disponible", 0));
			}
		} else {
			if(logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("The card reader connection should already be opened...");
			}
			
			uiCallback.getTerminalInformationEnded(new TerminalInformation("Spire Payments", getModelName(this.cardType), merchantId+terminalId, cardType, currentTransactionId, 0));
		}
	}
	
	/**
	 * Maps the start of cardType to a display name, with or without a leading "t". For example
	 * "t3.1" and "3.1" give the same name. "20.x" does not match "2." because the second character
	 * differs, so the order of the tests does not matter. Null input returns null, and an
	 * unmatched prefix returns "Unknown version".
	 */
	private static String getModelName(String cardType) {
		if(cardType == null) {
			return null;
		}
		
		String modelName;
		
		if(cardType.startsWith("t2.") || cardType.startsWith("2.")) {
			modelName = "SPm2";
		}
		else if(cardType.startsWith("t3.") || cardType.startsWith("3.")) {
			modelName = "PosMate Smart B";
		}
		else if(cardType.startsWith("t4.") || cardType.startsWith("4.")) {
			modelName = "SPm20";
		}
		else if(cardType.startsWith("t20.") || cardType.startsWith("20.")) {
			modelName = "SPm3";
		}
		else if(cardType.startsWith("t02.") || cardType.startsWith("02.")) {
			modelName = "SPm3";
		}
		else {
			modelName = "Unknown version";
		}
		
		return modelName;
	}
	



    /**
     * Processes a login request: connects the card reader, authenticates at the server,
     * updates the parameter files of the card reader and notifies the UI of the result.
     *
     * @param loginRequest The login request.
     */
    private void processLoginRequest(final LoginRequest loginRequest) {

        if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Processing login request...");

        boolean error = false;
        // Reset so that any exit before a client is built falls into the error branch at the end.
        this.nepwebClient = null;
        boolean spm20Migration = false;
        boolean spm20Client = false;

        // silentMode both enables Bluetooth for connect() and makes boot and firmware updates
        // start without asking the user.
        allowBluetooth = loginRequest.silentMode;

        // An open connection is reused. connect() runs only when none is open, with the terminal
        // from the request when one is given.
        if (!cardReaderConnected) {

            if (loginRequest.getConnectedTerminal() != null) {

                cardReaderConnected = connect(loginRequest.getConnectedTerminal(), allowBluetooth);

            } else {

                cardReaderConnected = connect(null, allowBluetooth);
            }

        } else {

            if (logger != null && logger.isLoggable(Level.ALL))
                logger.info("The card reader connection should already be opened...");
        }

        //CASE WHERE A CARD READER (BLUETOOTH/FTAD) IS CONNECTED
        if (cardReaderConnected && terminalId != null && !terminalId.isEmpty()) {

            // This block runs only when the reader is connected and has reported a terminal ID.
            // Otherwise the error branch reports a reader connection failure.
            nepwebUrls = loginRequest.getNepwebUrlList();
            loadBalancing = loginRequest.getLoadBalancingAlgorithm();

            //CASE WHERE NEPWEB URLS ARE GIVEN
            if (nepwebUrls.length > 0) {

                //CREATING THE SERVER CLIENT
                nepwebClient = new NepWebClient(nepwebUrls, loadBalancing.code, context, displayPending);

                // Any exception in the login sequence is caught at the end of this try. It sets
                // error and is reported through the single loginEnded call below.
                try {

                    //UPDATE UI
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                            "V\u00e9rification des param\u00e8tres EMV...",
                            MessageCode.EMV_SETTINGS_CHECK);
                    uiCallback.postUIRequest(uiRequest);

                    //LOAD EMV SETTINGS
                    TerminalSession session = loadEmvSettings(getReaderName());

                    //UPDATE UI
                    uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification NepSA serveur...",
                            MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
                    uiCallback.postUIRequest(uiRequest);

                    // allowMigration is false for every listed reader version and for a null,
                    // empty or unrecognised version. It is true only for a "2." or "4." version
                    // that is not listed. For example, "2.30.53b" gives false, "2.30.54" gives
                    // true and "5.1" gives false. The flag is sent in the init request and gates
                    // the terminal.cfg download below.
                    String cardReaderVersion = getNormalizedVersion();
                    boolean allowMigration = false;

                    if (cardReaderVersion != null && !cardReaderVersion.isEmpty()) {

                        if (cardReaderVersion.startsWith("2.")) {
                            if (cardReaderVersion.contentEquals("2.30.36") ||
                                    cardReaderVersion.contentEquals("2.30.37") ||
                                    cardReaderVersion.contentEquals("2.30.38") ||
                                    cardReaderVersion.contentEquals("2.30.39") ||
                                    cardReaderVersion.contentEquals("2.30.41") ||
                                    cardReaderVersion.contentEquals("2.30.43") ||
                                    cardReaderVersion.contentEquals("2.30.44") ||
                                    cardReaderVersion.contentEquals("2.30.44b") ||
                                    cardReaderVersion.contentEquals("2.30.44c") ||
                                    cardReaderVersion.contentEquals("2.30.45") ||
                                    cardReaderVersion.contentEquals("2.30.46") ||
                                    cardReaderVersion.contentEquals("2.30.47") ||
                                    cardReaderVersion.contentEquals("2.30.48o") ||
                                    cardReaderVersion.contentEquals("2.30.49") ||
                                    cardReaderVersion.contentEquals("2.30.4a") ||
                                    cardReaderVersion.contentEquals("2.30.4b") ||
                                    cardReaderVersion.contentEquals("2.30.4c") ||
                                    cardReaderVersion.contentEquals("2.30.4d") ||
                                    cardReaderVersion.contentEquals("2.30.4f") ||
                                    cardReaderVersion.contentEquals("2.30.50") ||
                                    cardReaderVersion.contentEquals("2.30.53") ||
                                    cardReaderVersion.contentEquals("2.30.53a") ||
                                    cardReaderVersion.contentEquals("2.30.53b")) {

                                allowMigration = false;

                            } else {

                                allowMigration = true;
                            }

                        } else if (cardReaderVersion.startsWith("4.")) {
                            if (cardReaderVersion.contentEquals("4.0.8") ||
                                    cardReaderVersion.contentEquals("4.0.10") ||
                                    cardReaderVersion.contentEquals("4.0.11") ||
                                    cardReaderVersion.contentEquals("4.0.13") ||
                                    cardReaderVersion.contentEquals("4.0.15") ||
                                    cardReaderVersion.contentEquals("4.0.21") ||
                                    cardReaderVersion.contentEquals("4.0.22") ||
                                    cardReaderVersion.contentEquals("4.0.24") ||
                                    cardReaderVersion.contentEquals("4.0.25") ||
                                    cardReaderVersion.contentEquals("4.0.26") ||
                                    cardReaderVersion.contentEquals("4.0.27") ||
                                    cardReaderVersion.contentEquals("4.0.34a") ||
                                    cardReaderVersion.contentEquals("4.0.34f") ||
                                    cardReaderVersion.contentEquals("4.0.34g") ||
                                    cardReaderVersion.contentEquals("4.0.35") ||
                                    cardReaderVersion.contentEquals("4.0.36") ||
                                    cardReaderVersion.contentEquals("4.0.39") ||
                                    cardReaderVersion.contentEquals("4.0.40") ||
                                    cardReaderVersion.contentEquals("4.0.40a") ||
                                    cardReaderVersion.contentEquals("4.0.40a1") ||
                                    cardReaderVersion.contentEquals("4.0.40b") ||
                                    cardReaderVersion.contentEquals("4.0.41") ||
                                    cardReaderVersion.contentEquals("4.0.41a") ||
                                    cardReaderVersion.contentEquals("4.0.41b") ||
                                    cardReaderVersion.contentEquals("4.0.42") ||
                                    cardReaderVersion.contentEquals("4.0.43")) {

                                allowMigration = false;

                            } else {

                                allowMigration = true;
                            }
                        }
                    }

                    String preferenceMerchantId = PrefStore.getPreference(context, "merchantID", "");

                    // The merchant identifier is resolved in one of three ways. A username login
                    // takes it from the request. Otherwise the stored identifier is reused, but
                    // only when the stored merchant ID equals the requested one. In any other case
                    // the stored login data are cleared and the identifier is asked for again.
                    String merchantIdentifier;

                    //RESOLVING THE MERCHANT IDENTIFIER
                    if (loginRequest.getUsername() != null) {

                        //CASE BY USERNAME
                        BufferingLogger.instance.info("processLoginRequest(), login with user");

                        merchantIdentifier = loginRequest.getMerchantId();

                    } else if (preferenceMerchantId != null && !preferenceMerchantId.isEmpty()
                            && preferenceMerchantId.contentEquals(loginRequest.getMerchantId())) {

                        //CASE BY MERCHANT ID ALREADY STORED
                        BufferingLogger.instance.info("processLoginRequest(), login with merchantId stored");

                        // Defaults to null when nothing was stored, and that null is sent as is in
                        // the init request.
                        merchantIdentifier = PrefStore.getPreference(context, "merchantIdentifier", null);

                        nepwebClient.listener = new TerminalAppContext(
                                null,
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );

                    } else {

                        //CASE BY MERCHANT ID NOT YET STORED
                        BufferingLogger.instance.info("processLoginRequest(), login with merchantId not yet stored");

                        //INITIALIZE PREFERENCES
                        PrefStore.putPreference(context, "userName", "");
                        // These preferences are cleared before the new merchant is confirmed, so a
                        // cancelled request below still leaves them empty.
                        PrefStore.putPreference(context, "merchantID", "");
                        PrefStore.putPreference(context, "merchantIdentifier", "");
                        PrefStore.putPreference(context, "nlpa", "");
                        PrefStore.putPreference(context, EMV_SETTINGS_FILE, "");

                        //CREATING THE CONNECTION CONTEXT
                        nepwebClient.listener = new TerminalAppContext(
                                null,
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );

                        //ASK FOR MERCHANT ID FOR CARD
                        merchantIdentifier = askMerchantID(loginRequest.getMerchantId());

                        // A null identifier ends the login at once with an ERROR result and
                        // SYS_NOTHING. The return skips the final error handling, so logoff() is
                        // not called and the reader connection stays open.
                        if (merchantIdentifier == null) {

                            List<Integer> extendedResultList = new ArrayList<Integer>();
                            extendedResultList.add(Integer.valueOf(ExtendedResult.SYS_NOTHING.getCode()));

                            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value,
                                    extendedResultList, loginRequest.getToken(), null, null,
                                    -1, null, null, 0, null));

                            return;
                        }
                    }

                    //CHECK PARAMETERS
                    XPDERequest initRequest = XpdeRequestBuilder.createInitRequest(
                            terminalId,
                            cardType,
                            merchantId,
                            currentTransactionId,
                            loginRequest.getUsername(),
                            loginRequest.getPassword(),
                            "fr",
                            loginRequest.getToken(),
                            merchantIdentifier,
                            session.firstHeader,
                            session.secondHeader,
                            session.thirdHeader,
                            session.fourthHeader,
                            session.fifthHeader,
                            version,
                            revisionSuffix,
                            clientId,
                            allowMigration
                    );

                    // For a username login the context is built only after this call.
                    // applyResponse below writes into whichever object is set at that point, so
                    // that assignment has to stay before it.
                    XPDEResponse response = callWebMethod(initRequest);

                    //CASE BY USERNAME
                    if (loginRequest.getUsername() != null) {

                        //STORE CONNECTED USER INFORMATION
                        nepwebClient.listener = new TerminalAppContext(
                                loginRequest.getUsername(),
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );
                    }

                    //UPDATING STATUS PARAMETERS (PARAMETER FILES STATUS, OPTIONS ...)
                    nepwebClient.listener.applyResponse(response);

                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.info(nepwebClient.listener.describe());

                    // downloaded triggers saving the headers to the settings file, and restart
                    // triggers the reader reboot. A currency update sets downloaded only, so on
                    // its own it never forces a restart.
                    boolean downloaded = false;
                    boolean restart = false;

                    //DOWNLOADING EMV AID (APPLICATION IDENTIFIER) PARAMETER FILE
                    if (nepwebClient.listener.emvIccAidTableIndex > 0) {

                        //UPDATE UI
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement du fichier f:\\iccapp.cfg...",
                                MessageCode.AID_FILE_LOADING);
                        // The last argument of downloadFile differs for each file kind: 1 for the
                        // AID file, 2 for keys, 4 for contactless, 5 for terminal configuration, 3
                        // for boot and 6 for firmware.
                        uiCallback.postUIRequest(uiRequest);

                        //DOWNLOAD FIRST PARAMETER FILE
                        downloadFile("f:\\iccapp.cfg", nepwebClient.listener.emvIccAidTableIndex,
                                1, initRequest, 1);

                        //IF A PARAMETER FILE HEADER HAS BEEN UPDATED
                        if (nepwebClient.listener.emvIccAidParameterFile != null) {

                            //PERSIST UPDATED PARAMETER FILE
                            session.firstHeader = nepwebClient.listener.emvIccAidParameterFile;
                            // The session header changes only when the download left a new header
                            // in the listener. Without one, nothing is marked for saving or
                            // restart.
                            downloaded = true;
                            restart = true;
                        }

                        // Sent after each download, whether or not a new header came back.
                        sendStandBy();

                    } else {

                        // A positive index means the server has a newer file to load. Otherwise
                        // the header read from the settings file is copied into the listener, so
                        // it describes what the reader already holds.
                        nepwebClient.listener.emvIccAidParameterFile = session.firstHeader;
                    }

                    //DOWNLOADING EMV KEYS PARAMETER FILE
                    if (nepwebClient.listener.emvIccKeyIndex > 0) {

                        //UPDATE UI
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement du fichier f:\\cakeys.cfg...",
                                MessageCode.KEY_FILE_LOADING);
                        uiCallback.postUIRequest(uiRequest);

                        //DOWNLOAD EMV KEYS PARAMETER FILE
                        downloadFile("f:\\cakeys.cfg", nepwebClient.listener.emvIccKeyIndex,
                                1, initRequest, 2);

                        //IF A PARAMETER FILE HEADER HAS BEEN UPDATED
                        if (nepwebClient.listener.emvIccKeyParameterFile != null) {

                            //PERSIST UPDATED PARAMETER FILE
                            session.secondHeader = nepwebClient.listener.emvIccKeyParameterFile;
                            downloaded = true;
                            restart = true;
                        }

                        sendStandBy();

                    } else {

                        nepwebClient.listener.emvIccKeyParameterFile = session.secondHeader;
                    }

                    // The contactless file is handled only when the response carries transaction
                    // tags and the card type starts with t2., 2., t4. or 4. but not with one of
                    // the excluded prefixes. These are prefix tests, so "2.30.44c" and "4.0.34g"
                    // are excluded too, while "t4.0.35" passes. When this block is skipped, the
                    // session keeps its third header and the listener's contactless header is not
                    // filled from it.
                    if (nepwebClient.listener.transactionTags != null
                            && !nepwebClient.listener.transactionTags.isEmpty()
                            && (cardType.startsWith("t2.")
                            || cardType.startsWith("2.")
                            || cardType.startsWith("t4.")
                            || cardType.startsWith("4."))
                            && !cardType.startsWith("t2.30.43")
                            && !cardType.startsWith("2.30.43")
                            && !cardType.startsWith("t2.30.44")
                            && !cardType.startsWith("2.30.44")
                            && !cardType.startsWith("t4.0.27")
                            && !cardType.startsWith("4.0.27")
                            && !cardType.startsWith("t4.0.34")
                            && !cardType.startsWith("4.0.34")) {

                        //DOWNLOADING EMV CTL PARAMETER FILE IF NECESSARY
                        if (nepwebClient.listener.emvCtlIndex > 0) {

                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du fichier f:\\contactless.cfg...",
                                    MessageCode.CTL_FILE_LOADING);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\contactless.cfg", nepwebClient.listener.emvCtlIndex,
                                    1, initRequest, 4);

                            if (nepwebClient.listener.emvCtlParameterFile != null) {

                                session.thirdHeader = nepwebClient.listener.emvCtlParameterFile;
                                downloaded = true;
                                restart = true;
                            }

                            sendStandBy();

                        } else {

                            nepwebClient.listener.emvCtlParameterFile = session.thirdHeader;
                        }
                    }

                    //UPDATING THE CURRENCY LIST
                    String currencies = nepwebClient.listener.currencyList;

                    // Currencies have no file to download. A non-empty list from the server is
                    // kept with its header, and an empty one is replaced by the list saved in the
                    // session.
                    if (!currencies.isEmpty()) {

                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement des devises...",
                                MessageCode.CURRENCY_LOADING);
                        uiCallback.postUIRequest(uiRequest);

                        if (nepwebClient.listener.currencyParameterFile != null) {

                            session.fourthHeader = nepwebClient.listener.currencyParameterFile;
                            session.text = currencies;
                            downloaded = true;
                        }

                    } else {

                        nepwebClient.listener.currencyParameterFile = session.fourthHeader;
                        nepwebClient.listener.currencyList = session.text;
                    }

                    // terminal.cfg is handled only for readers whose version allowed migration
                    // above.
                    if (allowMigration) {

                        //DOWNLOADING THE TERMINAL CONFIGURATION PARAMETER FILE IF NECESSARY
                        if (nepwebClient.listener.terminalConfigIndex > 0) {

                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du fichier f:\\terminal.cfg...",
                                    MessageCode.TERMINAL_FILE_LOADING);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\terminal.cfg",
                                    nepwebClient.listener.terminalConfigIndex,
                                    1, initRequest, 5);

                            if (nepwebClient.listener.terminalConfigParameterFile != null) {

                                session.fifthHeader = nepwebClient.listener.terminalConfigParameterFile;
                                downloaded = true;

                                restart = true;
                            }

                            sendStandBy();

                        } else {

                            nepwebClient.listener.terminalConfigParameterFile = session.fifthHeader;
                        }
                    }

                    //DOWNLOADING THE BOOT FILE
                    int bootIndex = nepwebClient.listener.sectionIndex;
                    String bootFileName = nepwebClient.listener.sectionDescription;

                    if (bootIndex > 0) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Boot file update in progress...");

                        if (bootFileName != null) {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Client file name: " +
                                        bootFileName.toLowerCase(Locale.getDefault()));

                            // A file whose name contains "neptingspm20" marks an SPm20 client.
                            // Loading it turns the restart into a migration, which ends the login
                            // with SPM20_MIGRATION instead of reconnecting.
                            if (bootFileName.toLowerCase(Locale.getDefault())
                                    .contains("neptingspm20")) {

                                spm20Client = true;
                            }

                        } else {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Client file name is null");
                        }

                        // The reader is updated without asking when the server flags it or when
                        // the request is in silent mode.
                        if (nepwebClient.listener.sectionFlag || loginRequest.silentMode) {

                            //DOWNLOADING BOOT AUTOMATICALLY
                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                    MessageCode.POSMATE_FIRMWARE_UPDATE);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\boot", bootIndex, 1, initRequest, 3);

                            restart = true;

                            if (spm20Client) {

                                spm20Migration = true;
                            }

                        } else {

                            // This local array shadows the single-label field. Only an answer
                            // equal to "OUI", ignoring case, starts the download. Any other
                            // answer, or null, leaves the reader as it is and restart unchanged.
                            String[] validateLabels = new String[] {
                                    "NON", "OUI"
                            };

                            String answer = null;

                            if (!spm20Client) {

                                //ASK TO USER TO UPDATE THE CARD READER
                                uiRequest = new UIRequest(ActionType.QUESTION,
                                        "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                        30000L, false, validateLabels,
                                        MessageCode.TERMINAL_UPDATE_QUESTION);

                                answer = uiCallback.postUIRequest(uiRequest);

                            } else {

                                //ASK TO USER TO MIGRATE THE CARD READER
                                uiRequest = new UIRequest(ActionType.QUESTION,
                                        "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                        30000L, false, validateLabels,
                                        MessageCode.TERMINAL_MIGRATE_QUESTION);

                                answer = uiCallback.postUIRequest(uiRequest);

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("SPm20 client migration detected");
                            }

                            if (answer != null) {

                                //DOWNLOAD BOOT IF ANSWER IS OUI
                                if (answer.equalsIgnoreCase("OUI")) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is OUI");

                                    //UPDATE UI
                                    uiRequest = new UIRequest(ActionType.MESSAGE,
                                            "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                            MessageCode.POSMATE_FIRMWARE_UPDATE);
                                    uiCallback.postUIRequest(uiRequest);

                                    //DOWNLOAD BOOT
                                    downloadFile("f:\\boot", bootIndex, 1, initRequest, 3);
                                    restart = true;

                                    if (spm20Client) {

                                        spm20Migration = true;
                                    }

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is not OUI: " + answer);
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("The answer is null.");
                            }
                        }
                    }

                    //DOWNLOADING THE FIRMWARE
                    int appIndex = nepwebClient.listener.extraIndex;
                    String appFileName = nepwebClient.listener.extraDescription;

                    // The name is examined even when appIndex is 0. The boot step has already run,
                    // so a spm20Client set here only affects the firmware download below.
                    if (appFileName != null) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Client file name: " +
                                    appFileName.toLowerCase(Locale.getDefault()));

                        if (appFileName.toLowerCase(Locale.getDefault())
                                .contains("neptingspm20")) {

                            spm20Client = true;
                        }

                    } else {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Client file name is null");
                    }

                    if (appIndex > 0) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Firmware file update in progress...");

                        if (nepwebClient.listener.extraFlag || loginRequest.silentMode) {

                            //DOWNLOADING FIRMWARE AUTOMATICALLY
                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                    MessageCode.POSMATE_FIRMWARE_UPDATE);
                            uiCallback.postUIRequest(uiRequest);

                            // The firmware goes to the same target path as the boot file. Only the
                            // index and the last argument tell them apart.
                            downloadFile("f:\\boot", appIndex, 1, initRequest, 6);

                            restart = true;

                            if (spm20Client) {

                                spm20Migration = true;
                            }

                        } else {

                            String[] validateLabels =
                                    new String[] {"NON", "OUI"};

                            //ASK TO USER TO UPDATE THE CARD READER
                            uiRequest = new UIRequest(ActionType.QUESTION,
                                    "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                    30000L, false, validateLabels,
                                    MessageCode.TERMINAL_UPDATE_QUESTION);

                            String answer = uiCallback.postUIRequest(uiRequest);

                            if (answer != null) {

                                if (answer.equalsIgnoreCase("OUI")) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is OUI");

                                    //UPDATE UI
                                    uiRequest = new UIRequest(ActionType.MESSAGE,
                                            "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                            MessageCode.POSMATE_FIRMWARE_UPDATE);
                                    uiCallback.postUIRequest(uiRequest);

                                    //DOWNLOAD FIRMWARE
                                    downloadFile("f:\\boot", appIndex, 1, initRequest, 6);
                                    restart = true;

                                    if (spm20Client) {

                                        spm20Migration = true;
                                    }

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is not OUI: " + answer);
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("The answer is null.");
                            }
                        }
                    }

                    // Saves every header the session holds, not only the ones updated in this
                    // login. Each present header becomes one line,
                    // "tableName;creationTimestamp;checksum;", in first-to-fifth order. The
                    // currency header is followed by a "Currency list: " line. For example, a
                    // first header with table T1, timestamp 100 and checksum 7 gives
                    // "T1;100;7;\n". An absent header leaves no line.
                    if (downloaded) {

                        //SAVE PARAMETER FILES
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Sauvegarde des param\u00e8tres EMV...",
                                MessageCode.EMV_SETTINGS_PERSISTENCE);
                        uiCallback.postUIRequest(uiRequest);

                        final String preferenceName = getReaderName();

                        if (logger != null && logger.isLoggable(Level.ALL)) {

                            logger.info("Save terminal EMV settings to file "
                                    + preferenceName + "-" + EMV_SETTINGS_FILE);
                        }

                        // Thrown so that it reaches the outer catch; a missing context fails the
                        // login instead of silently writing no file.
                        if (context == null) {

                            throw new Exception("The application context given to the mpos library is null.");
                        }

                        FileOutputStream fos = null;
                        OutputStreamWriter fosw = null;

                        StringBuilder builder = new StringBuilder();

                        if (session.firstHeader != null) {

                            builder.append(session.firstHeader.tableName);
                            builder.append(";");
                            builder.append(session.firstHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.firstHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.secondHeader != null) {

                            builder.append(session.secondHeader.tableName);
                            builder.append(";");
                            builder.append(session.secondHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.secondHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.thirdHeader != null) {

                            builder.append(session.thirdHeader.tableName);
                            builder.append(";");
                            builder.append(session.thirdHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.thirdHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.fourthHeader != null) {

                            builder.append(session.fourthHeader.tableName);
                            builder.append(";");
                            builder.append(session.fourthHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.fourthHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                            builder.append("Currency list: ");
                            builder.append(session.text);
                            builder.append("\n");
                        }

                        if (session.fifthHeader != null) {

                            builder.append(session.fifthHeader.tableName);
                            builder.append(";");
                            builder.append(session.fifthHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.fifthHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        String data = builder.toString();

                        // MODE_PRIVATE replaces any earlier content of "<reader
                        // name>-EmvSettings.dat". For a reader named R1 the file is
                        // "R1-EmvSettings.dat".
                        try {

                            //OUVERTURE DU FICHIER ET ECRITURE DES DONNEES
                            fos = context.openFileOutput(preferenceName + "-"
                                    + EMV_SETTINGS_FILE, Context.MODE_PRIVATE);

                            fos.flush();

                            fosw = new OutputStreamWriter(fos);
                            fosw.write(data);
                            fosw.flush();

                        } catch (Exception e) {

                            e.printStackTrace();

                            // This exception, like the one for a null context, goes to the outer
                            // catch. That catch marks the login as failed and skips the restart
                            // step, even when new files were already loaded into the reader.
                            throw new Exception("Failed to write data in "
                                    + preferenceName
                                    + "-EmvSettings.dat.");

                        } finally {

                            try {

                                if (fosw != null) {

                                    fosw.close();
                                }

                                if (fos != null) {

                                    fos.close();
                                }

                            } catch (IOException e) {

                                e.printStackTrace();

                                // An exception thrown from this finally block replaces any
                                // exception already thrown by the try block.
                                throw new Exception("Failed to save data in "
                                        + preferenceName
                                        + "-EmvSettings.dat.");
                            }
                        }
                    }

                    // Exceptions while sending the restart command are caught locally, so the
                    // logoff, the pause and the reconnection still happen if the reader never
                    // answers.
                    if (restart) {

                        //REQUESTING THE CARD READER RESTART
                        uiRequest = new UIRequest(ActionType.MESSAGE,
                                "Red\u00e9marrage du lecteur, ne pas fermer l'application s.v.p...",
                                MessageCode.POSMATE_RESTART);
                        uiCallback.postUIRequest(uiRequest);

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Restarting the card reader...");

                        try {

                            //SENDING RESTART MESSAGE
                            final ApduCommand restartCommand = new ApduCommand(true, (byte) 0x02, (byte) 0x31,
                                    (byte) 0x34, (byte) 0x31, (byte) 0x03, (byte) 0x00);

                            //SENDING COMMAND AND RECEPTION OF ACKNOWLEDGE
                            Byte sentResult = cardReader.sendMessage(restartCommand);

                            // Only a result of 6 is treated as the acknowledge. Null or any other
                            // value is logged, and the flow still goes on to logoff().
                            if (sentResult != null && sentResult.byteValue() == 6) {

                                //WAIT 5 SECONDS TO RECEIVE THE DATA
                                final ApduCommand restartResponse = cardReader.receiveMessage(5000L);

                                // The wait lasts up to 5000 ms. Only the presence of a response is
                                // checked, not its content.
                                if (restartResponse != null) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("Restart response received.");

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.severe("Restart response not received");
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.severe("Restart acknowledge not received");
                            }

                        } catch (Exception e) {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.severe(e.getMessage());

                            e.printStackTrace();
                        }

                        // Both values are read before logoff(), so the pause below is chosen from
                        // the type the reader had before the restart.
                        String oldCardType = cardType;

                        String oldName = cardReader.getName();

                        //DISCONNECT FROM THE CARD READER
                        logoff();

                        //PAUSE BEFORE FORCING RECONNECTION
                        try {

                            // The pause is 90 s for a 4.x reader without migration and 60 s in
                            // every other case. An interrupt ends the pause early, and the code
                            // goes straight on to reconnect.
                            if (oldCardType.startsWith("t4.")
                                    || oldCardType.startsWith("4.")) {

                                if (!spm20Migration) {

                                    Thread.sleep(90000L);

                                } else {

                                    Thread.sleep(60000L);
                                }

                            } else if (oldCardType.startsWith("t2.")
                                    || oldCardType.startsWith("2.")) {

                                Thread.sleep(60000L);

                            } else {

                                Thread.sleep(60000L);
                            }

                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                        // Without migration the reader is reconnected, and the login fails only if
                        // no terminal ID comes back. With migration, the Bluetooth bond is removed
                        // and the device forgotten. error is set so that the final branch reports
                        // SPM20_MIGRATION.
                        if (!spm20Migration) {

                            //RECONNECTING TO THE POSMATE
                            cardReaderConnected = connect(null, allowBluetooth);

                            //CHECKING THE STATE OF THE CONNECTION
                            if (!cardReaderConnected || terminalId == null || terminalId.isEmpty()) {

                                error = true;
                            }

                        } else {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Previous card reader name: " + oldName);

                            if (bluetoothDevice != null) {

                                BluetoothConnector.removeBond(logger, bluetoothDevice);

                                bluetoothDevice = null;
                            }

                            pendingMessage = null;

                            error = true;
                        }
                    }

                } catch (Exception e) {

                    error = true;

                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.severe("Exception catched by Cardlane: " + e.getMessage());
                }

            } //END IF NEPWEB URLS ARE GIVEN

        } //END IF CARD READER IS CONNECTED

        //HANDLING ANY ERROR IN THE INITIALIZATION
        if (nepwebClient == null || error) {

            List<Integer> extendedResultList = new ArrayList<Integer>(1);

            // A migration reports only SPM20_MIGRATION and skips logoff(), which already ran
            // during the restart.
            if (spm20Migration) {

                extendedResultList.add(Integer.valueOf(ExtendedResult.SPM20_MIGRATION.getCode()));

            } else {

                // The same test as at the start decides which codes are reported. A failed reader
                // connection gives a pair of reader codes, or BLUETOOTH_DISABLED alone when that
                // flag is set; otherwise a pair of server codes is reported. An empty URL list
                // also ends here with the server codes, because the reader is connected but
                // nepwebClient stays null.
                if (!cardReaderConnected || terminalId == null || terminalId.isEmpty()) {

                    if (bluetoothDisabled) {

                        //ADDING EXTENDED RESULT BLUETOOTH_DISABLED
                        extendedResultList.add(Integer.valueOf(ExtendedResult.BLUETOOTH_DISABLED.getCode()));

                    } else {

                        //ADDING EXTENDED RESULT POSMATE_CONNECTION_ERROR
                        extendedResultList.add(Integer.valueOf(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode()));
                        extendedResultList.add(Integer.valueOf(ExtendedResult.Sys_ConnectionError.getCode()));
                    }

                } else {

                    //ADDING EXTENDED RESULT NEPSA_CONNECTION_ERROR
                    extendedResultList.add(Integer.valueOf(ExtendedResult.NEPSA_CONNECTION_ERROR.getCode()));
                    extendedResultList.add(Integer.valueOf(ExtendedResult.Sys_NepsaConnectionError.getCode()));
                }

                logoff();
            }

            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, extendedResultList,
                    loginRequest.getToken(), null, null, -1, null, null, 0, null));

        } else if (nepwebClient.listener != null) {

            // Only an exact SUCCESS status marks the client as initialized. Any other status,
            // including null, is reported as ERROR, and the reader is logged off.
            String globalStatus = nepwebClient.listener.globalStatus;

            //PREPARING THE RESPONSE
            if (globalStatus != null && globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {

                //MERCHANT ID AND TERMINAL ID CHECKED
                initialized = true;

                // A login without a user name reports an empty token.
                if (nepwebClient.listener.userName == null || nepwebClient.listener.userName.isEmpty()) {

                    nepwebClient.listener.userToken = "";
                }

            } else {

                globalStatus = ResultEnumeration.ERROR.value;

                if (nepwebClient.listener.extendedResultList != null
                        && !nepwebClient.listener.extendedResultList.isEmpty()) {

                    for (Integer e : nepwebClient.listener.extendedResultList) {

                        // One notice is posted for each MAC_ERROR entry in the list, with the
                        // field's single label as the only choice.
                        if (Integer.valueOf(ExtendedResult.MAC_ERROR.getCode()).equals(e)) {

                            uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION,
                                    "L'authentification d'un message entre le serveur et le lecteur de carte a \u00e9chou\u00e9.",
                                    30000L, false, validateLabels, MessageCode.MAC_ERROR));

                        }
                    }
                }

                //UNREGISTERING THE CARD READER
                logoff();
            }

            List<Currency> currencyList = new ArrayList<Currency>();

            //PARSING CURRENCY LIST FROM STRING FORMAT
            try {

                String currencyText = nepwebClient.listener.currencyList;

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Currency list: " + currencyText);

                if (currencyText != null && !currencyText.isEmpty()) {

                    // Each entry has the form "alpha:precision:numeric", and entries are separated
                    // by ";". For example, "EUR:2:978;USD:2:840" gives two currencies. An entry
                    // with fewer than three fields, or with a non-numeric field, throws. The
                    // entries parsed before it stay in the list and the rest are dropped, so
                    // "EUR:2:978;XX" yields only EUR.
                    for (String next : currencyText.split(";")) {

                        String[] line = next.split(":");
                        String alpha = line[0];
                        int precision = Integer.parseInt(line[1]);
                        int numeric = Integer.parseInt(line[2]);

                        currencyList.add(new Currency(alpha, precision, numeric));

                    }
                }

            } catch (Exception e) {

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.severe("An exception occurred when parsing the currency text list: " + e);

                e.printStackTrace();
            }

            //DEFAULT CURRENCY
            if (currencyList.isEmpty()) {

                // Reached when the text is null or empty, and also when the very first entry fails
                // to parse. The default is the euro with 2 decimals and ISO 4217 numeric code 978.
                currencyList.add(new Currency("EUR", 2, 978));

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Set default EUR currency.");
            }

            //NOTIFYING UI
            uiCallback.loginEnded(new LoginResponse(globalStatus, nepwebClient.listener.extendedResultList,
                    nepwebClient.listener.userToken, nepwebClient.listener.userName, currencyList,
                    nepwebClient.listener.accessLevel, nepwebClient.listener.flagMap,
                    nepwebClient.listener.merchantName, 0, null));
        }
    }



	
	/**
	 * Writes one line per non-null header as "tableName;creationTimestamp;checksum;" to
	 * key-EmvSettings.dat. When the fourth header is present, a "Currency list: " line follows it.
	 * loadEmvSettings parses this same format.
	 */
	private void saveEmvSettings(TerminalSession message, String key) {
		try {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Save terminal EMV settings to file "+key+"-EmvSettings.dat");
			}
			
			if (this.context == null) {
				throw new Exception("The application context given to the mpos library is null.");
			}
			FileOutputStream outputStream = null;
			
			StringBuilder text = new StringBuilder();
			
			if (message.firstHeader != null) {
				text.append(message.firstHeader.tableName).append(";").append(message.firstHeader.creationTimestamp).append(";").append(message.firstHeader.checksum).append(";\n");
			}
			if (message.secondHeader != null) {
				text.append(message.secondHeader.tableName).append(";").append(message.secondHeader.creationTimestamp).append(";").append(message.secondHeader.checksum).append(";\n");
			}
			if (message.thirdHeader != null) {
				text.append(message.thirdHeader.tableName).append(";").append(message.thirdHeader.creationTimestamp).append(";").append(message.thirdHeader.checksum).append(";\n");
			}
			if (message.fourthHeader != null) {
				text.append(message.fourthHeader.tableName).append(";").append(message.fourthHeader.creationTimestamp).append(";").append(message.fourthHeader.checksum).append(";\n");
				text.append("Currency list: ").append(message.text).append("\n");
			}
			if (message.fifthHeader != null) {
				text.append(message.fifthHeader.tableName).append(";").append(message.fifthHeader.creationTimestamp).append(";").append(message.fifthHeader.checksum).append(";\n");
			}
			
			String output = text.toString();
			OutputStreamWriter outputStreamWriter = null;
			try {
				// MODE_PRIVATE replaces any existing file for this key, so each save fully
				// overwrites the previous settings.
				outputStream = this.context.openFileOutput(key+"-EmvSettings.dat", Context.MODE_PRIVATE);
				outputStream.flush();
				
				outputStreamWriter = new OutputStreamWriter(outputStream);
				outputStreamWriter.write(output);
				outputStreamWriter.flush();
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Failed to write data in "+key+"-EmvSettings.dat.");
			} finally {
				try {
					if (outputStreamWriter != null) {
						outputStreamWriter.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception("Failed to save data in "+key+"-EmvSettings.dat.");
				}
			}
		} catch (Throwable undeclared$) {
			// Every failure, including the checked exceptions thrown above, leaves through
			// sneakyThrow.
			throw sneakyThrow(undeclared$);
		}
	}
	
	/**
	 * Never returns null. A missing or unparsable file yields a TerminalSession whose headers,
	 * label and text are all null.
	 */
	private TerminalSession loadEmvSettings(String key) {
		try {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Load terminal EMV settings from file for "+key+"-EmvSettings.dat");
			}
			
			if (this.context == null) {
				throw new Exception("The application context given to the mpos library is null.");
			}
			// A single read of at most 400 chars, so any file content beyond that is ignored.
			char[] input = new char[400];
			InputStreamReader fis;
			String output;

			TerminalSession settings = new TerminalSession();
			
			HeaderParameterFile firstHeader = null,
								secondHeader = null,
								thirdHeader = null,
								fourthHeader = null,
								fifthHeader = null;
			
			String currencyList = null;

			try {
				FileInputStream is = this.context.openFileInput(key+"-EmvSettings.dat");
				
				fis  = new InputStreamReader(is);
				int read;
				try {
					read = fis.read(input);
				} finally {
					fis.close();
				}
				
				if(read > 0) {
					output = new String(input, 0, read);
					
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info(output);
					}
		
				} else {
					output = "";
				}
				
			    String[] result = output.split("\n");
			    
			    
			    for (String currentString : result) {
			    	if (currentString.contains("EMV_ICC_AID_PosMate")) {
			    		firstHeader = new HeaderParameterFile();
			    		// split drops the trailing empty field, so a line needs at least three
			    		// fields. A shorter line throws, and the catch below returns settings with
			    		// nothing filled in.
			    		String[] splitted = currentString.split(";");
			    		firstHeader.tableName = splitted[0];
			    		firstHeader.creationTimestamp = splitted[1];
			    		firstHeader.checksum = splitted[2];
			    	} else if (currentString.contains("EMV_ICC_Key_PosMate")) {
			    		secondHeader = new HeaderParameterFile();
			    		String[] splitted = currentString.split(";");
			    		secondHeader.tableName = splitted[0];
			    		secondHeader.creationTimestamp = splitted[1];
			    		secondHeader.checksum = splitted[2];
			    	} else if (currentString.contains("CTCL_SPm2x_Parameters")) {
			    		thirdHeader = new HeaderParameterFile();
			    		String[] splitted = currentString.split(";");
			    		thirdHeader.tableName = splitted[0];
			    		thirdHeader.creationTimestamp = splitted[1];
			    		thirdHeader.checksum = splitted[2];
			    	} else if (currentString.startsWith("Currency list: ")) {
			    		// 15 is the length of "Currency list: ", so the rest of the line is the
			    		// list.
			    		currencyList = currentString.substring(15, currentString.length());
			    	} else if (currentString.contains("Currency")) {
			    		fourthHeader = new HeaderParameterFile();
			    		String[] splitted = currentString.split(";");
			    		fourthHeader.tableName = splitted[0];
			    		fourthHeader.creationTimestamp = splitted[1];
			    		fourthHeader.checksum = splitted[2];
			    	} else if (currentString.contains("TerminalConfig")) {
			    		fifthHeader = new HeaderParameterFile();
			    		String[] splitted = currentString.split(";");
			    		fifthHeader.tableName = splitted[0];
			    		fifthHeader.creationTimestamp = splitted[1];
			    		fifthHeader.checksum = splitted[2];
			    	}
			    }
			    // The label comes from terminalId, not from the file.
			    settings.label = terminalId;
			    settings.firstHeader = firstHeader;
			    settings.secondHeader = secondHeader;
			    settings.thirdHeader = thirdHeader;
			    settings.fourthHeader = fourthHeader;
			    settings.text = currencyList;
			    settings.fifthHeader = fifthHeader;
			}

			catch (Exception e) {
				
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("The file " + key + "-EmvSettings.dat does not exist.");
				}
			}
			
			return settings;
		} catch (Throwable undeclared$) {
			throw sneakyThrow(undeclared$);
		}
	}
	
	/**
	 * Removes the bond with the given device through reflection.
	 */
	private static void unbondDevice(BluetoothDevice bluetoothDevice) {
		
		try {
            Method m = bluetoothDevice.getClass()
                    .getMethod("removeBond", null);
            m.invoke(bluetoothDevice, null);
		} catch (Exception e) {
			logger.severe("Exception catched by Sylavex : " + e.getMessage());
		}
	}



	/**
	 * Runs one transaction request from start to a single transactionEnded call on every path
	 * except CLOSURE, which is handed to processClosingRequest. Duplicate, hardware report and last
	 * transaction only talk to the server or the local file. Every other type sends a start frame
	 * to the card reader and loops on terminal messages.
	 */
	private void processTransactionRequest(TransactionRequest request) {

		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Processing transaction request...");
		}

		// merchantCopy is static, so it is written on every request to stop the previous request's
		// choice carrying over. A null Boolean counts as false.
		if (request.printAcceptedMerchantTicket != null && request.printAcceptedMerchantTicket ||
				request.printRefusedMerchantTicket != null && request.printRefusedMerchantTicket) {
			XpdeRequestBuilder.merchantCopy = true;
		}
		else {
			XpdeRequestBuilder.merchantCopy = false;
		}

		boolean isIOFailed = false;
		PaymentTransaction transactionContext = null;

		// No ongoing end of a transaction
		busy = false;
		cardRemoved = false;

		differedDebitBlocked = false;

		// The AID of the card is known
		aidUnknown = false;

		cardInserted = false;

		busy2 = false;
		cardExpired = false;
		cardNotYetValid = false;

		// TSI of the previous card must not decide for this one
		emvCache = null;

		// Not paused initially
		paused = false;

		// cc0145 marks the update-required stop and cr0190 the missing reader connection. With no
		// transaction context, they choose the error codes sent at the end.
		boolean cc0145 = false;
		boolean cr0190 = false;

		// We make sure that we have a proper card reader connection
		if (!cardReaderConnected) {
			cardReaderConnected = connect(null, allowBluetooth);
		} else if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("The card reader connection should already be opened...");
		}

		if (cardReaderConnected && cardType != null && !cardType.isEmpty()) {

			// A reader reporting one of these versions cannot transact. The request ends through
			// the null-context branch with SYS_UPDATE_NEEDED.
			if (cardType.contentEquals("t3.2.42") || cardType.contentEquals("t3.2.45") || cardType.contentEquals("t3.2.45b")
					|| cardType.contentEquals("t3.2.46") || cardType.contentEquals("t3.2.47") || cardType.contentEquals("t3.2.48")
					|| cardType.contentEquals("t3.3.46") || cardType.contentEquals("t3.3.47") || cardType.contentEquals("t3.3.48")
					|| cardType.contentEquals("t3.3.48b") || cardType.contentEquals("t3.3.48d") || cardType.contentEquals("t3.3.48e")
					|| cardType.contentEquals("3.2.48b") || cardType.contentEquals("3.3.48b") || cardType.contentEquals("3.3.48d")
					|| cardType.contentEquals("3.3.48e") || cardType.contentEquals("3.4.49")
			) {
				UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "Vous devez procéder à la mise à jour du terminal pour effectuer une transaction.", 30000L, false, validateLabels, MessageCode.TERMINAL_UPDATE_REQUIRED);
				uiCallback.postUIRequest(uiRequest);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("The card reader fapi version must be updated!");
				}
				isIOFailed = true;
				cc0145 = true;
			}

		} else {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("The card reader connection has not been established!");
			}
			isIOFailed = true;
			cr0190 = true;
		}

		boolean regionalDesk;
		// The prompt result is added to isIOFailed without clearing an earlier failure. A true
		// return stops both the server-only paths and the card path.
		if (nepwebClient != null && nepwebClient.listener.storeMap.size() > 1) {
			regionalDesk = askReservationReference();
			isIOFailed = isIOFailed || regionalDesk;
		}

		// Perform duplicate
		if (initialized && nepwebClient != null && !isIOFailed) {

			if (request.getType() == TransactionType.DUPLICATE) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Duplicate request...");
				}

				// Display message
				UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Demande de duplicata...", MessageCode.REPRINT_CALL);
				uiCallback.postUIRequest(uiRequest);

				PaymentTransaction transactionContext1 = new PaymentTransaction();

				// We need to ask for a STAN
				if (nepwebClient.listener.chipEnabled) {
					// The reply is expected as "label;value". The value is kept only when the
					// first token is VALIDER, in any case: "VALIDER;123456" gives offlineApproval
					// "123456". A cancelled or empty entry still sends the reprint request,
					// without it.
					String[] options = new String[2];
					options[0] = "ANNULER";
					options[1] = "VALIDER";
					UIRequest request0 = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, options, MessageCode.STAN_KEY_ENTRY);
					String keyRead = uiCallback.postUIRequest(request0);
					if (keyRead != null && !keyRead.isEmpty()) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("STAN key entry: " + keyRead);
						}
						String[] tokens = keyRead.split(";");
						if (tokens.length > 1 && tokens[0].equalsIgnoreCase(options[1])) {
							String stan = tokens[1];
							transactionContext1.offlineApproval = stan;
						}
					}
					else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("STAN key entry: is null or empty");
						}
					}
				}

				try {
					transactionContext1.setDuplicateResponse(callWebMethod(XpdeRequestBuilder.createReprintLastTransactionRequest(nepwebClient.listener, transactionContext1)));
				} catch (Exception e) {
					e.printStackTrace();
					isIOFailed = true;
				}

				if (!isIOFailed) {
					TransactionResponse transactionResponse = buildTransactionResponse(transactionContext1);
					uiCallback.transactionEnded(transactionResponse);
				} else {
					uiCallback.transactionEnded(errorResponseForCode(4));
				}

				return;
			}

			// Perform hardware report
			else if (request.getType() == TransactionType.HARDWARE_REPORT) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Hardware report request...");
				}

				// Display message
				UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Demande de rapport matériel...", MessageCode.HARDWARE_REPORT_CALL);
				uiCallback.postUIRequest(uiRequest);

				PaymentTransaction transactionContext1 = new PaymentTransaction();

				try {
					transactionContext1.setPrintOutputResponse(callWebMethod(XpdeRequestBuilder.createHardwareReportRequest(nepwebClient.listener)));
				} catch (Exception e) {
					e.printStackTrace();
					isIOFailed = true;
				}

				if (!isIOFailed) {
					TransactionResponse transactionResponse = buildTransactionResponse(transactionContext1);
					uiCallback.transactionEnded(transactionResponse);
				} else {
					uiCallback.transactionEnded(errorResponseForCode(4));
				}

				return;
			}

			// Last transaction
			else if (request.getType() == TransactionType.LAST_TRANSACTION) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Last transaction...");
				}

				FileInputStream fis = null;
				ObjectInputStream is = null;
				try {
					// This file is written only after a successful card transaction and deleted
					// when a new one starts. A missing file therefore means no finished
					// transaction since the last start, and is reported as SYS_UNKNOWN.
					fis = new FileInputStream(new File(context.getFilesDir(), "lastTransactionWithTicket.dat"));
					is = new ObjectInputStream(fis);
					TransactionResponse transactionResponse = (TransactionResponse) is.readObject();
					if (transactionResponse == null) {
						List<Integer> codes = new ArrayList<>();
						codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
						uiCallback.transactionEnded(errorResponse(codes));
						return;
					}
					else {
						// Check
						if (request.getMerchantTransactionId() != null && !request.getMerchantTransactionId().equals(transactionResponse.getMerchantTransactionId())) {
							List<Integer> codes = new ArrayList<>();
							codes.add(ExtendedResult.SYS_REFUSED.getCode());
							uiCallback.transactionEnded(errorResponse(codes));
							return;
						}

						if (request.getPrivateData() != null && !request.getPrivateData().equals(transactionResponse.getPrivateData())) {
							List<Integer> codes = new ArrayList<>();
							codes.add(ExtendedResult.SYS_REFUSED.getCode());
							uiCallback.transactionEnded(errorResponse(codes));
							return;
						}
					}
					uiCallback.transactionEnded(transactionResponse);
				} catch (FileNotFoundException e) {
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
					uiCallback.transactionEnded(errorResponse(codes));
				} catch (Exception e) {
					logger.info("Exception while retrieving Last transaction...");
					e.printStackTrace();
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.SYS_UNKNOWN.getCode());
					uiCallback.transactionEnded(errorResponse(codes));
				} finally {
					try {
						if (is != null) {
							is.close();
						} else if (fis != null) {
							fis.close();
						}
					} catch (IOException ignored) {
					}
				}

				return;
			}

			// Perform closure
			else if (request.getType() == TransactionType.CLOSURE) {
				// Closure returns here, so none of the card-reader steps or result reporting below
				// run for it.
				processClosingRequest(request);
				return;
			}
		}

		// The merchant credentials are valid and the card reader connection is opened
		if (cardReaderConnected && initialized && nepwebClient != null && !isIOFailed &&
				request.getType() != TransactionType.HARDWARE_REPORT && request.getType() != TransactionType.DUPLICATE && request.getType() != TransactionType.LAST_TRANSACTION) {

			// We initiate a level 2 link
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Lancement encaissement...", MessageCode.LEVEL_2_INITIALIZATION);
			// Reached only when initialized, connected, the server client exists and no earlier
			// step failed. Any other case falls through to the null-context error branch.
			uiCallback.postUIRequest(uiRequest);

			try {

				// Delete last transaction from device
				if (context != null) {
					// The old ticket goes before the new transaction starts, so LAST_TRANSACTION
					// cannot return it if this one fails. File.delete also returns false when the
					// file is absent, so the log line is expected after a run that saved nothing.
					File file = new File(context.getFilesDir(), "lastTransactionWithTicket.dat");
					boolean deleted = file.delete();
					if (!deleted) {
						logger.severe("processTransactionRequest() last transaction from device was not deleted correctly");
					}
				}

				// Discarding pending messages
				discardPendingMessages(true);

				// A failed level 2 initialization logs off and ends with code 105 before any frame
				// reaches the reader.
				boolean initLevel2Done = initLevel2(nepwebClient.listener, request);
				if (!initLevel2Done) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("processTransactionRequest() level2 initialization failed ");
					}
					logoff();
					uiCallback.transactionEnded(errorResponseForCode(105));
					return;
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("processTransactionRequest() level2 initialization successfull ");
					}
				}

				// We send a format message to the card reader

				int nepType = 0;

				// Type codes used in the start frame and the transaction context: DEBIT 1, CREDIT
				// 2, VOID 3, CAPTURE 5, DEBIT3xCB 6, VOID3xCB 7. Any other type stays 0.
				if (request.getType() == TransactionType.DEBIT) {
					nepType = 1;
				}

				if (request.getType() == TransactionType.CREDIT) {
					nepType = 2;
				}

				if (request.getType() == TransactionType.VOID) {
					nepType = 3;
				}

				if (request.getType() == TransactionType.CAPTURE) {
					nepType = 5;
				}

				if (request.getType() == TransactionType.DEBIT3xCB) {
					nepType = 6;
				}

				if (request.getType() == TransactionType.VOID3xCB) {
					nepType = 7;
				}

				// Checks the merchant transaction ID against the POS transaction ID mode:
				// "0" no check, "1" / "2" size limits when an ID is given, "3" generated ID

				boolean ok = true;

				String posTrsIdMode = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMode");
				if (posTrsIdMode != null && !posTrsIdMode.isEmpty()) {
					try {
						String minValue = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMinSize");
						String maxValue = nepwebClient.listener.flagMap.get("CLI_POSTrsIdMaxSize");

						switch (posTrsIdMode) {
							case "0":
								// ok
								break;
							case "1":
							case "2":
								// Mode 1 accepts a missing ID and mode 2 rejects it. The size
								// flags are parsed only when an ID is given. A missing or
								// non-numeric size throws, which the catch below turns into a
								// rejection. With sizes 4 and 12, "ABC" is rejected.
								if (request.getMerchantTransactionId() == null || request.getMerchantTransactionId().isEmpty()) {
									if (posTrsIdMode.contentEquals("1")) {
										ok = true;
									} else {
										ok = false;
									}
								} else {
									int minSize = Integer.parseInt(minValue);
									int maxSize = Integer.parseInt(maxValue);
									if (request.getMerchantTransactionId().length() < minSize || request.getMerchantTransactionId().length() > maxSize) {
										ok = false;
									}
								}
								break;
							case "3":
								// Mode 3 overwrites any ID the caller supplied.
								String instance = HexCodec.generate(maxValue, "n");
								request.setMerchantTransactionId(instance);
								break;
							default:
								BufferingLogger.instance.severe("Unexpected POS transaction ID mode: " + posTrsIdMode);
								ok = false;
								break;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						BufferingLogger.instance.severe("Failed to check POS transaction ID!");
						ok = false;
					}
				}

				if (!ok) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Wrong merchant transaction ID!");
					}
					List<Integer> codes = new ArrayList<>();
					codes.add(ExtendedResult.InvalidMerchantTransactionID.getCode());
					uiCallback.transactionEnded(errorResponse(codes));
					return;
				}

				// Tips
				if (request.getTipsAmount() != null) {

					// Incompatible with negative amounts
					ok = true;
					// Zero tips are allowed on any type. A negative amount, or non-zero tips on
					// anything but DEBIT, ends with code 7.
					if (request.getTipsAmount() < 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Wrong tips amount!");
						}
						ok = false;
					}

					// Incompatible with other transaction types
					if (request.getTipsAmount() != 0 && request.getType() != TransactionType.DEBIT) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Wrong transaction type with tips!");
						}
						ok = false;
					}

					// Error
					if (!ok) {
						List<Integer> codes = new ArrayList<>(1);
						codes.add(7);
						uiCallback.transactionEnded(errorResponse(codes));
						return;
					}

					// Add to the total amount
					long amountWithTips = request.getAmount() + request.getTipsAmount();
					request.setAmount(amountWithTips);
				}

				try {

					long amount = request.getAmount();

					int nepTypeLocal = nepType;

					boolean timestamp = false;

					String posIdentifier = nepwebClient.listener.posIdentifier;

					// The timestamped frame needs a reader version starting 2. or 4. (with or
					// without a leading t), outside the listed prefixes, and a non-empty tag list.
					// Only debit, credit and void keep it.
					if ((
									(posIdentifier.startsWith("t2.") || posIdentifier.startsWith("2.")) ||
											(posIdentifier.startsWith("t4.") || posIdentifier.startsWith("4."))
							) && (
							!posIdentifier.startsWith("t2.30.43") && !posIdentifier.startsWith("2.30.43") && !posIdentifier.startsWith("t2.30.44") && !posIdentifier.startsWith("2.30.44") &&
									!posIdentifier.startsWith("t4.0.27") && !posIdentifier.startsWith("4.0.27") && !posIdentifier.startsWith("t4.0.34") && !posIdentifier.startsWith("4.0.34")
					) &&
							(nepwebClient.listener.transactionTags != null) &&
							(!nepwebClient.listener.transactionTags.isEmpty())) {
						timestamp = true;
					}

					if (nepType != 1 && nepType != 2 && nepType != 3) {
						timestamp = false;
					}

					// Frame layout: STX, "41", '1', a mode digit, "09", an optional dated block,
					// ETX, FF. 41 is an int, so it is appended as the two characters "41". With
					// the chip enabled and no dated block, the text between STX and ETX is
					// "411209".
					StringBuilder sb = new StringBuilder();
					sb.append((char) 2); // STX
					sb.append(41);
					sb.append('1');

					if (nepwebClient.listener.chipEnabled) {
						if (timestamp) {
							sb.append("9");
						}
						else {
							sb.append("2");
						}
					}
					else {
						if (timestamp) {
							sb.append("9");
						}
						else {
							sb.append("3");
						}
					}

					sb.append("09");

					boolean cop = false;

					posIdentifier = nepwebClient.listener.posIdentifier;

					// Prefix matching also excludes longer versions: "2.30.3" rules out 2.30.30 to
					// 2.30.39. This condition ignores the transaction type, so a capture can reach
					// the dated block through it alone.
					if (nepwebClient.listener.cb55Flag &&
							(posIdentifier.startsWith("t2.") || posIdentifier.startsWith("2.")) &&
							(
									!posIdentifier.startsWith("t2.30.3") && !posIdentifier.startsWith("2.30.3") &&
											!posIdentifier.startsWith("t2.30.4") && !posIdentifier.startsWith("2.30.4") &&
											!posIdentifier.startsWith("t2.30.50") && !posIdentifier.startsWith("2.30.50") &&
											!posIdentifier.startsWith("t2.30.53") && !posIdentifier.startsWith("2.30.53") &&
											!posIdentifier.startsWith("t2.30.54") && !posIdentifier.startsWith("2.30.54") &&
											!posIdentifier.startsWith("t2.30.55") && !posIdentifier.startsWith("2.30.55") &&
											!posIdentifier.startsWith("t2.30.56") && !posIdentifier.startsWith("2.30.56") &&
											!posIdentifier.startsWith("t2.30.57") && !posIdentifier.startsWith("2.30.57") &&
											!posIdentifier.startsWith("t2.30.59") && !posIdentifier.startsWith("2.30.59")
							)) {
						cop = true;
					}

					if (timestamp || cop) {
						long currentTime = System.currentTimeMillis();
						// The device clock is shifted by the server time gap and written as 12
						// digits, yyMMddHHmmss.
						Date date = new Date(currentTime + nepwebClient.listener.timeGap);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
						sb.append(simpleDateFormat.format(date));
						sb.append((char)28); //FS

						if (nepTypeLocal == 1) {
							sb.append("00"); // Debit
						}
						else if (nepTypeLocal == 2) {
							sb.append("20"); // Credit
						}
						else if (nepTypeLocal == 3) {
							sb.append("22"); // Void
						} else {
							// Types other than credit and void are coded as a debit. Among those,
							// only a capture or 3xCB type with cop set gets here.
							sb.append("00"); // Debit
						}

						sb.append((char) 28); // FS

						// The amount goes out as plain decimal digits with no separator, for
						// example 1150.
						sb.append(amount);
						sb.append((char)28); // FS
						sb.append("0");
						if (cop) {
							// The reader expects two empty fields before the trailing "2" in this
							// variant.
							sb.append((char) 28);
							sb.append((char) 28);
							sb.append("2");
						}
					}

					sb.append((char) 3); // ETX
					sb.append((char) 12); // FF

					// Every character in the frame is ASCII, so each becomes one byte under the
					// default charset.
					byte[] buffer = sb.toString().getBytes();

					// Sending the start transaction frame
					Byte ack = cardReader.sendMessage(new ApduCommand(true, buffer));

					// 6 is the acknowledgement byte. A missing acknowledgement or an exception
					// here is only logged, and the transaction still enters the message loop.
					if (ack != null && ack.byteValue() == 6) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("StartProcess message sent.");
						}
					} else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("StartProcess message not acknowledged by the card reader");
						}
					}

				} catch (Exception e) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe(e.getMessage());
					}
					e.printStackTrace();
				}

				boolean transactionContextSet = false;

				// Initializing transaction context
				transactionContext = new PaymentTransaction(nepType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), request.getCurrency().getNumericalCode(),
						request.getMerchantTransactionId(), request.getRefMerchantTransactionId(), request.isEnrolCard(), request.getPrivateData(), request.getLastDueDate());

				// Tips
				if (request.getTipsAmount() != null) {
					// maxAmount carries the tips part of the total.
					transactionContext.maxAmount = request.getTipsAmount();
				}

				String reservationReference = request.getReservationId();

				if (reservationReference != null && !reservationReference.isEmpty()) {
					transactionContext.reservationReference = reservationReference;
				}
				else if (reservationReference == null && request.getMerchantTransactionId() != null && request.getMerchantTransactionId().length() == 12 && request.getType() == TransactionType.CAPTURE) {
					logger.warning("processTransactionRequest() Transaction ID used as reservation ID (set reservation ID instead)");
					transactionContext.reservationReference = request.getMerchantTransactionId();
				}

				if (request.isForceCall()) {
					transactionContext.getRiskFlags().setFlag(TransactionDecision.FORCED_ONLINE_MERCHANT);
				}

				// Starting the transaction
				while (!transactionContextSet) {
					transactionContextSet = handleTerminalMessage(request, transactionContext, uiCallback);
				}

			} catch (Exception e) {

				isIOFailed = true;

				if (transactionContext != null) {
					transactionContext.globalStatus = ResultEnumeration.ERROR.value;
				}

				if (e.getMessage() != null && logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe(e.getMessage());
				}

				try {

					// paused means the server link dropped while the reader is still reachable.
					// Pending frames are drained if the card is still engaged, then the reader is
					// sent to stand-by. Otherwise the reader link is assumed lost and the session
					// is closed.
					if (paused) {

						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Server connection lost, trying to send StandBy to the card reader...");
						}

						if (busy) {
							processIncomingFrames();
						}

						sendStandBy();

					} else {

						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Card reader connection lost, closing connection...");
						}

						logoff();
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}

		String globalStatus;

		// We report the transaction result
		if (transactionContext != null) {

			// We get the transaction status
			if (transactionContext.matchIndex != 0) {
				globalStatus = ResultEnumeration.ERROR.value;
			} else if (transactionContext.globalStatus != null && transactionContext.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				try {
					if (transactionContext.completionResponse.responseBody.globalStatus.result == null || !transactionContext.completionResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value)) {
						logger.severe("processTransactionRequest() This refused transaction would have been set accepted by the POS !!!");
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					logger.severe("processTransactionRequest() SUCCESS without completion response !!!" + exception);
				}
				globalStatus = transactionContext.globalStatus;
			} else {
				globalStatus = ResultEnumeration.ERROR.value;
			}

			// We check if there are additional extended result codes
			List<Integer> transactionResultCodes = transactionContext.getExtendedResultCodes();

			// We loop through the extended codes
			if (transactionResultCodes != null && !transactionResultCodes.isEmpty()) {
				for (Integer transactionResultCode : transactionResultCodes) {

					// MAC errors prompt the user. Accepted codes are dropped for voids. The other
					// listed codes clear initialized, which logs off further down.
					if (transactionResultCode.equals(ExtendedResult.SYS_UPDATE_NEEDED.getCode()) ||
							transactionResultCode.equals(ExtendedResult.INCORRECT_PASSWORD.getCode()) ||
							transactionResultCode.equals(ExtendedResult.LOCKED_ACCOUNT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.SESSION_TIMEOUT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AUTHENTICATION_ERROR.getCode()) ||
							transactionResultCode.equals(ExtendedResult.UNKNOWN_ACCOUNT.getCode()) ||
							transactionResultCode.equals(ExtendedResult.NO_ACCESS.getCode()) ||
							transactionResultCode.equals(ExtendedResult.EXPIRED_PASSWORD.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AcceptedOffline.getCode()) ||
							transactionResultCode.equals(ExtendedResult.AcceptedOnline.getCode()) ||
							transactionResultCode.equals(ExtendedResult.MAC_ERROR.getCode())) {

						// We consider the merchant credentials as obsolete and we set initialized to false
						if (transactionResultCode.equals(ExtendedResult.MAC_ERROR.getCode())) {
							uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.", 30000L, false, validateLabels, MessageCode.MAC_ERROR));
						} else if (transactionResultCode.equals(ExtendedResult.AcceptedOffline.getCode()) ||
								transactionResultCode.equals(ExtendedResult.AcceptedOnline.getCode())) {

							// In case of void, we remove the accepted offline or the accepted online messages
							if (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) {

								// remove takes an Integer here, so it drops the first equal code
								// rather than an index. The loop keeps iterating the earlier list
								// while the context gets the copy.
								List<Integer> updatedTransactionResultCodes = new ArrayList<>(transactionContext.getExtendedResultCodes());

								// Remove
								updatedTransactionResultCodes.remove(transactionResultCode);

								// Update context
								transactionContext.extendedResultCodes = updatedTransactionResultCodes;

								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("Remove AcceptedOffline or AcceptedOnline from the extended result list.");
								}
							}
						} else {
							initialized = false;
						}
					}
				}
			} else if (transactionContext.getExtendedResultCodes() == null) {
				// A null list is replaced with an empty one before the add calls below.
				transactionContext.setExtendedResultCodesFromStrings(new ArrayList<>());
			}

			// NEPSA_TIMEOUT_ON_COMPLETION
			if (cardInserted) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add NEPSA_TIMEOUT_ON_COMPLETION extended result in the list.");
				// Each of these flags adds both its legacy code and its Sys code.
				transactionContext.getExtendedResultCodes().add(ExtendedResult.NEPSA_TIMEOUT_ON_COMPLETION.getCode());
				transactionContext.getExtendedResultCodes().add(ExtendedResult.Sys_NepsaTimeoutCompletion.getCode());
			}

			if (paused) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add NEPSA_CONNECTION_ERROR extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.NEPSA_CONNECTION_ERROR.getCode());
				transactionContext.getExtendedResultCodes().add(ExtendedResult.Sys_NepsaConnectionError.getCode());
			}

			// In case of card reader connection error
			if (!cardReaderConnected && !transactionContext.getExtendedResultCodes().contains(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode())) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add POSMATE_CONNECTION_ERROR extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			// UserAbort
			if (busy2) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add USER_ABORT extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.UserAbort.getCode());
			}

			// EndOfValidityError
			if (cardExpired) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add endOfValidityError extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.EndOfValidityError.getCode());
			}

			// EffectiveDateNotReached
			if (cardNotYetValid) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add effectiveDateNotReached extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.EffectiveDateNotReached.getCode());
			}

			// NoSupportedApplication
			if (aidUnknown) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Add noSupportedApplication extended result in the list.");
				transactionContext.getExtendedResultCodes().add(ExtendedResult.AidUnknown.getCode());
			}

			// Display result code
			if (globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
				// A contactless acceptance shows the signature message and holds it for an extra
				// second.
				if (transactionContext.contactless) {
					UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT ACCEPTE\nSIGNATURE", MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE);
					uiCallback.postUIRequest(uiRequest);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT ACCEPTE", MessageCode.PAYMENT_ACCEPTED);
					uiCallback.postUIRequest(uiRequest);
				}
			} else {

				UIRequest uiRequest;

				switch (request.getType()) {
					case CREDIT:
						uiRequest = new UIRequest(ActionType.MESSAGE, "CREDIT REFUSE", MessageCode.CREDIT_DECLINED);
						break;
					case VOID:
					case VOID3xCB:
						uiRequest = new UIRequest(ActionType.MESSAGE, "ANNUL REFUSEE", MessageCode.REVERSAL_DECLINED);
						break;
					default:
						uiRequest = new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED);
						break;
				}

				uiCallback.postUIRequest(uiRequest);
			}

			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Final global transaction status: " + globalStatus);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// End of transaction
			if (transactionContext == null || transactionContext.pinData == null) {
				if (busy && cardReaderConnected) {

					if (!cardRemoved) {
						UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "RETIREZ CARTE", MessageCode.REMOVE_CARD_PROMPTED);
						uiCallback.postUIRequest(uiRequest);
					}

					if (cardReaderConnected) {
						processIncomingFrames();
					}
				}
			}

			// Perform smart card closing
			// The card is disengaged at the end of the transaction

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				if (cardReaderConnected) {
					sendStandBy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared by the credential-related codes above, so the next request starts a fresh
			// session.
			if (!initialized) {
				logoff();
			}

			// Tips
			if (request.getTipsAmount() != null) {
				// Restores the caller's amount: 1150 minus 150 tips gives 1000 again.
				long originalAmount = request.getAmount() - request.getTipsAmount();
				request.setAmount(originalAmount);
			}

			// We build a unique transactions response and we send the transaction response
			if (!isIOFailed) {

				TransactionResponse transactionResponse = buildTransactionResponse(transactionContext);
				transactionResponse.setGlobalStatus(globalStatus);
				// We save the transaction response in the private directory
				try {
					// This is the file read back by LAST_TRANSACTION. It is saved before the
					// caller is notified.
					FileOutputStream fos = context.openFileOutput("lastTransactionWithTicket.dat", Context.MODE_PRIVATE);
					ObjectOutputStream os = null;
					try {
						os = new ObjectOutputStream(fos);
						os.writeObject(transactionResponse);
					} finally {
						if (os != null) {
							os.close();
						} else {
							fos.close();
						}
					}
				} catch (Exception e) {
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.log(Level.SEVERE, "Error while saving last transactionResponse to local device...");
					e.printStackTrace();
				}
				uiCallback.transactionEnded(transactionResponse);
			} else {
				// On failure the caller gets only the extended codes, not a built response.
				uiCallback.transactionEnded(errorResponse(transactionContext.getExtendedResultCodes()));
			}

		} else {

			// Reached when no card transaction was started: update required, no reader, a failed
			// reservation prompt, or no session. The code list can be empty when only the
			// reservation prompt failed.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("TransactionContext is null, preparing to call transactionEnded with an error...");

			// In case of error, we disengage the card manually
			if (cardReaderConnected) {
				try {
					sendStandBy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// In case of error, we disconnect from the server
			logoff();

			List<Integer> codes = new ArrayList<>(1);
			if (cc0145) {
				codes.add(ExtendedResult.SYS_UPDATE_NEEDED.getCode());
			}
			if (cr0190) {
				codes.add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			// In case of card reader connection error
			if (!cardReaderConnected && !codes.contains(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode())) {
				codes.add(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode());
			}

			if (!initialized) {
				codes.add(ExtendedResult.SESSION_TIMEOUT.getCode());
			}

			uiCallback.transactionEnded(errorResponse(codes));
		}
	}


	
	private boolean askReservationReference() {
		
		boolean rc = true;
		
		try {
			
			// The array has exactly one slot per store; the last selected store, if still in the
			// map, takes slot 0 and the loop skips it.
			String[] storeLabel = new String[this.nepwebClient.listener.storeMap.size()];
			
			int index = 0;
			
			// Retrieve last selected store
			String lastSelectedStore = loadLastStore();
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.info("Last selected store: " + lastSelectedStore);
				logger.info("storeLabelSize: " + storeLabel.length);
			}
			if (lastSelectedStore != null){
				if (this.nepwebClient.listener.storeMap.containsKey(lastSelectedStore)){
					storeLabel[0] = lastSelectedStore;
					index++;
				}
			} 
			
			Set<String> temp = this.nepwebClient.listener.storeMap.keySet();
			Iterator<String> it = temp.iterator();		
			while(it.hasNext()){
	  			String tmpElement = it.next();
	  			// the last selected store is not listed a second time
	  			if (lastSelectedStore == null || !lastSelectedStore.equalsIgnoreCase(tmpElement)){
		  			storeLabel[index] = tmpElement;
					if (logger != null && logger.isLoggable(Level.ALL)){
						logger.info("Store: " + tmpElement);
					}
					index++;
	  			}
		  	}//while(it.hasNext())
						
			UIRequest uiTrxRequest = new UIRequest(ActionType.MENU,"Choix de la domiciliation :", 30000L, false, storeLabel, MessageCode.MULTIPLE_STORE);				
			String selectedStoreName = uiCallback.postUIRequest(uiTrxRequest);
			
			if (selectedStoreName != null && selectedStoreName.length() > 0){
		
				String[] options = new String[2];
				options[0] = "VALIDER";
				options[1] = "REVENIR";				
				uiTrxRequest = new UIRequest(ActionType.QUESTION, "Confirmez vous le choix de domiciliation :\n" + selectedStoreName + " ?", 30000L, false, options, MessageCode.CONFIRMATION_STORE);
				String choice = uiCallback.postUIRequest(uiTrxRequest);
		
				if (choice != null && choice.equalsIgnoreCase(options[0])){
					if (logger != null && logger.isLoggable(Level.ALL)){
						logger.info("Selected store: " + selectedStoreName);		
					}
					// The file is rewritten only when the confirmed store differs, ignoring case,
					// from the saved one.
					if (lastSelectedStore != null && lastSelectedStore.equalsIgnoreCase(selectedStoreName)){
						
					} else {
						saveLastStore(selectedStoreName);
					}
					nepwebClient.listener.applicationLabel = nepwebClient.listener.storeMap.get(selectedStoreName);
					// False means a store was confirmed; true means no store was chosen or
					// selection failed.
					return false;
				} else if (logger != null && logger.isLoggable(Level.ALL)){
					logger.info("Selected store has not been not confirmed.");		
				}
				
				// store not confirmed: show the store menu again
				return askReservationReference();
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)){
					logger.severe("No selected store");		
				}
				return rc;
			}
			
		} catch (Exception e){
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.severe("Failed to select a store.");		
			}
		}
		
		return rc;
	}
	
	private void saveLastStore(String store){
		try {
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.info("Save last selected store to file " + this.nepwebClient.listener.userName + "-Store.dat");		
			}
			if (this.context == null)
				throw new Exception("The application context given to the mpos library is null.");

			FileOutputStream output = null;
			OutputStreamWriter osw = null;
			
			StringBuilder dataBuffer = new StringBuilder();
			
			dataBuffer.append(store);
			String writeBuff = dataBuffer.toString();
			
			try {
				// One file per user name; MODE_PRIVATE replaces any previous content.
				output = context.openFileOutput(this.nepwebClient.listener.userName + "-Store.dat", Context.MODE_PRIVATE); // create or override the file
				output.flush();
				osw = new OutputStreamWriter(output);
				osw.write(writeBuff);
				osw.flush();
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Failed to write data in " + this.nepwebClient.listener.userName + "-Store.dat");
			} finally {
				try {
					osw.close();
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception("Failed to save data in " + this.nepwebClient.listener.userName + "-Store.dat");
				}
			}
		} catch (Throwable undeclared) {
			// Rethrows checked exceptions without declaring them, so callers get the failure
			// unchecked.
			throw sneakyThrow(undeclared);
		}

	}//saveLastStore
	
	private String loadLastStore(){
		try {
			String result = null;
			
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.info("Load last selected store from file for " + this.nepwebClient.listener.userName + "-Store.dat");		
			}
			
			if (this.context == null)
				throw new Exception("The application context given to the mpos library is null.");
			FileInputStream fis = null;
			char[] inputBuffer = new char[64];
			try {
				fis = context.openFileInput(this.nepwebClient.listener.userName + "-Store.dat");
				InputStreamReader isr = new InputStreamReader(fis);
				// A single read of at most 64 chars; a longer saved name is cut at 64.
				int len = isr.read(inputBuffer);
				if (len > 0){
					result = new String(inputBuffer, 0, len);
					if (logger != null && logger.isLoggable(Level.ALL)){
						logger.info(result);		
					}
				} else {
					// An empty file gives "", while a missing or unreadable file leaves result
					// null.
					result = "";
				}
			} catch (Exception e) {
				if (logger != null && logger.isLoggable(Level.ALL)){
					logger.info(this.nepwebClient.listener.userName + "-Store.dat");		
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignored) {
				}
			}
			return result;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}//loadLastStore

	/**************************************************************************
	 *
	 *   CARD READER : Traitement des actions demandées par le lecteur de carte
	 */
	private void processIncomingFrames() {
		try {

			ApduCommand apduCmd;
			long timeout;
			int c, SI;
			boolean trxStarted=false;
			
			for (int i=0; i<2; i++) {		
				if (i==0) {
					timeout = 10000; // 10 sec.
				} else {
					timeout = 65000; // timeout du réseau dépassé
				}
				
				// la seconde attente n'a lieu que si la transaction a démarré
				boolean execute = false;
				if (i==0) execute = true;
				// The 65 s wait runs only if an A2 sub-code arrived during the first 10 s wait;
				// each wait reads at most one frame.
				if (i==1 && trxStarted==true) execute = true;
				
				if (execute) {
					
					apduCmd=cardReader.receiveMessage(timeout);
				
					if (apduCmd!=null) {
						// The message code arrives as a decimal string, so "49" parses to 49,
						// which equals 0x31.
						c = Integer.parseInt(TerminalFrameParser.getMessageCode(apduCmd));
						SI = Integer.parseInt(TerminalFrameParser.getStatusChar(apduCmd));
						if (c==0x31) {
							// 0x31 SUB
							String SUB = TerminalFrameParser.getSubCode(apduCmd);
							
							// On informe le lecteur qu'il peut terminer sa transaction
							cardReader.sendMessage(FrameBuilder.buildQueryFrame(SI));
							
							if (SUB.equalsIgnoreCase("A2")) {
								// Trx has been started into the card terminal
								trxStarted = true;
							} 
							
							if (SUB.equalsIgnoreCase("A3")) {
								// La transaction est terminée, le lecteur est libre
								busy = false;
							}
						} //0x31
					} //apduCmd!=null
				}
			}//for i
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/*******************************************************************************
	 * 
	 *   METHODES pour éxécuter les requêtes
	 */

	@Override
	public synchronized void login(LoginRequest loginRequest) {
		// A pending request is only logged; the new one is still queued.
		if(!requestQueue.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.severe("[MPosClient] - login() there is already a request in the list!!!");
			}
		}

		requestQueue.add(loginRequest);
		// Wakes a thread waiting on this client's monitor; notify needs the monitor, hence
		// synchronized.
		notify();
	}
	
	@Override
	public synchronized void startTransaction(TransactionRequest transactionRequest) {
		if(!requestQueue.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.severe("[MPosClient] - startTransaction() there is already a request in the list!!!");
			}
		}
		requestQueue.add(transactionRequest);
		notify();
	}
	
	
	@Override
	public synchronized void abort() {
		logger.severe("[MPosClient] - abort() Not implemented !!!");
	}
	
	@Override
	public synchronized void getTerminalInformation() {
		if(!requestQueue.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.ALL)){
				logger.severe("[MPosClient] - getTerminalInformation() there is already a request in the list!!!");
			}
		}
		TerminalInfoRequest infoRequest = new TerminalInfoRequest();
		
		requestQueue.add(infoRequest);
		notify();
	}
	
	
	@Override 
	public void fetchLocalTransactionList() {
	}
	
	@Override
	public String getVersion(){		
		return version+revisionSuffix;
	}

	@Override
	public synchronized void logoff() {
		
		
		if (cardReader!=null) {
			// The reader is closed before its thread is interrupted; clientId and busy are not
			// reset here.
			cardReader.close();
			cardReader.interrupt();
		}
		
		terminalId=null;
		cardType=null;
		merchantId=null;
		currentTransactionId=null;
		cardReaderConnected=false;
	}
	
	@Override
	public final synchronized void processQueue(){
		
		if (cardReader!=null) {
			cardReader.close();
			cardReader.interrupt();
		}
		
		terminalId=null;
		cardType=null;
		merchantId=null;
		currentTransactionId=null;
		cardReaderConnected=false;
	}
	
	private void registerUsbReceiver(){
		usbPermissionReceiver = new UsbPermissionReceiver2(this);
		// This action string must match the one in the PendingIntent for the broadcast to reach
		// the receiver.
		IntentFilter filter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
		context.registerReceiver(usbPermissionReceiver, filter);
		permissionIntent = PendingIntent.getBroadcast(
				context,
				0,
				new Intent("com.sylavex.mpos.USB_PERMISSION"),
				0);
	}
	

	private boolean requestUsbPermission(UsbDevice device) {
		boolean rc = false;
		
		UsbManager usbman = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		
        if (usbman.hasPermission(device)) {
        	logger.info("permission already granted for USB device: " + device);
        	context.unregisterReceiver(usbPermissionReceiver);
        	rc = true;
        } else {
        	logger.info("requesting permission for USB device: " + device);
        	synchronized (usbPermissionReceiver) {
        		awaitingUsbPermission = true;      		
        		usbman.requestPermission(device, permissionIntent);
        		try {
					// Blocks until something calls notify on the receiver object or the thread is
					// interrupted; there is no timeout, and the wait must stay inside the
					// synchronized block on the same object.
					usbPermissionReceiver.wait();
				} catch (InterruptedException e) {}
        		awaitingUsbPermission = false;
        	}
        	// Unregistered here on the request path; when permission was already granted the
        	// receiver is unregistered above.
        	context.unregisterReceiver(usbPermissionReceiver);
        	// Permission is checked again after waking because an interrupt or a refused dialog
        	// also ends the wait.
        	if (usbman.hasPermission(device)) {
        		rc = true;
        	}
        }
		
		return rc;
	}
	
	
	/**
	 * Gère la connexion USB avec le lecteur de carte
	 */
	private boolean connectUsbReader(){
		boolean rc = false;
		
		if (logger != null && logger.isLoggable(Level.ALL)){
			logger.info("Init USB connection...");		
		}
		
		try{
			
			UsbManager mUsbman = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			
			usbDevice = UsbTerminalDevice.findConnectedDevice(mUsbman,logger);
			if (usbDevice == null) {
				return rc;
			}
			

		// ***************************************************************************
		//  POPUP : Vérification autorisation de connexion USB...				
			UIRequest uiTrxRequest = new UIRequest(ActionType.MESSAGE,"Vérification autorisation de connexion USB...", MessageCode.POSMATE_CONNECTION);				
			this.uiCallback.postUIRequest(uiTrxRequest); 
		// ***************************************************************************
			
			registerUsbReceiver();
			boolean authorized = requestUsbPermission(usbDevice); // check usb permission. will ask user for permission if necessary
			if (!authorized) {
				// ***************************************************************************
				//  POPUP : Connexion USB non autorisée
				uiTrxRequest = new UIRequest(ActionType.MESSAGE,"Connexion USB non autorisée", MessageCode.POSMATE_CONNECTION);				
				this.uiCallback.postUIRequest(uiTrxRequest);  
			
				try {
					// Keeps the failure message on screen for a second before returning.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return rc;
			} 

		// ***************************************************************************
		//  POPUP : Connexion au lecteur via USB...
			uiTrxRequest = new UIRequest(ActionType.MESSAGE,"Connexion au lecteur via USB...", MessageCode.POSMATE_CONNECTION);				
			this.uiCallback.postUIRequest(uiTrxRequest); 
			
			// Any previous reader is closed before a new one replaces it.
			if (cardReader != null){
				cardReader.close();
			}
			
			cardReader = new UsbClient("Lecteur-10000052", usbDevice, mUsbman, logger, true);
			cardReader.start();			

			// Polls every 500 ms with no upper bound; only the reader thread setting connected or
			// readerOff ends the loop.
			while (!cardReader.connected && ! cardReader.readerOff) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (cardReader.connected) {
				readReaderInfo(false);
				if (shouldDeactivateAutoConnect()) {
					sendInitCommand();
				}
				rc = true;
			} else {
				// ***************************************************************************
				//  POPUP : Echec de la connexion USB
					uiTrxRequest = new UIRequest(ActionType.MESSAGE,"Echec de la connexion USB", MessageCode.POSMATE_CONNECTION);				
					this.uiCallback.postUIRequest(uiTrxRequest);  
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return rc;
			}

		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	




	private boolean connectBluetoothReader(ConnectedTerminal connectedTerminal, boolean isAutoConnection) {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Init Bluetooth connection...");
		}
		try {

			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth...", MessageCode.POSMATE_CONNECTION);
			uiCallback.postUIRequest(uiRequest);

			BluetoothAdapter bluetoothAdapter = null;
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			} catch (Exception e) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				}
				e.printStackTrace();
				// The second attempt runs after preparing a Looper on this thread. Looper.prepare
				// throws if the thread already has one; that escapes to the outer catch and
				// connect returns false.
				Looper.prepare();
				try {
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				} catch (Exception ex) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
					}
					ex.printStackTrace();
				}
			}



			if (bluetoothAdapter == null) {
				//The device doesn't support Bluetooth
				return false;
			}

			if (!bluetoothAdapter.isEnabled()) {

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Bluetooth not activated...");
				}
				bluetoothDisabled = true;
				return false;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Bluetooth activated.");
				}

			}


			//From here bluetooth device is activated.

			bluetoothDevice = null;

			final List<String> cardReaders = BluetoothConnector.listCardReaders(logger, bluetoothAdapter);

			if (connectedTerminal != null) {
				if ((connectedTerminal != null) &&
						(connectedTerminal.getConnectivity() == Connectivity.BT)) {
					if (connectedTerminal.getLabel() != null) {
						// A BT terminal label preselects the reader by name and skips the
						// selection menu below.
						pendingMessage = connectedTerminal.getLabel();
					}
				}
			}

			// Branch order matters. With several bonded readers and no stored name, the reader is
			// picked or asked for. With none bonded, pairing is offered even if a name is stored.
			// Otherwise (one reader, or several with a name already set) the stored name is looked
			// up, and that name is null when there is one reader and no terminal label.
			if ((cardReaders.size() > 1) && (pendingMessage == null)) {
				if (isAutoConnection) {
					// Automatic connection never asks the user; it takes the first bonded reader
					// listed.
					pendingMessage = cardReaders.get(0);
				} else {
					String[] cardReadersArray = new String[cardReaders.size()];
					int i = 0;
					for (String element : cardReaders) cardReadersArray[i++] = element;
					uiRequest = new UIRequest(ActionType.MENU, "Choix du lecteur de carte :", 120000L, false, cardReadersArray, MessageCode.MULTIPLE_CARD_READERS);
					pendingMessage = uiCallback.postUIRequest(uiRequest);
				}

				if (pendingMessage != null && !pendingMessage.isEmpty()) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected " + pendingMessage);
					}
					bluetoothDevice = BluetoothConnector.findBondedDevice(logger, pendingMessage);
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User did not select a bounded card reader.");
					}
				}
			} else if (cardReaders.size() <= 0) {
				if (this.onlineMode && (!isAutoConnection)) {
					String[] choiceArray = new String[2];
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						choiceArray[0] = "NON"; //The Android SDK must be at least KitKat (API 19)
						choiceArray[1] = "OUI";
						uiRequest = new UIRequest(ActionType.QUESTION, "Lancer une procédure d'association Bluetooth ?", 120000L, false, choiceArray, MessageCode.BT_DISCOVERY);
						String choice = uiCallback.postUIRequest(uiRequest);
						if (choice != null && !choice.isEmpty()) {
							if (choice.equalsIgnoreCase(choiceArray[1])) { //OUI
								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("User selected the Bluetooth discovery");
								}
								// Pairing sets bluetoothDevice, which the bond check below picks
								// up in the same call.
								pairBluetoothDevice(false);
							} else {
								if (logger != null && logger.isLoggable(Level.ALL)) {
									logger.info("User did not select the Bluetooth discovery.");
								}
							}
						} else {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.info("User did not select the Bluetooth discovery.");
							}
						}
					}
				}
			} else if (cardReaders.size() == 1 || pendingMessage != null) {
				bluetoothDevice = BluetoothConnector.findBondedDevice(logger, pendingMessage);
			}

			if ((bluetoothDevice != null) &&
					(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
				uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth...", MessageCode.POSMATE_CONNECTION);
				uiCallback.postUIRequest(uiRequest);
				startBluetoothThread();
				String prevStatusText = "";
				// There is no time limit. The loop ends only when the reader thread sets connected
				// or readerOff, polling every 500 ms.
				while (true) {
					if (cardReader.connected) {
						break;
					} else if (cardReader.readerOff) {
						break;
					}
					try {
						Thread.sleep(500L);
					} catch (InterruptedException localInterruptedException3) {
						localInterruptedException3.printStackTrace();
					}
					// The UI is told only when the thread's status text changes (ignoring case),
					// so it isn't re-posted every 500 ms.
					if (!prevStatusText.equalsIgnoreCase(cardReader.statusText)) {
						prevStatusText = cardReader.statusText;
						uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth... " + prevStatusText, MessageCode.POSMATE_CONNECTION);
						uiCallback.postUIRequest(uiRequest);
					}
				}

				if (cardReader.connected) {
					readReaderInfo(false);
					// The init frame is sent only to 2.x/4.x readers whose version matches none of
					// the listed prefixes.
					if (shouldDeactivateAutoConnect()) {
						sendInitCommand();
					}
					return true;
				}
			}
			if (isAutoConnection) {
				return false;
			}

			String[] choiceArray = new String[3];
			choiceArray[0] = "Essayer de nouveau";
			choiceArray[1] = "Sortir";
			choiceArray[2] = "Associer un nouveau lecteur";
			String[] choiceArray2 = new String[2];
			choiceArray2[0] = "Essayer de nouveau";
			choiceArray2[1] = "Sortir";
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (this.onlineMode)) {
				uiRequest = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray, MessageCode.BT_ERROR_DIALOG);
			} else {
				uiRequest = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray2, MessageCode.BT_ERROR_DIALOG);
			}
			String choice;
			if (((choice = uiCallback.postUIRequest(uiRequest)) != null) && (!choice.isEmpty())) {
				// Answers are matched against choiceArray even when choiceArray2 was shown. The
				// first two labels are identical in both arrays, so retry and exit still match.
				if (choice.equalsIgnoreCase(choiceArray[2])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the Bluetooth discovery of a new device");
					}
					pairBluetoothDevice(false);

					if ((bluetoothDevice != null) &&
							(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
						uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur...", MessageCode.POSMATE_CONNECTION);
						uiCallback.postUIRequest(uiRequest);
						startBluetoothThread();
						String prevStatusText = "";
						while (true) {
							if (cardReader.connected) {
								break;
							} else if (cardReader.readerOff) {
								break;
							}
							try {
								Thread.sleep(500L);
							} catch (InterruptedException localInterruptedException4) {
								localInterruptedException4.printStackTrace();
							}
							if (!prevStatusText.equalsIgnoreCase(cardReader.statusText)) {
								prevStatusText = cardReader.statusText;
								uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur Bluetooth - " + prevStatusText, MessageCode.POSMATE_CONNECTION);
								uiCallback.postUIRequest(uiRequest);
							}
						}

						if (cardReader.connected) {
							readReaderInfo(false);
							if (shouldDeactivateAutoConnect()) {
								sendInitCommand();
							}
							return true;
						}
					}
				} else if (choice.equalsIgnoreCase(choiceArray[0])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the retry");
					}
					// The retry drops connectedTerminal, but pendingMessage is kept, so the
					// previously chosen reader name is reused.
					return connectBluetoothReader(null, isAutoConnection);
				} else {
					// Clearing the name lets the next connect ask again for a reader instead of
					// reusing the last choice.
					pendingMessage = null;
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User chose to abort!");
					}
				}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("No answer from the user!");
			}
			return false;
		} catch (Exception localException2) {
			localException2.printStackTrace();
		}
		return false;
	}


	private void pairBluetoothDevice(boolean qrCode) {
		if (qrCode) {
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Association Bluetooth en cours...\nScanner le QR code du terminal.", MessageCode.BT_PAIRING_QR_CODE_MODE);
			uiCallback.postUIRequest(uiRequest);
			String key = null;
			String[] bArray = new String[1];
			bArray[0] = "VALIDER";
			uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "Saisi de la MAC adress du lecteur :", 60000L, false, bArray, MessageCode.BT_DISCOVERY_QR_CODE_ENTRY);
			String keyEntry;
			if ((keyEntry = uiCallback.postUIRequest(uiRequest)) != null) {
				key = keyEntry;
				if (!keyEntry.isEmpty()) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("MAC address key entry: " + keyEntry);
					}
					// An entry of the form "VALIDER;<address>" carries the address after the separator
					String[] split = keyEntry.split(";");
					if ((split.length > 1) &&
							(split[0].equalsIgnoreCase(bArray[0]))) {
						// Without the "VALIDER;" prefix the whole entry is used as the address.
						key = split[1];
					}
				} else if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("MAC address key entry: is null or empty");
					}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("MAC address key entry: is null or empty");
				}
			if ((key != null) && (!key.isEmpty())) {
				BluetoothConnector bluetoothConnector = new BluetoothConnector();
				bluetoothDevice = bluetoothConnector.discoverDevice(logger, context, key);
			}

		} else {
			UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
					"Association Bluetooth en cours...\n" +
							"Appuyez 3 secondes sur Valider du lecteur.", MessageCode.BT_PAIRING);
			uiCallback.postUIRequest(uiRequest);
			BluetoothConnector bluetoothConnector = new BluetoothConnector();
			// A null key asks for discovery without a given address.
			bluetoothDevice = bluetoothConnector.discoverDevice(logger, context, null);
		}

		try {
			// Waits 3 s after discovery before reading the bond state of the device found.
			Thread.sleep(3000L);
		} catch (InterruptedException localInterruptedException1) {
			localInterruptedException1.printStackTrace();
		}

		if ((bluetoothDevice == null) ||
				(bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
			String[] choiceArray = new String[2];
			choiceArray[0] = "Essayer de nouveau";
			choiceArray[1] = "Sortir";
			final UIRequest uiRequest = new UIRequest(ActionType.MENU, "L'association Bluetooth a échoué, que désirez vous faire ?", 120000L, false, choiceArray, MessageCode.BT_PAIRING_ERROR_DIALOG);
			String choice;
			if (((choice = uiCallback.postUIRequest(uiRequest)) != null) && (!choice.isEmpty())) {
				if (choice.equalsIgnoreCase(choiceArray[0])) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("User selected the retry.");
					}
					// Each retry nests a further call, and the failure menu comes back until the
					// device bonds or the user leaves.
					pairBluetoothDevice(qrCode);
				} else if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("User selected to Abort!");
				}
			} else if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("No user choice!");
			}
		}
	}
















	private void readReaderInfo(boolean isMagicMessageNeeded) {
		try {
			if (isMagicMessageNeeded) {
				try {
					// The close frame goes first. Its reply is read and discarded after an
					// acknowledge; any failure is only logged.
					Byte ack = cardReader.sendMessage(FrameBuilder.buildCloseFrame());
					if ((ack != null) && (ack.byteValue() == 6)) {
						cardReader.receiveMessage(1000L);
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Stand-By acke received.");
						}
					}
				} catch (Exception localException) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Can't send magic message!");
					}
				}
			}
			// The reply byte 6 is what every exchange in this class treats as the acknowledge.
			Byte ack = cardReader.sendMessage(FrameBuilder.buildStatusRequest(1));
			if ((ack != null) && (ack.byteValue() == 6)) {
				ApduCommand frame1;
				// With no status reply within 10 s, the reader is sent to stand-by and the fields
				// keep their earlier values.
				if ((frame1 = cardReader.receiveMessage(10000L)) == null) {
					sendStandBy();
					return;
				}
				String messageCode;
				// Only message code 15 is accepted as the status reply.
				if (!(messageCode = TerminalFrameParser.getMessageCode(frame1)).equalsIgnoreCase(Integer.toString(15))) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Unexpected message received from the card reader");
					}
					return;
				}
				// If a parser call throws, the fields assigned before it keep their new values and
				// the rest keep their old ones.
				try {
					terminalId = TerminalFrameParser.getTerminalNumber(frame1);
					cardType = TerminalFrameParser.getDataField(frame1);
					clientId = TerminalFrameParser.getSerialNumber(frame1);
					merchantId = TerminalFrameParser.getFourCharField(frame1);
					currentTransactionId = TerminalFrameParser.getLabelField(frame1);
				} catch (Exception localException2) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Unable to extract an information from GetInformation");
					}
				}

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Serial Number : " + terminalId);
					logger.info("Version : " + cardType);
					logger.info("Config KSN : " + clientId);
					logger.info("Pre-serial number : " + merchantId);
					logger.info("FW version : " + currentTransactionId);
					return;
				}
			} else {
				if (logger == null || !logger.isLoggable(Level.ALL)) return;logger.severe("No acknowledge received from the card reader");
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Never returns null; returns "" when no version is known. Example: "T4.0.44" becomes
	 * "4.0.44", and only one leading "t" is removed.
	 */
	private String getNormalizedVersion() {
		String version = cardType;
		if (version == null) {
			return "";
		}
		String ver = version.toLowerCase(Locale.getDefault());
		if (ver.startsWith("t")) {
			ver = ver.substring(1);
		}
		return ver;
	}

	private boolean shouldDeactivateAutoConnect() {
		String common = getNormalizedVersion();
		if ((common == null) || (common.isEmpty())) {
			return false;
		}
		// Matching is by prefix, so "2.30.44b" is caught by "2.30.44", and "4.0.8" also catches
		// "4.0.80". Only 2.x and 4.x versions that match no prefix return true.
		if ((common.startsWith("2.")) || (common.startsWith("4."))) {
			if (common.startsWith("2.30.36")) {
				return false;
			}
			if (common.startsWith("2.30.37")) {
				return false;
			}
			if (common.startsWith("2.30.38")) {
				return false;
			}
			if (common.startsWith("2.30.39")) {
				return false;
			}
			if (common.startsWith("2.30.41")) {
				return false;
			}
			if (common.startsWith("2.30.43")) {
				return false;
			}
			if (common.startsWith("2.30.44")) {
				return false;
			}
			if (common.startsWith("2.30.45")) {
				return false;
			}
			if (common.startsWith("2.30.46")) {
				return false;
			}
			if (common.startsWith("2.30.47")) {
				return false;
			}
			if (common.startsWith("2.30.48")) {
				return false;
			}
			if (common.startsWith("2.30.49")) {
				return false;
			}
			if (common.startsWith("2.30.4a")) {
				return false;
			}
			if (common.startsWith("2.30.4b")) {
				return false;
			}
			if (common.startsWith("2.30.4c")) {
				return false;
			}
			if (common.startsWith("2.30.4d")) {
				return false;
			}
			if (common.startsWith("2.30.4f")) {
				return false;
			}
			if (common.startsWith("2.30.50")) {
				return false;
			}
			if (common.startsWith("2.30.53")) {
				return false;
			}
			if (common.startsWith("4.0.8")) {
				return false;
			}
			if (common.startsWith("4.0.10")) {
				return false;
			}
			if (common.startsWith("4.0.11")) {
				return false;
			}
			if (common.startsWith("4.0.13")) {
				return false;
			}
			if (common.startsWith("4.0.15")) {
				return false;
			}
			if (common.startsWith("4.0.21")) {
				return false;
			}
			if (common.startsWith("4.0.22")) {
				return false;
			}
			if (common.startsWith("4.0.24")) {
				return false;
			}
			if (common.startsWith("4.0.25")) {
				return false;
			}
			if (common.startsWith("4.0.26")) {
				return false;
			}
			if (common.startsWith("4.0.27")) {
				return false;
			}
			if (common.startsWith("4.0.34")) {
				return false;
			}
			if (common.startsWith("4.0.35")) {
				return false;
			}
			if (common.startsWith("4.0.36")) {
				return false;
			}
			if (common.startsWith("4.0.39")) {
				return false;
			}
			if (common.startsWith("4.0.40")) {
				return false;
			}
			if (common.startsWith("4.0.41")) {
				return false;
			}
			if (common.startsWith("4.0.42")) {
				return false;
			}
			if (common.startsWith("4.0.43")) {
				return false;
			}
			if (common.startsWith("4.0.44")) {
				return false;
			}
			if (common.startsWith("4.0.45")) {
				return false;
			}
			if (common.startsWith("4.0.46")) {
				return false;
			}
			if (common.startsWith("4.0.47")) {
				return false;
			}
			if (common.startsWith("4.0.48")) {
				return false;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Deactivate auto-connect for Android devices");
			}
			return true;
		}
		return false;
	}

	private void sendInitCommand() {
		try {
			// Frame sent to deactivate the reader's auto-connect
			StringBuilder sb = new StringBuilder();
			sb.append('\002');
			// StringBuilder.append(int) adds the decimal text, so this puts the two characters '1'
			// and '6' into the frame, not one byte of value 16. The full frame is 0x02 '1' '6' '1'
			// '0' 0x03 0x0C.
			sb.append(16);
			sb.append('1');

			sb.append("0");

			sb.append('\003');
			sb.append((char) Integer.parseInt("0c", 16));
			byte[] frame = sb.toString().getBytes();
			Byte ack = cardReader.sendMessage(new ApduCommand(true, frame));
			if ((ack != null) && (ack.byteValue() == 6)) {
				ApduCommand frame1;
				// The reply, if any, is read within 10 s and then discarded.
				if ((frame1 = cardReader.receiveMessage(10000L)) == null) {
					return;
				}
				return;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("No acknowledge received from the card reader");
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private boolean isVersionCompatible()
	{
		String common = getNormalizedVersion();
		if ((common == null) || (common.isEmpty())) {
			return false;
		}
		if (common.startsWith("2.")) {
			// Unlike shouldDeactivateAutoConnect, this list matches whole strings. "2.30.48" is
			// therefore not listed here while "2.30.48o" is, and the two lists are not the same.
			if ((common.contentEquals("2.30.36")) || (common.contentEquals("2.30.37"))
					|| (common.contentEquals("2.30.38")) || (common.contentEquals("2.30.39"))
					|| (common.contentEquals("2.30.41")) || (common.contentEquals("2.30.43"))
					|| (common.contentEquals("2.30.44")) || (common.contentEquals("2.30.44b"))
					|| (common.contentEquals("2.30.44c")) || (common.contentEquals("2.30.45"))
					|| (common.contentEquals("2.30.46")) || (common.contentEquals("2.30.47"))
					|| (common.contentEquals("2.30.48o")) || (common.contentEquals("2.30.49"))
					|| (common.contentEquals("2.30.4a")) || (common.contentEquals("2.30.4b"))
					|| (common.contentEquals("2.30.4c")) || (common.contentEquals("2.30.4d"))
					|| (common.contentEquals("2.30.4f")) || (common.contentEquals("2.30.50"))
					|| (common.contentEquals("2.30.53")) || (common.contentEquals("2.30.53a"))
					|| (common.contentEquals("2.30.53b"))) {
				return false;
			}
			return true;
		}
		if (!common.startsWith("4.")) {
			return false;
		}
		if ((common.contentEquals("4.0.8")) || (common.contentEquals("4.0.10"))
				|| (common.contentEquals("4.0.11")) || (common.contentEquals("4.0.13"))
				|| (common.contentEquals("4.0.15")) || (common.contentEquals("4.0.21"))
				|| (common.contentEquals("4.0.22")) || (common.contentEquals("4.0.24"))
				|| (common.contentEquals("4.0.25")) || (common.contentEquals("4.0.26"))
				|| (common.contentEquals("4.0.27")) || (common.contentEquals("4.0.34a"))
				|| (common.contentEquals("4.0.34f")) || (common.contentEquals("4.0.34g"))
				|| (common.contentEquals("4.0.35")) || (common.contentEquals("4.0.36"))
				|| (common.contentEquals("4.0.39")) || (common.contentEquals("4.0.40"))
				|| (common.contentEquals("4.0.40a")) || (common.contentEquals("4.0.40a1"))
				|| (common.contentEquals("4.0.40b")) || (common.contentEquals("4.0.41"))
				|| (common.contentEquals("4.0.41a")) || (common.contentEquals("4.0.41b"))
				|| (common.contentEquals("4.0.42")) || (common.contentEquals("4.0.43")))
		{
			return false;
		}
		return true;
	}

	private void startBluetoothThread()
	{
		// The previous reader thread is closed first so two threads never hold the reader.
		if (cardReader != null) {
			cardReader.close();
		}
		// bluetoothDevice must be non-null here; callers check its bond state first.
		cardReader = new BluetoothClientThread(bluetoothDevice.getName(), bluetoothDevice, logger, true);

		cardReader.start();
	}

	private void startUsbThread(UsbManager usbManager) {
		if (cardReader != null) {
			cardReader.close();
		}
		// usbDevice must be set before this call.
		cardReader = new UsbClient("Lecteur-10000052", usbDevice, usbManager, logger, true);

		cardReader.start();
	}


	private boolean initLevel2(TerminalAppContext terminalAppContext, TransactionRequest transactionRequest) {
		try {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Merchant country code : " + terminalAppContext.emvTagIndex);
			}

			// The user name, when non-empty, is sent instead of the merchant name.
			String merchantName = (terminalAppContext.userName != null) && (!terminalAppContext.userName.isEmpty()) ?
					terminalAppContext.userName : terminalAppContext.merchantName;
			Byte ack = cardReader.sendMessage(FrameBuilder.buildLoginRequest(terminalAppContext, terminalAppContext.terminalSerialNumber, merchantName, transactionRequest.getCurrency().getNumericalCode(), transactionRequest.getCurrency().getFraction(), nepwebClient.listener.sourceVersion, terminalAppContext.contactlessEnabled, terminalAppContext.emvTagIndex));
			if ((ack == null) || (ack.byteValue() != 6)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Level2initialization acknowledge not received");
				}
				return false;
			}
			ApduCommand frame;
			if ((frame = cardReader.receiveMessage(5000L)) == null) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Level2initialization response not received");
				}
				return false;
			}
			String msgCodeStr = TerminalFrameParser.getMessageCode(frame);

			// A non-numeric code throws, and the catch below turns that into false.
			int msgCode = Integer.parseInt(msgCodeStr);
			// Code 12 is the login reply. One other message is tolerated and discarded, then one
			// more reply is awaited for 5 s.
			if (msgCode == 12) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Level2initialization response received.");
				}
				return true;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("An unexpected message has been received: " + msgCode + ". This message is discarded.");
			}
			frame = cardReader.receiveMessage(5000L);
			// If this second wait returns nothing, the resulting exception also ends in false.
			msgCodeStr = TerminalFrameParser.getMessageCode(frame);
			msgCode = Integer.parseInt(msgCodeStr);
			if (msgCode != 12) {
				return false;
			}
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("Level2initialization response received.");
			}
			return true;
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
			return false;
		}
	}




    private boolean extendedMode = false;


    /**
     * Receives one message from the card reader, handles it (calling the server when needed)
     * and sends the answer back to the card reader.
     * @param request
     * @param transaction
     * @param uiCallback
     * @return true once the transaction has been completed or terminated on the card reader side
     */
    private boolean handleTerminalMessage(TransactionRequest request, PaymentTransaction transaction, UICallback uiCallback)
    {
        try {
            boolean retVal = false;
            boolean technicalError = false;
            boolean declinedError = false;

            try {
                // Waits 65000 ms, that is 65 s, a little over the minute quoted in the message. A
                // null result is turned into an exception, so a silent reader ends the exchange.
                final ApduCommand msg = cardReader.receiveMessage(65000L);
                if (msg == null) {
                    String message = "No message received after 1 minute...";
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe(message);
                    }

                    throw new Exception(message);
                }

                // Both values are parsed as decimal integers. A non-numeric code or status
                // character throws NumberFormatException, which leaves the method like any other
                // failure. seq is echoed into every reply frame.
                final int msgCode = Integer.parseInt(TerminalFrameParser.getMessageCode(msg));
                final int seq = Integer.parseInt(TerminalFrameParser.getStatusChar(msg));
                // Most codes are handled in two passes. The first receipt sets a per-code flag on
                // the transaction and replies with a list frame naming the tags wanted. The reader
                // then sends the same code again, and the second receipt parses those tags, calls
                // the server and replies with the outcome. Only codes 47, 48 and 52 can make the
                // method return true.
                switch (msgCode)
                {
                case 42: { // Get Transaction and Application Data.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Get Transaction and Application Data received.");
                    }

                    // forceOnline marks the first pass of this code. It is cleared at once, so a
                    // further code 42 would start over with a fresh list request.
                    if (transaction.isForceOnline()) {
                        transaction.setForceOnline(false);

                        transaction.setIssuerRemainder(msg.data);

                        // Second exchange: extract the requested data objects from the reader answer.
                        ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getDataObjects(), transaction);
                        if (lstTlv != null) {
                            transaction.setOpenTransactionTlvList(lstTlv);
                        }

                        if (request != null) {
                            try {

                                XPDERequest xpdeReq = XpdeRequestBuilder.createTransactionRequest(nepwebClient.listener, transaction);

                                XPDEResponse xpdeResp = callWebMethod(xpdeReq);

                                transaction.setOpenTransactionResponse(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after OpenTransaction: " + transaction.getGlobalStatus());
                                }

                                // Check the response in order to know if continue or stop execution.
                                analyzeOpenTransactionResponse(transaction, this.uiCallback);

                            } catch (Exception ex) {
                                // A failed server call is a technical error: the session is paused
                                // and the transaction closed with ERROR. The decline check below
                                // is skipped for it.
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                                transaction.setForceOnline(false);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                            }

                            // Any status other than SUCCESS, without a technical error, counts as
                            // a decline.
                            if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                                transaction.setForceOnline(false);
                            }
                        }

                        // Return to terminal.
                        int emv_outcome = 0;
                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Types not listed leave workCode null. CAPTURE shares 00 with the debit
                        // types.
                        String workCode = null;
                        if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.DEBIT3xCB) {
                            workCode = "00";
                        }
                        if (request.getType() == TransactionType.CREDIT) {
                            workCode = "20";
                        }
                        if (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) {
                            workCode = "22";
                        }
                        if (request.getType() == TransactionType.CAPTURE) {
                            workCode = "00";
                        }

                        // Prepared reply bytes on the transaction take priority; the frame built
                        // from emv_outcome is then not sent.
                        if (transaction.getEmvTagBytes() != null && transaction.getEmvTagBytes().length > 0) {
                            ApduCommand data = FrameBuilder.wrapBytes(transaction.getEmvTagBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildUserProfileFrame(seq, transaction, emv_outcome, 0, workCode));
                        }
                    } else {
                        // Manual STAN entry for a void.
                        if ((request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) && nepwebClient.listener.offlineApprovalEnabled) {

                            String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                            UIRequest uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, stanCodeLabels,
                                    MessageCode.STAN_KEY_ENTRY);

                            String stanCode = this.uiCallback.postUIRequest(uiRequest);
                            if ((stanCode == null) || (stanCode.isEmpty())) {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("STAN key entry: is null or empty");
                                }
                            } else {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("STAN key entry: " + stanCode);
                                }

                                String[] resp = stanCode.split(";");
                                if ((resp.length > 1) && (resp[0].equalsIgnoreCase(stanCodeLabels[1]))) {
                                    transaction.setOfflineApproval(resp[1]);
                                }
                            }
                        }

                        // First pass: mark the transaction open and ask the reader for the listed
                        // data objects; the answer comes back as another code 42.
                        transaction.setStatus(StatusCodes.OPEN);
                        transaction.setDataObjects(buildTagList(transaction, request.getType()));
                        transaction.setForceOnline(true);
                        transaction.setCvmResults(msg.data);

                        ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getDataObjects());
                        cardReader.sendMessage(data);
                    }

                    break;
                }
                case 43: { // Check Exception file.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Check Exception file received.");
                    }

                    // exchangeRequested marks the first pass of code 43 and is cleared on the
                    // second.
                    if (!transaction.isExchangeRequested()) {
                        transaction.setStatus(StatusCodes.TERMINAL_RISK);
                        transaction.setUnknownTags(buildTagList(transaction, request.getType()));
                        transaction.setExchangeRequested(true);

                        transaction.setIccCertificate(msg.data);

                        ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getUnknownTags());
                        cardReader.sendMessage(data);
                    } else {
                        transaction.setExchangeRequested(false);
                        // Parsed with the same getUnknownTags list that the first pass sent.
                        ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getUnknownTags(), transaction);

                        transaction.setSignedStaticData(msg.data);

                        if (lstTlv != null) {
                            transaction.setTransactionDetailsTlv(lstTlv);
                        }

                        if (request != null) {
                            try {
                                XPDERequest xpdeReq = XpdeRequestBuilder.createRiskManagementRequest(nepwebClient.listener, transaction);

                                XPDEResponse xpdeResp = callWebMethod(xpdeReq);

                                transaction.setTerminalRiskManagementResponse(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after TerminalRiskManagement: " + transaction.getGlobalStatus());
                                }

                                // Check the response in order to know if continue or stop execution.
                                analyzeTerminalRiskManagementResponse(transaction, this.uiCallback);

                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                            }

                            if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                            }
                        }

                        int emv_outcome = 0;

                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Prepared ICC data bytes replace the counter frame when present.
                        if (transaction.getIccDataBytes() != null && transaction.getIccDataBytes().length > 0) {
                            ApduCommand data = FrameBuilder.wrapBytes(transaction.getIccDataBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildCounterFrame(seq, emv_outcome));
                        }
                    }
                    break;
                }
                case 46: { // Go Online.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Go Online received.");
                        if (differedDebitBlocked) {
                            logger.info("Go Online NFC.");
                        }
                    }

                    // First pass of Go Online: record the online PIN if the reader sent one, then
                    // ask for the application tags. cardPresent is not cleared here;
                    // Complete Transaction checks it to learn whether this exchange happened.
                    if (!transaction.isCardPresent()) {
                        String encryptedPin = TerminalFrameParser.getPan(msg);
                        // An encrypted PIN without an account id is only logged, and no online PIN
                        // is built.
                        if ((encryptedPin != null)) {
                            String ksn = TerminalFrameParser.getFieldAfterPan(msg);
                            if (ksn == null) {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("PIN Online: encryptedPin found but no KSN !!!");
                                }
                            } else {
                                transaction.buildOnlinePin(ksn, encryptedPin);
                            }
                        }

                        transaction.setStatus(StatusCodes.ONLINE);
                        transaction.setAppTagNames(buildTagList(transaction, request.getType()));
                        transaction.setCardPresent(true);
                        transaction.setIccPublicKey(msg.data);

                        ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getAppTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    boolean callNeeded = false;

                    // With differedDebitBlocked set, Go Online takes three passes: application
                    // tags first, then terminal data once cvmDone is set. Only the third pass
                    // reaches the server.
                    if (differedDebitBlocked) {
                        if (!transaction.isCvmDone()) {
                            ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getAppTagNames(), transaction);

                            transaction.setSignedDynamicData(msg.data);
                            if (lstTlv != null) {
                                transaction.setAuthorizationTlv(lstTlv);
                            }

                            transaction.setStatus(StatusCodes.ONLINE);

                            transaction.setEmvTagNames(parseTransactionTags(nepwebClient.listener));

                            // cvmDone sends the next code 46 into the terminal-data branch.
                            transaction.markCvmDone(true);

                            ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getEmvTagNames());
                            cardReader.sendMessage(data);
                        } else {
                            ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getEmvTagNames(), transaction);

                            transaction.setPinBlockBytes(msg.data);

                            if (lstTlv != null) {
                                transaction.setCardholderTlv(lstTlv);
                            }

                            callNeeded = true;
                        }
                    } else {
                        ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getAppTagNames(), transaction);

                        transaction.setSignedDynamicData(msg.data);
                        if (lstTlv != null) {
                            transaction.setAuthorizationTlv(lstTlv);
                        }

                        callNeeded = true;
                    }

                    if (callNeeded) {
                        // A manual authorisation result of 1 pre-sets an approval: status and
                        // outcome 2, response code Y1, and the FORCED_BEFORE_CALL flag. The server
                        // call below is still made. Any other result only shows the in-progress
                        // message.
                        if (manageManualAuth(transaction) == 1) {
                            transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);

                            transaction.markAuthorizationStatus(2);
                            transaction.markAuthorizationOutcome(2);

                            transaction.setAuthorizationResponseCode("Y1");
                        } else {
                            uiCallback.postUIRequest(
                                    new UIRequest(ActionType.MESSAGE,
                                            "AUTOR EN COURS",
                                            MessageCode.AUTOR_IN_PROGRESS));
                        }

                        try {
                            XPDERequest xpdeReq;
                            XPDEResponse xpdeResp;

                            if (differedDebitBlocked) {
                                // _tranType stays 0 for types not listed here, such as CAPTURE.
                                int _tranType = 0;

                                if (request.getType() == TransactionType.DEBIT) {
                                    _tranType = 1;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT);
                                    }
                                }
                                if (request.getType() == TransactionType.CREDIT) {
                                    _tranType = 2;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.CREDIT);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID) {
                                    _tranType = 3;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID);
                                    }
                                }

                                if (request.getType() == TransactionType.DEBIT3xCB) {
                                    _tranType = 6;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT3xCB);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID3xCB) {
                                    _tranType = 7;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID3xCB);
                                    }

                                }

                                if (request.isForceCall()) {
                                    transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_ONLINE_MERCHANT);
                                }

                                // The deferred-debit question is asked only for DEBIT, and only
                                // when DEBIT_DIFFERED is exactly the string 1. A VALIDER answer in
                                // any case marks approval pending; a timeout or ANNULER leaves it
                                // unset.
                                if (request.getType() == TransactionType.DEBIT) {
                                    String parVal = (String) nepwebClient.listener.getFlagMap().get("DEBIT_DIFFERED");
                                    if ((parVal != null) && (parVal.contentEquals("1"))) {
                                        String[] valButtonLabels = {"ANNULER", "VALIDER"};
                                        UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                "DEBIT DIFFERE ?",
                                                60000L,
                                                false,
                                                valButtonLabels,
                                                MessageCode.DIFERRED_DEBIT);
                                        String ans = this.uiCallback.postUIRequest(uiRequest);

                                        if ((ans != null) && (ans.equalsIgnoreCase("VALIDER"))) {
                                            transaction.markApprovalPending(true);
                                        }
                                    }
                                }

                                xpdeReq = XpdeRequestBuilder.createNfcRequest(_tranType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), nepwebClient.listener, transaction);

                                // voidRequested records that the NFC request has been sent, so
                                // Complete Transaction does not send it a second time.
                                transaction.markVoidRequested(true);
                            } else {
                                xpdeReq = XpdeRequestBuilder.createAuthorizationRequest(nepwebClient.listener, transaction);
                            }

                            xpdeResp = callWebMethod(xpdeReq);

                            transaction.setAuthorizationResponse(xpdeResp);

                            // Check the response in order to know if continue or stop execution.
                            if (differedDebitBlocked) {
                                analyzeTerminalRiskManagementResponse(transaction, this.uiCallback);
                            }

                            analyzeAuthorizationResponse3(transaction, this.uiCallback);

                            if (differedDebitBlocked) {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after ProcessNFC/Authorization 1: " + transaction.getGlobalStatus());
                                }
                            } else {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after Authorization: " + transaction.getGlobalStatus());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            technicalError = true;

                            paused = true;

                            transaction.setStatus(StatusCodes.COMPLETION);

                            transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                        }
                        if (!technicalError) {
                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                logger.info("manageCardReaderMessage() No technicalError");
                            }

                            if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() declinedError set");
                                }
                            }
                        }

                        // Return to terminal.
                        int emv_outcome = 0;
                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Prepared terminal data bytes replace the payment frame when present.
                        if (transaction.getTerminalDataBytes() != null && transaction.getTerminalDataBytes().length > 0) {
                            ApduCommand data = FrameBuilder.wrapBytes(transaction.getTerminalDataBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildPaymentFrame(seq, emv_outcome, transaction.getAuthorizationStatus(), transaction.getAuthorizationOutcome(), transaction.getAuthorizationResponseCode(), transaction.getIssuerAuthData(), transaction.getIssuerScripts()));
                        }
                    }
                    break;
                }
                case 47: { // Complete Transaction.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Complete Transaction received.");
                        if (differedDebitBlocked) {
                            logger.info("Complete Transaction NFC.");
                        }
                    }

                    // First pass of Complete Transaction: the reader's result becomes matchIndex,
                    // with 1 used when it is null or not an integer. A non-zero value is the
                    // reader's refusal; the forcing steps below reset it to 0.
                    if (!transaction.isPinRequired()) {
                        try {
                            transaction.setMatchIndex(Integer.valueOf(TerminalFrameParser.getFirstFieldChar(msg)).intValue());
                        } catch (Exception ex) {
                            if (logger != null && logger.isLoggable(Level.SEVERE)) {
                                logger.severe("transactionResult not parsable !!!");
                            }
                            transaction.setMatchIndex(1);
                        }

                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setExtraTagNames(buildTagList(transaction, request.getType()));
                        transaction.setPinRequired(true);
                        transaction.setIccRemainder(msg.data);

                        ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getExtraTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    boolean callNeeded2 = false;

                    // The three-pass NFC handling applies here only when Go Online did not run for
                    // this transaction.
                    if (differedDebitBlocked && !transaction.isCardPresent()) {
                        if (!transaction.isCvmDone()) {
                            ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getExtraTagNames(), transaction);

                            transaction.setDynamicAuthData(msg.data);
                            if (lstTlv != null) {
                                transaction.setIssuerTlv(lstTlv);
                            }

                            transaction.setStatus(StatusCodes.COMPLETION);

                            transaction.setEmvTagNames(parseTransactionTags(nepwebClient.listener));

                            transaction.markCvmDone(true);

                            ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getEmvTagNames());
                            cardReader.sendMessage(data);
                        } else {
                            ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getEmvTagNames(), transaction);

                            transaction.setPinBlockBytes(msg.data);

                            if (lstTlv != null) {
                                transaction.setCardholderTlv(lstTlv);
                            }

                            callNeeded2 = true;
                        }
                    } else {
                        ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getExtraTagNames(), transaction);

                        transaction.setDynamicAuthData(msg.data);
                        if (lstTlv != null) {
                            transaction.setIssuerTlv(lstTlv);
                        }

                        callNeeded2 = true;
                    }

                    if (callNeeded2) {

                        // launchCompletion turns false only when risk management returns a
                        // negative result; no completion request is then sent.
                        boolean launchCompletion = true;

                        // Types other than DEBIT, CAPTURE and DEBIT3xCB go through merchant
                        // confirmation here; the debit types go to the chip-forcing checks
                        // instead.
                        if (request.getType() != TransactionType.DEBIT
                                && request.getType() != TransactionType.CAPTURE
                                && request.getType() != TransactionType.DEBIT3xCB) {

                            if (differedDebitBlocked) {
                                // The credit question defaults to refusal. A null answer or
                                // anything but OUI adds MERCHANT_ABORT and declines.
                                String[] valButtonLabels = {"OUI", "NON"};
                                if (request.getType() == TransactionType.CREDIT) {
                                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                            "CREDIT ?",
                                            30000L,
                                            !nepwebClient.listener.isAuthOnTerminalSupported(cardType),
                                            valButtonLabels,
                                            MessageCode.CREDIT_QUESTION);
                                    String ans = this.uiCallback.postUIRequest(uiRequest);
                                    if (ans == null || !ans.contentEquals(valButtonLabels[0])) {
                                        transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                        declinedError = true;
                                    }
                                } else if ((request.getType() == TransactionType.VOID
                                        || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                    transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                    declinedError = true;
                                }
                            } else if (transaction.getTerminalRiskManagementResponse() != null) {

                                if (nepwebClient.listener.voidReversalAllowed && (request.getType() == TransactionType.VOID
                                        || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                    transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                    declinedError = true;
                                }
                            } else {
                                try {
                                    // The issuer TLV string is stored as the transaction details TLV
                                    // before the risk-management request is built.
                                    transaction.setTransactionDetailsTlvString(transaction.getIssuerTlvString());

                                    XPDERequest xpdeReq = XpdeRequestBuilder.createRiskManagementRequest(nepwebClient.listener, transaction);
                                    XPDEResponse xpdeResp = callWebMethod(xpdeReq);
                                    transaction.setTerminalRiskManagementResponse(xpdeResp);

                                    // Check the response in order to know if continue or stop execution.
                                    int retValue = analyzeTerminalRiskManagementResponse(transaction, this.uiCallback);

                                    if (retValue > 0) {
                                        String[] valButtonLabels = {"OUI", "NON"};
                                        if (request.getType() == TransactionType.CREDIT) {
                                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                    "CREDIT ?",
                                                    30000L,
                                                    !nepwebClient.listener.isAuthOnTerminalSupported(cardType),
                                                    valButtonLabels,
                                                    MessageCode.CREDIT_QUESTION);
                                            String ans = this.uiCallback.postUIRequest(uiRequest);

                                            if (ans != null && ans.contentEquals(valButtonLabels[0])) {
                                                // A confirmed credit is authorised online only when
                                                // an online PIN is required; otherwise it goes
                                                // straight on to completion.
                                                if (transaction.isOnlinePinRequired()) {
                                                    uiCallback.postUIRequest(
                                                            new UIRequest(ActionType.MESSAGE,
                                                                    "AUTOR EN COURS",
                                                                    MessageCode.AUTOR_IN_PROGRESS));

                                                    transaction.setAuthorizationTlvString(transaction.getTransactionDetailsTlvString());
                                                    XPDERequest xpdeRequest = XpdeRequestBuilder.createAuthorizationRequest(nepwebClient.listener, transaction);
                                                    XPDEResponse xpdeReps = callWebMethod(xpdeRequest);
                                                    transaction.setAuthorizationResponse(xpdeReps);
                                                    analyzeAuthorizationResponse3(transaction, this.uiCallback);
                                                }
                                            } else {
                                                transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                                declinedError = true;
                                            }
                                        } else if ((request.getType() == TransactionType.VOID
                                                || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                            transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                            declinedError = true;
                                        }
                                    } else if (retValue == 0) {
                                        declinedError = true;

                                        transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                    } else {
                                        launchCompletion = false;
                                        declinedError = true;

                                        transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                    }

                                    if (logger != null && logger.isLoggable(Level.INFO)) {
                                        logger.info("manageCardReaderMessage() Server transaction global status while doing CREDIT/VOID: " + transaction.getGlobalStatus());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    technicalError = true;

                                    paused = true;

                                    transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                }

                                if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                    declinedError = true;
                                }
                            }
                        } else if (transaction.getRiskFlags().isFlagSet(TransactionDecision.FORCED_BEFORE_CALL)) {
                            transaction.setMatchIndex(0);
                        } else if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() == null) {

                            boolean force = (manageChipForcingRefusedBeforeAutor(transaction)) > 0;
                            if (force) {
                                transaction.setMatchIndex(0);
                            }

                        } else if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() != null) {

                            boolean force = (manageChipForcingAfterAutor(transaction)) > 0;
                            if (force) {
                                transaction.setMatchIndex(0);
                            }
                        }

                        // Sent only if Go Online has not already sent the NFC request for this
                        // transaction.
                        if (differedDebitBlocked && !transaction.isVoidRequested()) {
                            try {
                                int _tranType = 0;

                                if (request.getType() == TransactionType.DEBIT) {
                                    _tranType = 1;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT);
                                    }
                                }
                                if (request.getType() == TransactionType.CREDIT) {
                                    _tranType = 2;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.CREDIT);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID) {
                                    _tranType = 3;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID);
                                    }
                                }

                                if (request.getType() == TransactionType.DEBIT3xCB) {
                                    _tranType = 6;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT3xCB);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID3xCB) {
                                    _tranType = 7;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID3xCB);
                                    }
                                }

                                if (request.isForceCall()) {
                                    transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_ONLINE_MERCHANT);
                                }

                                // Same deferred-debit rule as in Go Online: only for DEBIT with
                                // DEBIT_DIFFERED equal to 1.
                                if (request.getType() == TransactionType.DEBIT) {
                                    String parVal = (String) nepwebClient.listener.getFlagMap().get("DEBIT_DIFFERED");
                                    if ((parVal != null) && (parVal.contentEquals("1"))) {
                                        String[] valButtonLabels = {"ANNULER", "VALIDER"};
                                        UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                "DEBIT DIFFERE ?",
                                                60000L,
                                                false,
                                                valButtonLabels,
                                                MessageCode.DIFERRED_DEBIT);
                                        String ans = this.uiCallback.postUIRequest(uiRequest);

                                        if ((ans != null) && (ans.equalsIgnoreCase("VALIDER"))) {
                                            transaction.markApprovalPending(true);
                                        }
                                    }
                                }

                                XPDERequest xpdeReq = XpdeRequestBuilder.createNfcRequest(_tranType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), nepwebClient.listener, transaction);

                                XPDEResponse xpdeResp = callWebMethod(xpdeReq);

                                transaction.setAuthorizationResponse(xpdeResp);
                                transaction.markVoidRequested(true);

                                // Check the response in order to know if continue or stop execution.
                                analyzeOpenTransactionResponse(transaction, this.uiCallback);
                                analyzeTerminalRiskManagementResponse(transaction, this.uiCallback);
                                analyzeAuthorizationResponse3(transaction, this.uiCallback);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after ProcessNFC/Authorization 2: " + transaction.getGlobalStatus());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() " + ex);
                                }
                            }

                            if (!technicalError) {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() no technicalError");
                                }

                                if (differedDebitBlocked) {
                                    if (transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {

                                        if (logger != null && logger.isLoggable(Level.INFO)) {
                                            logger.info("manageCardReaderMessage() NFC transaction SUCCESS");
                                        }

                                        if (transaction.getResultCode() == 0) // TRS_ACCEPTED.
                                        {
                                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                                logger.info("manageCardReaderMessage() NFC transaction TRS_ACCEPTED");
                                            }

                                            // A server acceptance overrides a refusal the reader
                                            // reported earlier.
                                            if (transaction.getMatchIndex() != 0) {
                                                if (logger != null && logger.isLoggable(Level.WARNING)) {
                                                    logger.warning("The terminal had initially refused the transaction but then it has been accepted by the server");
                                                }

                                                transaction.setMatchIndex(0);
                                            }
                                        }
                                    } else {
                                        if (logger != null && logger.isLoggable(Level.INFO)) {
                                            logger.info("manageCardReaderMessage() NFC transaction not SUCCESS");
                                        }

                                        // Chip forcing.
                                        boolean force = false;

                                        // Forcing here covers only DEBIT and CAPTURE, not
                                        // DEBIT3xCB, and can turn the global status back to
                                        // SUCCESS.
                                        if (!declinedError) {
                                            if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.CAPTURE) {
                                                if (transaction.getAuthorizationOutcome() != 1 && transaction.getAuthorizationResponse() != null) {
                                                    force = (manageChipForcingAfterAutor(transaction)) > 0;
                                                    if (force) {
                                                        transaction.setMatchIndex(0);

                                                        transaction.setGlobalStatus(ResultEnumeration.SUCCESS.getValue());
                                                    }
                                                }
                                            }
                                        }

                                        if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                            declinedError = true;

                                            transaction.setStatus(StatusCodes.COMPLETION);
                                        }
                                    }
                                } else {
                                    if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                        declinedError = true;

                                        transaction.setStatus(StatusCodes.COMPLETION);
                                    } else {
                                        boolean force = false;

                                        if (!declinedError) {
                                            if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.CAPTURE) {
                                                if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() != null) {
                                                    force = (manageChipForcingAfterAutor(transaction)) > 0;
                                                    if (force) {
                                                        transaction.setMatchIndex(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A decline or technical error with matchIndex still 0 is set to 1 before
                        // the completion request is built, so the completion carries a non-zero
                        // matchIndex.
                        if (launchCompletion) {
                            if (declinedError || technicalError) {
                                if (transaction.getMatchIndex() == 0) {
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("...");
                                    }

                                    transaction.setMatchIndex(1);
                                }
                            }

                            try {
                                XPDERequest xpdeReq = XpdeRequestBuilder.createCompletionRequest(nepwebClient.listener, transaction, request.getMerchantTransactionId());
                                XPDEResponse xpdeResp = callWebMethod(xpdeReq);
                                transaction.setCompletionResponse(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after Completion: " + transaction.getGlobalStatus());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());

                                // A timeout on the completion call also sets cardInserted.
                                if (ex instanceof SocketTimeoutException) {
                                    this.cardInserted = true;
                                }
                            }
                        }

                        if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                            declinedError = true;
                        }

                        // Return to terminal.
                        int emv_outcome = 0;

                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Reply order: prepared card data first. Non-debit types then get prepared
                        // ICC data, or nothing at all. Debit types get the completion frame. Send
                        // failures are logged and swallowed, so the method still returns true.
                        try {
                            if (transaction.getCardDataBytes() != null && transaction.getCardDataBytes().length > 0) {
                                ApduCommand data = FrameBuilder.wrapBytes(transaction.getCardDataBytes());
                                cardReader.sendMessage(data);
                            } else {
                                if (request.getType() != TransactionType.DEBIT
                                        && request.getType() != TransactionType.CAPTURE
                                        && request.getType() != TransactionType.DEBIT3xCB) {
                                    if (transaction.getIccDataBytes() != null && transaction.getIccDataBytes().length > 0) {
                                        ApduCommand data = FrameBuilder.wrapBytes(transaction.getIccDataBytes());
                                        cardReader.sendMessage(data);
                                    }
                                } else {
                                    cardReader.sendMessage(FrameBuilder.buildStatusFrame(seq, emv_outcome));
                                }
                            }
                        } catch (Exception ex) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.severe(new StringBuilder().append("An exception occurred during the complete transaction of the card reader: ").append(ex.getMessage()).toString());
                            }
                            ex.printStackTrace();
                        }
                        retVal = true;
                    }

                    break;
                }
                case 48: { // Terminate Transaction.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Terminate Transaction received. Set global status to failed");
                    }

                    // Global status and matchIndex are set to failure before any branch, so every
                    // path through Terminate starts from a failed state.
                    transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                    transaction.setMatchIndex(1);

                    // The extra-tag request is sent once, guarded by pinRequired. With
                    // void reversal allowed or differedDebitBlocked set, it is sent whatever the
                    // status; otherwise only from INIT, OPEN, TERMINAL_RISK or ONLINE. When
                    // neither pass applies, the reader just gets the acknowledgement below.
                    if (!transaction.isPinRequired()
                            && (transaction.getStatus() == StatusCodes.INITIAL
                                || transaction.getStatus() == StatusCodes.OPEN
                                || transaction.getStatus() == StatusCodes.TERMINAL_RISK
                                || transaction.getStatus() == StatusCodes.ONLINE
                                || nepwebClient.listener.voidReversalAllowed
                                || differedDebitBlocked)) {

                        // Reason given by the card reader for terminating the transaction.
                        switch (TerminalFrameParser.getStatusCode(msg)) {
                        // Reasons 1, 2, 3 and 18 show the invalid-card message; 1 and 2 also close
                        // the transaction. 14 shows the card-removed message and sets cardRemoved.
                        // 16 sets aidUnknown. 17 asks the blocked-card question with a single
                        // VALIDER button. Each plain message is followed by a one-second pause.
                        case 1:
                        case 2:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE INVALIDE",
                                    MessageCode.INVALID_CARD));
                            HexCodec.sleep(1000);
                            transaction.setStatus(StatusCodes.COMPLETION);
                            break;
                        case 3:
                        case 18:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE INVALIDE",
                                    MessageCode.INVALID_CARD));
                            HexCodec.sleep(1000);
                            break;
                        case 14:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE ARRACHEE",
                                    MessageCode.CARD_REMOVED));
                            cardRemoved = true;
                            HexCodec.sleep(1000);
                            break;
                        case 16:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            aidUnknown = true;
                            break;
                        case 17:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, "CARTE BLOQUEE", 30000L,
                                    false, validateLabels, MessageCode.BLOCKED_CARD));
                            break;
                        case 20:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            break;
                        default:
                            break;
                        }

                        // The status ends as COMPLETION here whatever reason the reader gave.
                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setExtraTagNames(buildTagList(transaction, request.getType()));
                        transaction.setPinRequired(true);
                        transaction.setIssuerCertificate(msg.data);

                        ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getExtraTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    if (transaction.isPinRequired()) {
                        if (differedDebitBlocked) {
                            if (!transaction.isCvmDone()) {
                                transaction.setAipBytes(msg.data);
                                ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getExtraTagNames(), transaction);
                                if (lstTlv != null) {
                                    transaction.setIssuerTlv(lstTlv);
                                }

                                transaction.setEmvTagNames(parseTransactionTags(nepwebClient.listener));

                                transaction.markCvmDone(true);

                                ApduCommand data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getEmvTagNames());
                                cardReader.sendMessage(data);
                                break;
                            }

                            // Once cvmDone is set, the answer is parsed with the terminal data
                            // list until an NFC response exists, and with the extra tag names
                            // after that.
                            if (transaction.getAuthorizationResponse() == null) {
                                ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getEmvTagNames(), transaction);
                                transaction.setPinBlockBytes(msg.data);
                                if (lstTlv != null) {
                                    transaction.setCardholderTlv(lstTlv);
                                }
                            } else {
                                ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getExtraTagNames(), transaction);
                                transaction.setAipBytes(msg.data);
                                if (lstTlv != null) {
                                    transaction.setIssuerTlv(lstTlv);
                                }
                            }
                        } else {
                            transaction.setAipBytes(msg.data);
                            ArrayList<TlvElement> lstTlv = parseSupplementary(msg, transaction.getExtraTagNames(), transaction);
                            if (lstTlv != null) {
                                transaction.setIssuerTlv(lstTlv);
                            }
                        }

                        // Completion is sent only if an open-transaction response was received.
                        // This call has no local catch, so a server failure leaves the method as
                        // an exception.
                        if (request != null && transaction.getOpenTransactionResponse() != null) {
                            XPDERequest xpdeReq = XpdeRequestBuilder.createCompletionRequest(nepwebClient.listener, transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResp = callWebMethod(xpdeReq);
                            transaction.setCompletionResponse(xpdeResp);

                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                logger.info("manageCardReaderMessage() Server transaction global status after Terminate Completion: " + transaction.getGlobalStatus());
                            }
                        }
                    }

                    // A prepared card data copy replaces the acknowledgement frame when present.
                    if (transaction.getCardDataCopy() != null && transaction.getCardDataCopy().length > 0) {
                        ApduCommand data = FrameBuilder.wrapBytes(transaction.getCardDataCopy());
                        cardReader.sendMessage(data);
                    } else {
                        cardReader.sendMessage(FrameBuilder.buildAckFrame(seq));
                    }

                    retVal = true;
                    break;
                }
                case 49: { // Display message.

                    String msgN = TerminalFrameParser.getSubCode(msg);
                    UIRequest uiRequest = buildStatusRequest(msgN, transaction);
                    // buildStatusRequest may return null; the reader still gets its reply so the
                    // exchange continues.
                    if (uiRequest != null) uiCallback.postUIRequest(uiRequest);

                    ApduCommand data = FrameBuilder.buildQueryFrame(seq);
                    cardReader.sendMessage(data);
                    break;
                }
                case 52: { // Process Swiped Card.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Process Swiped Card.");
                    }

                    boolean completionNeeded = true;
                    boolean refused = false;

                    // The first field is kept as track2Data and the second as pan. Both are added
                    // as hex under 0xDFE361 and 0xDFE362 inside the constructed tag 0xFFE364,
                    // whose length is the byte count of the encoded value.
                    String track2Data = TerminalFrameParser.getFirstUsField(msg);
                    String pan        = TerminalFrameParser.getSecondUsField(msg);
                    TlvData tagContainer = new TlvData();
                    tagContainer.addHex(0xDFE361, pan);
                    tagContainer.addHex(0xDFE362, track2Data);
                    TlvElement tagElement = new TlvElement();
                    tagElement.tag    = 0xFFE364;
                    tagElement.value = HexCodec.decode(tagContainer.toString());
                    tagElement.length  = tagElement.value.length;
                    transaction.setTerminalTlv(tagElement);

                    // The answer is kept only when it has exactly two ';' parts and the first is
                    // VALIDER, in any case. 'VALIDER;1234' stores '1234'; 'VALIDER;1234;9' stores
                    // nothing.
                    if (nepwebClient.listener.offlineApprovalEnabled && transaction.isOfflineAllowed()) {

                        // Entry of the last 4 digits of the PAN.
                        String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                        UIRequest uiRequest2 = new UIRequest(ActionType.KEYS_ENTRY, "4 derniers chiffres du PAN ?", 30000L, false, stanCodeLabels, MessageCode.STAN_KEY_ENTRY);

                        String stanCode = this.uiCallback.postUIRequest(uiRequest2);
                        if ((stanCode != null) && (!stanCode.isEmpty())) {

                            String[] resp = stanCode.split(";");
                            if ((resp.length == 2) && (resp[0].equalsIgnoreCase("VALIDER"))) {
                                transaction.receiptLanguage = resp[1];
                            }
                        }
                    }

                    String encryptedPin = TerminalFrameParser.getPan(msg);
                    if ((encryptedPin != null)) {
                        String ksn = TerminalFrameParser.getFieldAfterPan(msg);
                        if (ksn == null) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("PIN Online: encryptedPin found but no KSN !!!");
                            }
                        } else {
                            transaction.buildOnlinePin(ksn, encryptedPin);
                        }
                    }

                    // A credit or void that needs a signature refuses the swipe when
                    // getEncryptedMerchantCode returns null.
                    if ((request.getType() == TransactionType.CREDIT
                            || request.getType() == TransactionType.VOID
                            || request.getType() == TransactionType.VOID3xCB) && nepwebClient.listener.isAuthOnTerminalSupported(this.cardType)) {

                        byte[] signature = getEncryptedMerchantCode(seq);
                        if (signature == null) {
                            refused = true;
                        } else {
                            transaction.setDynamicAuthData(signature);
                        }
                    }

                    transaction.setIccRemainder(msg.data);

                    if (!refused) {
                        String[] valButtonLabels = {"OUI", "NON"};

                        if ((request.getType() == TransactionType.CREDIT)) {
                            UIRequest uiReq = new UIRequest(ActionType.QUESTION, "CREDIT ?", 30000L, !nepwebClient.listener.isAuthOnTerminalSupported(this.cardType), valButtonLabels, MessageCode.CREDIT_QUESTION);
                            String ans = this.uiCallback.postUIRequest(uiReq);
                            if (ans == null || !ans.contentEquals(valButtonLabels[0])) {
                                transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                                refused = true;
                            }
                        } else if ((request.getType() == TransactionType.VOID
                                || request.getType() == TransactionType.VOID3xCB) && (confirmReversal(transaction)) != 1) {
                            transaction.getRiskFlags().setFlag(TransactionDecision.MERCHANT_ABORT);
                            refused = true;
                        }
                    }

                    // Unlike Go Online, a manual authorisation result of 1 here skips the server
                    // call entirely and only flags FORCED_BEFORE_CALL.
                    if (!refused && transaction.isOnlinePinRequired()) {
                        if (manageManualAuth(transaction) == 1) {
                            transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);
                        } else {
                            uiCallback.postUIRequest(
                                    new UIRequest(ActionType.MESSAGE,
                                            "AUTOR EN COURS",
                                            MessageCode.AUTOR_IN_PROGRESS));
                            try {
                                transaction.setStatus(StatusCodes.ONLINE);
                                XPDEResponse xpdeResp = callWebMethod(XpdeRequestBuilder.createAuthorizationRequest(nepwebClient.listener, transaction));
                                transaction.setAuthorizationResponse(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("Authorization global status: " + transaction.getGlobalStatus());
                                }

                                int autor = analyzeAuthorizationResponse2(transaction, this.uiCallback);
                                // 0 refuses. A negative result refuses and also skips the
                                // completion request.
                                if (autor <= 0) {
                                    if (autor == 0) {
                                        refused = true;
                                    } else {
                                        refused = true;
                                        completionNeeded = false;
                                    }
                                }
                            } catch (Exception ex) {
                                // A failed authorisation call refuses, but completion is still
                                // sent.
                                ex.printStackTrace();

                                refused = true;
                            }
                        }
                    }

                    // matchIndex is set before the completion request is built: 1 when refused, 0
                    // otherwise.
                    if (refused) {
                        transaction.setMatchIndex(1);
                    } else {
                        transaction.setMatchIndex(0);
                    }

                    if (completionNeeded) {
                        try {
                            transaction.setStatus(StatusCodes.COMPLETION);
                            XPDERequest xpdeRequest = XpdeRequestBuilder.createCompletionRequest(nepwebClient.listener, transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResponse = callWebMethod(xpdeRequest);

                            transaction.setCompletionResponse(xpdeResponse);

                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Completion global status: " + transaction.getGlobalStatus());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            refused = true;
                            transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                        }
                    }

                    // The final global status decides. Anything but SUCCESS refuses, including the
                    // case where completion was skipped after a refused authorisation.
                    if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                        refused = true;
                    }

                    // Return to terminal.
                    int emv_outcome = 0;
                    // The swipe path uses 1 for a refusal, where the chip paths use 3.
                    if (refused) {
                        emv_outcome = 1;
                    } else {
                        emv_outcome = 0;
                    }

                    try {
                        if (transaction.getCardDataBytes() != null && transaction.getCardDataBytes().length > 0) {
                            cardReader.sendMessage(FrameBuilder.wrapBytes(transaction.getCardDataBytes()));
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildCodeFrame(seq, 0, emv_outcome));
                        }
                    } catch (Exception ex) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe(new StringBuilder().append("An exception occurred during the complete transaction of the card reader: ").append(ex.getMessage()).toString());
                        }
                        ex.printStackTrace();
                    }
                    retVal = true;
                    break;
                }
                case 53: { // Get Swiped Transaction Data.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Get Swiped Transaction Data.");
                    }

                    // Manual STAN entry for a void.
                    if ( (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) && nepwebClient.listener.offlineApprovalEnabled ) {
                        String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                        UIRequest uiRequest2 = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, stanCodeLabels, MessageCode.STAN_KEY_ENTRY);

                        String stanCode = this.uiCallback.postUIRequest(uiRequest2);
                        if ((stanCode == null) || (stanCode.isEmpty())) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("STAN key entry: is null or empty");
                            }
                        } else {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("STAN key entry: " + stanCode);
                            }

                            String[] resp = stanCode.split(";");
                            if ((resp.length > 1) && (resp[0].equalsIgnoreCase(stanCodeLabels[1]))) {
                                transaction.setOfflineApproval(resp[1]);
                            }
                        }
                    }

                    transaction.setPinData(TerminalFrameParser.getTrack2Data(msg));

                    String track2Data = TerminalFrameParser.getFirstUsField(msg);
                    String pan        = TerminalFrameParser.getSecondUsField(msg);
                    TlvData tagContainer = new TlvData();
                    tagContainer.addHex(0xDFE361, pan);
                    tagContainer.addHex(0xDFE362, track2Data);
                    TlvElement tagElement = new TlvElement();
                    tagElement.tag    = 0xFFE364;
                    tagElement.value = HexCodec.decode(tagContainer.toString());
                    tagElement.length  = tagElement.value.length;
                    transaction.setTerminalTlv(tagElement);

                    transaction.setCvmResults(msg.data);

                    try {
                        transaction.setStatus(StatusCodes.TERMINAL_RISK);

                        // One server call serves as both open transaction and risk management.
                        XPDERequest xpdeRequest = XpdeRequestBuilder.createTransactionRequest(nepwebClient.listener, transaction);
                        XPDEResponse xpdeResponse = callWebMethod(xpdeRequest);
                        transaction.setOpenTransactionResponse(xpdeResponse);
                        // The one response is stored as both the open-transaction and the
                        // risk-management answer.
                        transaction.setTerminalRiskManagementResponse(xpdeResponse);

                        if (logger != null && logger.isLoggable(Level.INFO)) {
                            logger.info("manageCardReaderMessage() Server transaction global status after OpenTransactionAndTRM: " + transaction.getGlobalStatus());
                        }

                        // Check the response in order to know if continue or stop execution.
                        analyzeOpenTransactionResponse(transaction, this.uiCallback);

                        // A negative result declines without completion. 0 declines and sends
                        // completion at once. A positive result continues unless the global status
                        // is not SUCCESS.
                        int riskResult = analyzeTerminalRiskResponse(transaction, this.uiCallback);
                        if (riskResult < 0) {
                            declinedError = true;
                            transaction.setForceOnline(false);
                            transaction.setStatus(StatusCodes.COMPLETION);
                        }
                        else if (riskResult == 0)
                        {
                            declinedError = true;

                            transaction.setStatus(StatusCodes.COMPLETION);

                            XPDERequest xpdeReq2 = XpdeRequestBuilder.createCompletionRequest(nepwebClient.listener, transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResp = callWebMethod(xpdeReq2);
                            transaction.setCompletionResponse(xpdeResp);

                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Completion global status: " + transaction.getGlobalStatus());
                            }
                        }
                        else if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))
                        {
                            declinedError = true;
                            transaction.setForceOnline(false);
                            transaction.setStatus(StatusCodes.COMPLETION);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();

                        technicalError = true;

                        paused = true;

                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setForceOnline(false);
                    }

                    // Return to terminal.
                    int emv_outcome = 0;
                    if (technicalError) {
                        emv_outcome = 3;
                    } else if (declinedError) {
                        emv_outcome = 3;
                    } else {
                        emv_outcome = 0;
                    }

                    // Prepared EMV tag bytes replace the timed frame when present.
                    if (transaction.getEmvTagBytes() != null && transaction.getEmvTagBytes().length > 0) {
                        ApduCommand data = FrameBuilder.wrapBytes(transaction.getEmvTagBytes());
                        cardReader.sendMessage(data);
                    } else {
                        cardReader.sendMessage(FrameBuilder.buildTimedFrame(seq, emv_outcome, request.getAmount()));
                    }

                    break;
                }
                // Any other code ends the exchange with an exception.
                default: {

                    String message = "An unexpected message has been received - msg id: " + msgCode;

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe(message);
                    }
                    throw new Exception(message);
                }
                }

                // True comes only from the second pass of 47, from 48 outside its first pass, and
                // from 52. Every other handled message returns false, so the transaction is not
                // finished yet. Every failure leaves the method as an exception.
                return retVal;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }



 private UIRequest buildStatusRequest(String message,
                                          PaymentTransaction transaction) {
        String displayMessage = "";
        MessageCode messageCode = MessageCode.UNKNOWN;
        UIRequest request = null;
        String log = "";
        byte[] msgBytes = HexCodec.decode(message);
        switch (msgBytes[0] & 0xFF) {
            case 0xA0:
                log = "Card Entry Prompted";
                displayMessage = "INSEREZ CARTE";
                messageCode = MessageCode.CARD_ENTRY_PROMPTED;
                if (busy) {
                    busy = false;
                }
                break;

            case 0xA1:
                log = "Smartcard Inserted";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                busy = true;
                if (differedDebitBlocked) {
                    transaction.reset();
                }
                differedDebitBlocked = false;
                break;

            case 0xA2:
                log = "Smartcard Remove Prompted";
                displayMessage = "RETIREZ CARTE";
                messageCode = MessageCode.REMOVE_CARD_PROMPTED;
                break;

            case 0xA3:
                log = "Smartcard Removed";
                displayMessage = "CARTE ARRACHEE";
                messageCode = MessageCode.CARD_REMOVED;
                busy = false;
                transaction.getRiskFlags().setFlag(TransactionDecision.CARD_REMOVED);
                break;

            case 0xA4:
                log = "Card Entry Bypassed";
                break;

            case 0xA5:
                log = "Card Entry Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            case 0xA6:
                log = "Card Entry Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            case 0xA7:
                log = "Card Swiped";
                if (differedDebitBlocked) {
                    transaction.reset();
                }
                differedDebitBlocked = false;
                break;

            case 0xA8:
                log = "Card Swipe Error";
                break;

            case 0xA9:
                log = "Contactless Card Tipped";
                displayMessage = "PATIENTEZ";
                differedDebitBlocked = true;

                break;

            case 0xAA:
                log = "Contactless Card Tipped Error";
                break;

            case 0xAB:
                log = " Contactless onDeviceCVM (Follow mobile Instructions)";
                break;

            case 0xAC:
                log = "Contactless Mastercard Declines (auto fallback to ICC)";
                break;

            case 0xB0:
                log = "Application Selection Started";
                break;

            case 0xB1:
                log = "Application Selection Completed";
                break;

            case 0xB2:
                log = "Application Selection Modified";
                transaction.terminated = true;
                break;

            case 0xC0:
                log = "Pin Entry Started";
                if (nepwebClient.listener.cb55Flag) {
                    displayMessage = transaction.amountAlpha + " "
                            + transaction.currencyAlpha + "\nVALIDATION CLIENT";
                } else {
                    displayMessage = "SAISIE CODE\nEN COURS";
                }
                messageCode = MessageCode.PIN_ENTRY_PROMPTED;
                break;

            case 0xC1:
                log = "Pin Entry Completed";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                break;

            case 0xC2:
                log = "Pin Entry Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setFlag(
                        TransactionDecision.PIN_ABORTED);
                break;

            case 0xC3:
                log = "Pin Entry Bypassed";
                break;

            case 0xC4:
                log = "Pin Entry Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setFlag(TransactionDecision
                        .PIN_ABORTED);
                break;

            case 0xC5:
                log = "Last Pin Entry";
                break;

            case 0xD0:
                log = "Amount Confirmation Started";
                if (nepwebClient.listener.cb55Flag) {
                    displayMessage =
                            transaction.amountAlpha + " "
                                    + transaction.currencyAlpha
                                    + "\nVALIDATION CLIENT";
                } else {
                    displayMessage = "SAISIE CONFIRMATION\nEN COURS";
                }
                messageCode = MessageCode.AMOUNT_CONFIRMATION_PROMPTED;
                break;

            case 0xD1:
                log = "Amount Confirmation Completed";
                displayMessage = "PATIENTEZ";
                messageCode = MessageCode.PLEASE_WAIT;
                break;

            case 0xD2:
                log = "Amount Confirmation Aborted";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                transaction.getRiskFlags().setFlag(TransactionDecision.USER_ABORT);
                break;

            case 0xD3:
                log = "Amount Confirmation Bypassed";
                break;

            case 0xD4:
                log = "Amount Confirmation Timed Out";
                displayMessage = "ABANDON";
                messageCode = MessageCode.USER_ABORT;
                busy2 = true;
                break;

            default:
                log = "received with a non managed code: " + message;
                break;
        }

        if (logger != null && logger.isLoggable(Level.ALL)) {
            logger.info("Status report: " + log);
        }

        if (displayMessage != null && !displayMessage.isEmpty()) {
            request = new UIRequest(ActionType.MESSAGE, displayMessage, messageCode);
        }

        return request;
    }



    private void sendStartProcess(int transactionType, long transactionNumber) {
        try {
            AbstractMessageThread thread = cardReader;

            TerminalAppContext listener = nepwebClient.listener;

            long finalTransactionNumber = transactionNumber;
            int finalTransactionType = transactionType;

            boolean useCb55 = (listener.posIdentifier.startsWith("t2.") ||
                    listener.posIdentifier.startsWith("2.") ||
                    listener.posIdentifier.startsWith("t4.") ||
                    listener.posIdentifier.startsWith("4."))
                    && !(listener.posIdentifier.startsWith("t2.30.43") ||
                    listener.posIdentifier.startsWith("2.30.43") ||
                    listener.posIdentifier.startsWith("t2.30.44") ||
                    listener.posIdentifier.startsWith("2.30.44") ||
                    listener.posIdentifier.startsWith("t4.0.27") ||
                    listener.posIdentifier.startsWith("4.0.27") ||
                    listener.posIdentifier.startsWith("t4.0.34") ||
                    listener.posIdentifier.startsWith("4.0.34"))
                    && ((listener.transactionTags != null) && !listener.transactionTags.isEmpty());

            // Call action 9 in StartProcess is limited to transaction types 1, 2 and 3
            boolean isDebit = (
                    finalTransactionType == 1
                            || finalTransactionType == 2
                            || finalTransactionType == 3);
            if (!isDebit) {
                useCb55 = false;
            }


            StringBuilder command = new StringBuilder();
            command.append('\u0002');
            command.append("41");
            command.append('1');
            command.append(listener.chipEnabled ? (useCb55 ? '9' : '2') : (useCb55 ? '9' : '3'));
            command.append("09");



            boolean interac = listener.cb55Flag &&
                    ((listener.posIdentifier.startsWith("t2.")
                            || listener.posIdentifier.startsWith("2."))
                            && !(
                            (listener.posIdentifier.startsWith("t2.30.3")
                                    || listener.posIdentifier.startsWith("2.30.3"))
                                    || (listener.posIdentifier.startsWith("t2.30.4")
                                    || listener.posIdentifier.startsWith("2.30.4"))
                                    || (listener.posIdentifier.startsWith("t2.30.50")
                                    || listener.posIdentifier.startsWith("2.30.50"))
                                    || (listener.posIdentifier.startsWith("t2.30.53")
                                    || listener.posIdentifier.startsWith("2.30.53"))
                                    || (listener.posIdentifier.startsWith("t2.30.54")
                                    || listener.posIdentifier.startsWith("2.30.54"))
                                    || (listener.posIdentifier.startsWith("t2.30.55")
                                    || listener.posIdentifier.startsWith("2.30.55"))
                                    || (listener.posIdentifier.startsWith("t2.30.56")
                                    || listener.posIdentifier.startsWith("2.30.56"))
                                    || (listener.posIdentifier.startsWith("t2.30.57")
                                    || listener.posIdentifier.startsWith("2.30.57"))
                                    || (listener.posIdentifier.startsWith("t2.30.59")
                                    || listener.posIdentifier.startsWith("2.30.59")))
                    );



            if (useCb55 || interac) {
                long millis = System.currentTimeMillis() + listener.timeGap;
                Date date = new Date(millis);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
                command.append(simpleDateFormat.format(date));
                command.append('\u001c');
                // Transaction type
                if (finalTransactionType == 1) {
                    command.append("00");
                } else if (finalTransactionType == 2) {
                    command.append("20");
                } else if (finalTransactionType == 3) {
                    command.append("22");
                } else {
                    command.append("00");
                }
                command.append('\u001c');
                command.append(finalTransactionNumber);
                command.append('\u001c');
                command.append("0");

                if (interac) {
                    command.append('\u001c');
                    command.append('\u001c');
                    command.append("2");
                }
            }

            command.append('\u0003');
            command.append("\f");

            Byte statusByte = thread.sendMessage(new ApduCommand(true, command.toString().getBytes()));
            if (statusByte != null && statusByte == 0x06) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("StartProcess message sent.");
                }
            } else if (logger != null && logger.isLoggable(Level.ALL)) {
                logger.severe("StartProcess message not acknowledged by the card reader");
            }
        } catch (Exception e) {
            if (logger != null && logger.isLoggable(Level.ALL)) {
                logger.severe(e.getMessage());
            }
            e.printStackTrace();
        }
    }


    private ArrayList<String> buildTagList(PaymentTransaction transaction,
                                           TransactionType transactionType) {
        ArrayList<String> tagList = new ArrayList<>();

        switch (SwitchMapHolder.codeMap[transaction.status - 1]) {
            case 1:
                tagList.add("9F06");
                tagList.add("5000");
                tagList.add("9F12");
                tagList.add("8700");
                tagList.add("5F2D");
                tagList.add("9F11");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("9F0A");
                }
                break;
            case 2:
                tagList.add("8200");
                tagList.add("8C00");
                tagList.add("8D00");
                tagList.add("8E00");
                tagList.add("9500");
                tagList.add("9A00");
                tagList.add("9B00");
                tagList.add("9C00");
                tagList.add("5F24");
                tagList.add("5F25");
                tagList.add("5F2A");
                tagList.add("5F30");
                tagList.add("5F34");
                tagList.add("9F02");
                tagList.add("9F06");
                tagList.add("9F07");
                tagList.add("9F08");
                tagList.add("9F0E");
                tagList.add("9F0F");
                tagList.add("9F17");
                tagList.add("9F21");
                tagList.add("9F33");
                if (transactionType != TransactionType.VOID && transactionType != TransactionType.VOID3xCB) {
                    tagList.add("9F34");
                }
                tagList.add("9F39");
                tagList.add("9F41");
                tagList.add("D700");
                tagList.add("D800");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("5F28");
                    tagList.add("9F0A");
                    tagList.add("5000");
                    tagList.add("9F12");
                } else if (transactionType == TransactionType.DEBIT3xCB) {
                    tagList.add("5F28");
                }
                break;
            case 3:
                tagList.add("8200");
                tagList.add("8E00");
                tagList.add("9500");
                tagList.add("9A00");
                tagList.add("9B00");
                tagList.add("9C00");
                tagList.add("5F24");
                tagList.add("5F25");
                tagList.add("5F2A");
                tagList.add("5F34");
                tagList.add("9F02");
                tagList.add("9F06");
                tagList.add("9F07");
                tagList.add("9F08");
                tagList.add("9F09");
                tagList.add("9F0D");
                tagList.add("9F0E");
                tagList.add("9F0F");
                tagList.add("9F10");
                tagList.add("9F17");
                tagList.add("9F21");
                tagList.add("9F26");
                tagList.add("9F27");
                tagList.add("9F33");
                tagList.add("9F34");
                tagList.add("9F35");
                tagList.add("9F36");
                tagList.add("9F37");
                tagList.add("9F39");
                tagList.add("9F41");
                tagList.add("D700");
                tagList.add("D800");
                if (nepwebClient.listener.cb55Flag) {
                    tagList.add("5F28");
                    tagList.add("9F0A");
                } else if (transactionType == TransactionType.DEBIT3xCB) {
                    tagList.add("5F28");
                }
                break;
            case 4:
                if (transactionType == TransactionType.VOID || transactionType == TransactionType.VOID3xCB) {
                    if (differedDebitBlocked) {
                        tagList.add("9F06");
                    }
                    tagList.add("9A00");
                    tagList.add("9F21");
                    tagList.add("D700");
                    tagList.add("D800");
                    if (nepwebClient.listener.cb55Flag) {
                        tagList.add("9F0A");
                        if (nepwebClient.listener.isAuthOnTerminalSupported(cardType)
                                && !busy2
                                && transaction.matchIndex == 0) {
                            tagList.add("DB00");
                        } else {
                            tagList.add("0000");
                        }
                    }
                } else {
                    tagList.add("5000");
                    tagList.add("7100");
                    tagList.add("7200");
                    tagList.add("8200");
                    tagList.add("8900");
                    tagList.add("8A00");
                    tagList.add("8E00");
                    tagList.add("9100");
                    tagList.add("9500");
                    tagList.add("9A00");
                    tagList.add("9B00");
                    tagList.add("9C00");
                    tagList.add("5F24");
                    tagList.add("5F25");
                    tagList.add("5F2A");
                    tagList.add("5F30");
                    tagList.add("5F34");
                    tagList.add("9F02");
                    tagList.add("9F03");
                    tagList.add("9F06");
                    tagList.add("9F07");
                    tagList.add("9F08");
                    tagList.add("9F09");
                    tagList.add("9F0D");
                    tagList.add("9F0E");
                    tagList.add("9F0F");
                    tagList.add("9F10");
                    tagList.add("9F12");
                    tagList.add("9F17");
                    tagList.add("9F1A");
                    tagList.add("9F21");
                    tagList.add("9F26");
                    tagList.add("9F27");
                    tagList.add("9F33");
                    tagList.add("9F34");
                    tagList.add("9F35");
                    tagList.add("9F36");
                    tagList.add("9F37");
                    tagList.add("9F39");
                    tagList.add("9F41");
                    tagList.add("9F4E");
                    tagList.add("D700");
                    tagList.add("D800");

                    if (!cardType.contentEquals("t3.2.42")
                            && !cardType.contentEquals("t3.2.45")
                            && !cardType.contentEquals("3.2.42")
                            && !cardType.contentEquals("3.2.45")) {
                        tagList.add("D900");
                    }

                    if (nepwebClient.listener.cb55Flag) {
                        tagList.add("5F28");
                        tagList.add("9F0A");
                        if (transactionType == TransactionType.CREDIT
                                && nepwebClient.listener.isAuthOnTerminalSupported(cardType)
                                && !busy2
                                && transaction.matchIndex == 0) {
                            tagList.add("DB00");
                        } else {
                            tagList.add("0000");
                        }
                    } else if (transactionType == TransactionType.DEBIT3xCB) {
                        tagList.add("5F28");
                    }
                }
                break;
            default:
                break;
        }

        return tagList;
    }

    private static int readTlvLength(String hexString, int offset) {

        if (hexString == null) {
            return -1;
        }

        if (hexString.length() < offset + 2) {
            return 0;
        }
        byte[] buffer = new byte[1];
        if (HexCodec.decode(buffer, 0, hexString, offset, 1) != 1) {
            return -1;
        }

        // Single byte tag
        if ((buffer[0] & 0x1F) != 0x1F) {
            return 2;
        }

        if (hexString.length() < offset + 4) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 2, 1) != 1) {
            return -1;
        }

        // Two byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 4;
        }

        if (hexString.length() < offset + 6) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 4, 1) != 1) {
            return -1;
        }

        // Three byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 6;
        }

        if (hexString.length() < offset + 8) {
            return -1;
        }
        if (HexCodec.decode(buffer, 0, hexString, offset + 6, 1) != 1) {
            return -1;
        }

        // Four byte tag
        if ((buffer[0] & 0x80) != 0x80) {
            return 8;
        }

        return -1;
    }

    private ArrayList<String> parseTransactionTags(TerminalAppContext listener) {

        ArrayList<String> result = new ArrayList<>();
        String str = listener.transactionTags;

        int offset = 0;
        while (offset < str.length()) {
            int tagLength = readTlvLength(str, offset);
            if (tagLength <= 0) {
                return result;
            }

            result.add(str.substring(offset, offset + tagLength));
            offset += tagLength;

            if ((tagLength != 2)
                    || (str.length() < offset + 2)
                    || (str.charAt(offset) != '0')
                    || (str.charAt(offset + 1) != '0')) {
                continue;
            }

            // Tag 00 is only a padding byte : Ignore it
            offset += 2;
        }

        return result;
    }



	private boolean featureEnabled = false;


	/*
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------------------------------
	 * Méthodes de décisons
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------------------------------
	 */

	private static ArrayList<TlvElement> parseSupplementary(ApduCommand apduCommand, ArrayList<String> listOfTags, PaymentTransaction paymentTransaction) {
		if (apduCommand == null || listOfTags == null) {
			return null;
		}

		String localTs = null;	
		String bit63 = null;
		String cardData = null;
		int cvmlistTransctCount = -1;
		int offset = 4;
		final ArrayList<TlvElement> tlvList = new ArrayList<TlvElement>();
		final int stopPos = apduCommand.data.length - 38;
		int currentTag;
		/* tags */
		final int TAG_89 = 0x89; /* Code d'autorisation émetteur */
		final int TAG_95 = 0x95;	// TVR

		int datalength;
		for (final String tagString : listOfTags) {
			if (offset <= stopPos) {
				final TlvElement tlv = new TlvElement();
				if (tagString.length() == 2 || tagString.length() == 6) {
					currentTag = Integer.parseInt(tagString, 16);
				} else if (tagString.length() == 4) {
					if (tagString.charAt(2) == '0' && tagString.charAt(3) == '0') {
						currentTag = Integer.parseInt(tagString.substring(0, 2), 16);
					} else {
						currentTag = Integer.parseInt(tagString, 16);
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Problem in parseSupplementary: 2");
					}
					break;
				}
				tlv.tag = currentTag;

				// values are separated by the FS character (0x1C)
				datalength = 0;
				while (offset + datalength < stopPos && apduCommand.data[offset + datalength] != 28) {
					datalength++;
				}

				switch (currentTag) {
				case 0x8A:
				case 0x50:
				case 0x5F2D:
				case 0x9F12:
				case 0x9F4E:
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					break;
				case TAG_89:
					if (datalength == 0) {
						if (paymentTransaction.cryptogram != null && !paymentTransaction.cryptogram.isEmpty()) {
							tlv.value = paymentTransaction.cryptogram.getBytes();
							tlv.length = tlv.value.length;
						}

					} else if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Problem in parseSupplementary: 89");
					}
					break;
				case TAG_95: // TVR
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no TVR");
						}
					} else {
						if (datalength != 10) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for TVR");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					if (tlv.length == 5) {	
						paymentTransaction.tvr = tlv.value;
					}
					break;
				case 0x9B: // TSI
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no TSI");
						}
					} else {
						if (datalength != 4) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for TSI");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					emvCache = tlv.value;
					break;
				case 0xD6: {
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					// two parts separated by the US character (0x1F)
					final String text = new String(tlv.value);
					final int separator = text.indexOf(0x1F);
					if (separator > 0) {
						final String firstPart = text.substring(0, separator);
						final String secondPart = text.substring(separator + 1);
						final TlvData partsTlv = new TlvData();
						partsTlv.addHex(14672737, secondPart);
						partsTlv.addHex(14672738, firstPart);
						final TlvElement el = new TlvElement();
						el.tag = -2064071;
						el.value = HexCodec.decode(partsTlv.toString());
						el.length = el.value.length;
						paymentTransaction.cardTlv = el;
					}
					break;
				}
				case 0xD7: {
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					// two parts separated by the US character (0x1F)
					final String text = new String(tlv.value);
					final int separator = text.indexOf(0x1F);
					if (separator > 0) {
						localTs = text.substring(0, separator);
						bit63 = text.substring(separator + 1);
					} else {
						localTs = text;
					}
					break;
				}
				case 0xD8:
					if (datalength > 0) {
						tlv.length = datalength;
						tlv.value = new byte[tlv.length];
						System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
						try {
							cvmlistTransctCount = Integer.parseInt(new String(tlv.value));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 0xD9:
					tlv.length = datalength;
					tlv.value = new byte[tlv.length];
					System.arraycopy(apduCommand.data, offset, tlv.value, 0, tlv.length);
					cardData = new String(tlv.value);
					break;
				case 0x5F28:
				case 0x5F2A:
				case 0x5F30:
				case 0x9F1A:
				case 0x9F3B:
				case 0x9F3C:
				case 0x9F41:
				case 0x9F42:
				case 0x9FAA:
					if (datalength % 2 == 1) {
						final byte[] data = new byte[datalength + 1];
						data[0] = 0x30;
						System.arraycopy(apduCommand.data, offset, data, 1, datalength);
						tlv.value = HexCodec.decode(data, 0, data.length / 2);
						tlv.length = tlv.value.length;
					} else {
						tlv.length = datalength / 2;
						tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					}
					break;
				case 0x9F0E: // IAC denial
					if (datalength == 0) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("parseSupplementary() no IAC DENIAL");
						}
					} else {
						if (datalength != 10) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("parseSupplementary() bad length for IAC DENIAL");
							}
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					defaultTacDenial = tlv.value;
					break;
				default:
					if (datalength % 2 == 1) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("Problem in parseSupplementary: " + String.format("%X", tlv.tag));
						}
					}
					tlv.length = datalength / 2;
					tlv.value = HexCodec.decode(apduCommand.data, offset, tlv.length);
					break;
				}

				if (tlv.length == 0) {
					tlv.value = null;
				}

				for (int i = 0; i < tlv.length; i++) {
					tlv.value[i] = (byte) tlv.value[i];
				}

				if (currentTag != 0xD6 && currentTag != 0xD7 && currentTag != 0xD8 && currentTag != 0xD9) {
					tlvList.add(tlv);
				}
				offset += datalength + 1;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Problem in parseSupplementary: 1");
				}
			}
		}

		if (localTs != null && cvmlistTransctCount > 0) {
			if (bit63 == null) {
				// take the 20 bytes that end two bytes before the end of the frame
				final byte[] tail = new byte[20];
				System.arraycopy(apduCommand.data, apduCommand.data.length - 22, tail, 0, 20);
				bit63 = new String(tail);
			}
			final TlvData bit63Tlv = new TlvData();
			bit63Tlv.addHex(14672737, bit63);
			bit63Tlv.addHex(14672738, localTs);
			bit63Tlv.addLong(14672483, cvmlistTransctCount);
			final TlvElement el = new TlvElement();
			el.tag = 16769892;
			el.value = HexCodec.decode(bit63Tlv.toString());
			el.length = el.value.length;
			paymentTransaction.terminalTlv = el;
		}
		paymentTransaction.applicationData = cardData;
		return tlvList;
	}



	/*
	 * ------------------------------------------------------------------------
	 * ------------------------------------------------ STAND BY
	 * ------------------------------------------------
	 * ------------------------------------------------------------------------
	 */
	private void sendStandBy() {
		try {
			Byte response = cardReader.sendMessage(FrameBuilder.buildCloseFrame());
			if (response != null && response == 6) {
				final ApduCommand standByAPDU = cardReader.receiveMessage(5000L);
				if (standByAPDU == null) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Stand-By response not received");
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("Stand-By response received.");
					}
				}
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Stand-By acknowledge not received");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * ---------------------------------------- FILE DOWNLOAD
	 * ----------------------------------------
	 * ------------------------------------------------------------------------
	 */

	/**
	 * Download file to the card reader
	 *
	 * @param fileName
	 *            - The name of the file to be downloaded.
	 * @param fileType
	 *            - The size of the file announced to the card reader.
	 */
	private void downloadFile(String fileName, int fileType, int packetNumber /* not used */, XPDERequest request, int downloadData) {

		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Downloading file " + fileName + "...");
		}
		long fileSize = fileType;
		try {
			Byte response = cardReader.sendMessage(new ApduCommand(true, (new StringBuilder().append('\u0002')
					.append(62).append(1).append(fileName).append('\u001c')
					.append(fileSize).append('\u001c').append('\u0003')
					.append('\f').toString()).getBytes()));
			if (response != null && response == 6) {
				ApduCommand commandAPDU = null;
				while (commandAPDU == null) {
					commandAPDU = cardReader.receiveMessage(30000L);
					final String rx = TerminalFrameParser.getMessageCode(commandAPDU);
					if (Integer.parseInt(rx) == 62) {
						sendFileData((int) fileSize, commandAPDU, downloadData);
					} else {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.severe("An unexpected message has been received "
									+ Integer.parseInt(rx) + ". The message is discarded.");
						}

						commandAPDU = cardReader.receiveMessage(30000L);
						final String reRx = TerminalFrameParser.getMessageCode(commandAPDU);
						if (Integer.parseInt(reRx) == 62) {
							sendFileData((int) fileSize, commandAPDU, downloadData);
						} else {
							throw new Exception("Unexpected card reader message received...");
						}
					}
				}
			} else {
				throw new Exception("File Download response not received");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(e);
		}
	}

	private void sendFileData(int filesize, ApduCommand commandAPDU, int dataType) {

		byte downloadedData[] = null;
		byte macAddress[] = null;

		int result = TerminalFrameParser.getCodeDigit(commandAPDU);
		try {
			switch (result) {
			case 0: {
				if (clientId == null) {
					clientId = "";
				}
				if (clientId != null) {
					if (dataType == 1) {	// AID file
						if (nepwebClient.listener.emvIccAidData == null){
							throw new Exception("AID file is empty.");
						}
						downloadedData = nepwebClient.listener.emvIccAidData;
						if (nepwebClient.listener.emvIccAidString != null){
							macAddress = nepwebClient.listener.emvIccAidString.getBytes();
						}

					} else if (dataType == 2) {	// Terminal Key file
						if(nepwebClient.listener.emvIccKeyData == null){
							throw new Exception("Key file is empty");
						}
						downloadedData = nepwebClient.listener.emvIccKeyData;
						if (nepwebClient.listener.emvIccKeyString != null) {
							macAddress = nepwebClient.listener.emvIccKeyString.getBytes();
						}

					} else if (dataType == 4) {	// Contactless file
						if(nepwebClient.listener.emvCtlData == null){
							throw new Exception("Contactless file is empty");
						}
						downloadedData = nepwebClient.listener.emvCtlData;
						if (nepwebClient.listener.emvCtlString != null){
							macAddress = nepwebClient.listener.emvCtlString.getBytes();
						}

					} else if (dataType == 3) {	// Boot file
						if(nepwebClient.listener.sectionData == null){
							throw new Exception("Boot file is empty");
						}
						downloadedData = nepwebClient.listener.sectionData;
						if (nepwebClient.listener.storeName != null) {
							macAddress = nepwebClient.listener.storeName.getBytes();
						}

					} else if (dataType == 5) {	// Terminal Config file
						if(nepwebClient.listener.terminalConfigData == null){
							throw new Exception("Terminal config file is empty");
						}
						downloadedData = nepwebClient.listener.terminalConfigData;
						if (nepwebClient.listener.terminalConfigString != null){
							macAddress = nepwebClient.listener.terminalConfigString.getBytes();
						}
					}else if (dataType == 6) {	// Firmware file
						if(nepwebClient.listener.extraData == null){
							throw new Exception("Firmware file is empty");
						}
						downloadedData = nepwebClient.listener.extraData;
						if (nepwebClient.listener.extraLabel != null){
							macAddress = nepwebClient.listener.extraLabel.getBytes();
						}
					}
				}

				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("File size sent: "+filesize);
					logger.info("Real file size: "+downloadedData.length);
					logger.info("File MAC: "+macAddress);
				}
				int p = 0;
				byte temp[];
				boolean packetReceived = false;
				boolean lastPacket = false;
				while (p < downloadedData.length) {
					if (downloadedData.length - p <= 1024) {
						temp = new byte[downloadedData.length - p];
						packetReceived = true;
					} else {
						temp = new byte[1024];
					}
					System.arraycopy(downloadedData, p, temp, 0, temp.length);
					p = p + temp.length;

					Byte response = cardReader.sendMessage(
							FrameBuilder.buildChecksummedFrame(temp, filesize, !lastPacket, packetReceived, macAddress));
					lastPacket = true;
					if (response != null) {
						if (response == 6) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.info("Downloading file: ACK received");
							}
						} else if (response == 21) {
							if (logger != null && logger.isLoggable(Level.ALL)) {
								logger.severe("Downloading file: NAK received");
							}
						}

						if (packetReceived) {
							commandAPDU = cardReader.receiveMessage(30000L);
							switch (TerminalFrameParser.getCodeDigit(commandAPDU)) {
							case 2:
								if (logger != null
										&& logger.isLoggable(Level.ALL)) {
									logger.info("Downloading file:" +
											" file received OK");
								}
								break;
							case 3:
								throw new Exception("Unable to save file (during communication)");
							case 4:
								throw new Exception("Unable to rename / move file");
							case 5:
								throw new Exception("No data received / timeout");
							case 6:
								throw new Exception("Bad CRC on file");
							default:
								throw new Exception("Unknown result in File Download block response");
							}
						}
					} else {
						throw new Exception("Problem during the file download, ACK on message block not received.");
					}
				}
				break;
			}
			case 1:
				throw new Exception("Not enough drive space");
			default:
				throw new Exception("Unknown result in File Download response: "+ result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(e);
		}
	}

	/*
	 * ------------------------------------------------------------------------
	 * --------------------------------------- RESET CARD READER
	 * ---------------------------------------
	 * ------------------------------------------------------------------------
	 */
	private void restartCardReader() {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Restarting the card reader...");
		}
		try {
			final Byte response = cardReader.sendMessage(new ApduCommand(true, 0x02, 0x31, 0x34, 0x31, 0x03, 0));
			if (response != null && response == 6) {
				final ApduCommand standByAPDU = cardReader.receiveMessage(5000L);
				if (standByAPDU == null) {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("Restart response not received");
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.info("Restart response received.");
					}
				}
			} else {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.severe("Restart acknowledge not received");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe(e.getMessage());
			}
			e.printStackTrace();
		}
	}



	private void analyzeOpenTransactionResponse(PaymentTransaction transaction, UICallback callback) {
		if (transaction != null) {
			boolean clientApproval; 
			final ByteBitSet flags = transaction.getRiskFlags();
			if (flags != null && flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_ALLOWED)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "TRANSACTION_NOT_ALLOWED");
				}

				UIRequest request;
				request = new UIRequest(ActionType.QUESTION, "TYPE TRANS REFUS", 30000L, false, new String[] { "VALIDER" }, MessageCode.TRANSACTION_TYPE_DECLINED);
				callback.postUIRequest(request);

			} else if (flags != null && flags.isFlagSet(TransactionDecision.UNKNOWN_CURRENCY)) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "UNKNOWN_CURRENCY 1658");
				}
				UIRequest request;
				request = new UIRequest(ActionType.QUESTION, "MONNAIE REFUSEE", 30000L, false, new String[] { "VALIDER" }, MessageCode.CURRENCY_DECLINED);		
				callback.postUIRequest(request);
			} else if (transaction.paymentType == PaymentTypes.DIFFERED_DEBIT && transaction.contactlessSupported && !differedDebitBlocked) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("analyzeOpenTransactionResponse(): " + "DIFFERED DEBIT");
				}
				UIRequest confirm = new UIRequest(ActionType.QUESTION, "DEBIT DIFFERE ?", 60000L, false, new String[] { "ANNULER", "VALIDER"  }, MessageCode.DIFERRED_DEBIT);
				String response = callback.postUIRequest(confirm);
				if (response != null && response.equalsIgnoreCase("VALIDER")) {
					clientApproval = true;
					transaction.approvalPending = clientApproval;
				}
			}
		}
	}


    private String tradeNumber;

    private static final String EMV_SETTINGS_FILE_NAME = "EmvSettings.dat";

    private boolean abortByUser;
    private boolean active = false;

    /**
     * Returns -1 when the card is rejected outright. That covers invalid PAN length, an invalid
     * Luhn key, and a transaction not found or already voided unless cb55Flag is set. Returns 0
     * when a blocking prompt was shown or the duplicate was declined. Returns 1 when nothing stops
     * the transaction, including a null transaction. Checks run in a fixed order and the first one
     * that returns wins.
     */
    private int analyzeTerminalRiskManagementResponse(PaymentTransaction transaction, UICallback uiCallback) {
        if (transaction != null) {
            ByteBitSet flags;
            if((flags = transaction.getRiskFlags()) != null) {
                // A test card is announced but not stopped. Processing continues, so a test card
                // with another fault gets a second prompt.
                if(flags.isFlagSet(TransactionDecision.TEST_CARD)) {
                    // isLoggable(Level.ALL) is true only when the logger's level is ALL, so these
                    // entries are written only at the most verbose setting.
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.warning("analyzeTerminalRiskManagementResponse(): Test card");
                    }
                    final String title = "CARTE DE TEST";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.TEST_CARD;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                }
                if(flags.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
                    }
                    final String title = "CARTE INVALIDE";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.INVALID_CARD;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): LUHN_KEY_INVALID");
                    }
                    final String title = "CARTE INVALIDE";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.INVALID_CARD;
                    final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_FOUND)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): TRANSACTION_NOT_FOUND");
                    }
                    // With cb55Flag set, a missing or already voided transaction is not treated as
                    // a rejection.
                    if(this.nepwebClient.listener.cb55Flag) {
                        return 0;
                    }
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.ALREADY_VOIDED)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): ALREADY_VOIDED");
                    }
                    if(this.nepwebClient.listener.cb55Flag) {
                        return 0;
                    }
                    return -1;
                }
                final String[] yesNoLabels = {"VALIDER", "ANNULER"};
                if(flags.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() DUPLICATE_TRS");
                    }
                    final String title = "Transaction en double, souhaitez vous poursuivre ?";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final MessageCode code = MessageCode.DUPLICATE_TRANSACTION;
                    final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, yesNoLabels, code);
                    final String answer = uiCallback.postUIRequest(uiRequest);
                    // A null or empty answer means the prompt timed out or was dismissed, and it
                    // is handled like a refusal.
                    if(answer == null || answer.isEmpty()) {
                        // Declining the duplicate marks the transaction REFUSED and drops its ICC
                        // and terminal data before stopping with 0.
                        transaction.globalStatus = ResultEnumeration.REFUSED.value;
                        transaction.iccDataBytes = null;
                        transaction.terminalDataBytes = null;
                        this.busy2 = true;
                        return 0;
                    }
                    else {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.info("Continue on duplicate transaction: " + answer);
                        }
                        // The match against "VALIDER" ignores case; any other label declines.
                        if(!answer.equalsIgnoreCase(yesNoLabels[0])) {
                            transaction.globalStatus = ResultEnumeration.REFUSED.value;
                            transaction.iccDataBytes = null;
                            transaction.terminalDataBytes = null;
                            busy2 = true;
                            return 0;
                        }
                        else {
                            // Accepting clears the flag so later steps do not treat the
                            // transaction as a duplicate again.
                            flags.clearFlag(TransactionDecision.DUPLICATE_TRS);
                        }
                    }
                }
            }
            // From here tvr must hold at least two bytes, and the risk flags fetched above are
            // used without a null check.
            byte[] terminalVerificationResults = transaction.tvr;
            if((terminalVerificationResults[0] & 0x10) != 0) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() BIN_REFUSED, CARD_REFUSED, BIN_FORBIDDEN or CARD_FORBIDDEN we check if we must do the display");
                }
                byte[] tacDenial;
                // tacDenial is read as exactly five bytes. Null or any other length skips the
                // prompt with a log entry, and the next check still runs.
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    // A TVR bit only leads to a prompt when the same bit is also set in the
                    // transaction's tacDenial or in the static defaultTacDenial. With
                    // defaultTacDenial null, the transaction's value alone decides.
                    if((defaultTacDenial != null && (defaultTacDenial[0] & 0x10) != 0) || (tacDenial[0] & 0x10) != 0) {
                        if(flags.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || flags.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
                            final String title = "CARTE INTERDITE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.FORBIDDEN_CARD;
                            final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else if(flags.isFlagSet(TransactionDecision.BIN_REFUSED) || flags.isFlagSet(TransactionDecision.CARD_REFUSED)) {
                            final String title = "CARTE REFUSEE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.REFUSED_CARD;
                            final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.severe("analyzeTerminalRiskManagementResponse() no extendedTVR set for hotcard bit of TVR");
                            }
                        }
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            if((terminalVerificationResults[1] & 0x40) != 0) {
                // The flag is set even when no prompt follows, so later steps see the expiry
                // although tacDenial did not ask for a denial.
                flags.setFlag(TransactionDecision.CARD_EXPIRED);
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() CARD_EXPIRED we check if we must do the display");
                }
                byte[] tacDenial;
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    if((defaultTacDenial != null && (defaultTacDenial[1] & 0x40) != 0) || (tacDenial[1] & 0x40) != 0) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe("analyzeTerminalRiskManagementResponse() CARD_EXPIRED");
                        }
                        // Set only together with the expired-card prompt.
                        cardExpired = true;
                        final String title = "CARTE PERIMEE";
                        long timeout = 30000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.EXPIRED_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            if((terminalVerificationResults[1] & 0x20) != 0) {
                // Set regardless of tacDenial, like CARD_EXPIRED above.
                flags.setFlag(TransactionDecision.CARD_NOT_YET_VALID);
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() CARD_NOT_YET_VALID we check if we must do the display");
                }
                byte[] tacDenial;
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    if((defaultTacDenial != null && (defaultTacDenial[1] & 0x20) != 0) || (tacDenial[1] & 0x20) != 0) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe("analyzeTerminalRiskManagementResponse() CARD_NOT_YET_VALID");
                        }
                        // Set only together with the not-yet-valid prompt.
                        cardNotYetValid = true;
                        final String title = "CARTE INVALIDE";
                        long timeout = 30000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.CARD_NOT_YET_VALID;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            // Only reached for a transaction with a response TLV whose status is not SUCCESS;
            // globalStatus must be non-null at this point.
            if(transaction.responseTlv != null && !transaction.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
                ByteBitSet riskFlags;
                // aidTags takes precedence. When it is non-null, the transaction's risk flags are
                // not consulted here, including the CARD_EXPIRED and CARD_NOT_YET_VALID flags set
                // above.
                if((riskFlags = transaction.aidTags) != null || (riskFlags = transaction.getRiskFlags()) != null) {
                    if(riskFlags.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
                        final String title = "CARTE INTERDITE";
                        // Prompts after a response use 10 s instead of the 30 s used above, except
                        // the not-yet-valid prompt.
                        long timeout = 10000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.FORBIDDEN_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                    else if(riskFlags.isFlagSet(TransactionDecision.BIN_REFUSED) || riskFlags.isFlagSet(TransactionDecision.CARD_REFUSED) || riskFlags.isFlagSet(TransactionDecision.BIN_FORBIDDEN)) {
                        final String title = "CARTE REFUSEE";
                        long timeout = 10000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.REFUSED_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                    else {
                        if(riskFlags.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
                            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                BufferingLogger.instance.severe("analyseProcessNFCResponse() CARD_EXPIRED");
                            }
                            cardExpired = true;
                            final String title = "CARTE PERIMEE";
                            long timeout = 10000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.EXPIRED_CARD;
                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else if(riskFlags.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
                            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                BufferingLogger.instance.severe("analyseProcessNFCResponse() CARD_NOT_YET_VALID");
                            }
                            cardNotYetValid = true;
                            final String title = "CARTE INVALIDE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.CARD_NOT_YET_VALID;
                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                    }
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("analyzeTerminalRiskManagementResponse(): no extendedTVR");
                    }
                    // No flags to decide on: stops with 0 and shows nothing.
                    return 0;
                }
            }
        }
        return 1;
    }

        /**
         * Shows the issuer message first, then handles the first applicable case among forbidden,
         * incident, refused, partial authorization and referral. An accepted partial authorization
         * or referral sends a second authorization request, whose response is stored on the
         * transaction.
         */
        private void analyzeAuthorizationResponse3(PaymentTransaction transaction, UICallback uiCallback) {
        if(transaction != null) {
            String issuerScript;
            if((issuerScript = transaction.issuerScript) != null && !issuerScript.isEmpty()) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AuthDisplayMerchantMessage: " + issuerScript);
                }
                final String title = issuerScript;
                // A MESSAGE with timeout 0 is followed by a 2 s sleep so it stays on screen before
                // the next prompt.
                long timeout = 0;
                boolean convertYN = false;

                final MessageCode code = MessageCode.ACQUIRER_CUSTOM_MESSAGE;
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                uiCallback.postUIRequest(uiRequest);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ByteBitSet riskFlags;
            if((riskFlags = transaction.getRiskFlags()) != null && riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
                }

                final String title = "CARTE INTERDITE\nCAPTURER CARTE";
                long timeout = 30000;
                boolean convertYN = false;

                MessageCode code = MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD;
                UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, validateLabels, code);
                uiCallback.postUIRequest(uiRequest);
                return;
            }
            // From here riskFlags must be non-null; only the forbidden check above tolerates null.
            if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
                }

                final String title = "ECHEC AUTOR";
                long timeout = 0;
                boolean convertYN = false;

                MessageCode code = MessageCode.AUTOR_ERROR;
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                uiCallback.postUIRequest(uiRequest);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
                }

                // Without a response TLV, a refusal shows nothing and falls through to the partial
                // authorization and referral checks.
                if(transaction.responseTlv != null) {
                    final String title = "REFUS EMETTEUR";
                    long timeout = 0;
                    boolean convertYN = false;

                    MessageCode code = MessageCode.AUTOR_ERROR;
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                    uiCallback.postUIRequest(uiRequest);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            if(riskFlags.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION)) {
                if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                    BufferingLogger.instance.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
                }
                // Ask the cashier whether the partially authorized amount is accepted
                int result;
                // Both amounts must be positive. Otherwise result is -1, nothing is shown and no
                // new request is sent.
                if(transaction.authorizedAmount <= 0L) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("dealPartialAuthorization(): missing authorizedAmount !!");
                    }
                    result = -1;
                }
                else if(transaction.remainingAmount <= 0L) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("dealPartialAuthorization(): missing remainingAmount !!");
                    }
                    result = -1;
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                        BufferingLogger.instance.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");
                    }
                    Currency currency = new Currency(transaction.currencyAlpha, transaction.currencyFraction, transaction.randomSelectionMode);
                    final String[] yesNoLabels = {"OUI", "NON"};
                    final String title = "Choix commer\u00e7ant" + '\n'
                            + "MONTANT DU PAIEMENT" + '\n'
                            + AmountFormatter.format(transaction.authorizedAmount, currency) + "\n\n"
                            + "MONTANT DU COMPLEMENT" + '\n'
                            + AmountFormatter.format(transaction.remainingAmount, currency) + "\n\n"
                            + "VALIDER ?";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final MessageCode code = MessageCode.AMOUNT_CONFIRMATION_PROMPTED;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, yesNoLabels, code);
                    // These prompts go through this.uiCallback, not the uiCallback argument.
                    final String answer = this.uiCallback.postUIRequest(uiRequest);
                    if(answer != null && !answer.isEmpty()) {
                        // Only the exact, case-sensitive "OUI" accepts; "NON" or any other answer
                        // refuses.
                        if(!answer.contentEquals(yesNoLabels[0])) {
                            if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                                BufferingLogger.instance.warning("dealPartialAuthorization() Amount not confirmed by cashier");
                            }
                            // abortByUser decides whether the refusal is recorded as a user abort
                            // or a merchant abort.
                            if(this.abortByUser) {
                                transaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
                            }
                            else {
                                transaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
                            }
                            transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
                            HexCodec.sleep(1000);
                            result = 0;
                        }
                        else {
                            if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                                BufferingLogger.instance.info("dealPartialAuthorization() Amount confirmed  by cashier");
                            }
                            transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_ACCEPTED);
                            result = 1;
                        }
                    }
                    else {
                        // A timeout or empty answer is handled exactly like an explicit refusal.
                        if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                            BufferingLogger.instance.warning("dealPartialAuthorization() Timeout by cashier");
                        }
                        if(this.abortByUser) {
                            transaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
                        }
                        else {
                            transaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
                        }
                        transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
                        this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
                        HexCodec.sleep(1000);
                        result = 0;
                    }
                }
                if(result == 1) {
                    if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                        BufferingLogger.instance.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
                    }
                    // The rebuilt TLV starts from the earlier authorization TLV if there is one,
                    // else from the response TLV. Tag numbers are decimal: 137 is 0x89, 138 is
                    // 0x8A, 145 is 0x91, 113 is 0x71, 114 is 0x72 and 40706 is 0x9F02.
                    TlvData tlvData = new TlvData(transaction.authorizationTlv != null?transaction.authorizationTlv:transaction.responseTlv);
                    tlvData.addAscii(137, transaction.cryptogram);
                    tlvData.addHex(138, transaction.authorizationResponseCode);
                    tlvData.addHex(145, transaction.issuerAuthData);
                    if(transaction.authorizationCode != null && !transaction.authorizationCode.isEmpty()) {
                        tlvData.addHex(113, transaction.authorizationCode);
                    }
                    if(transaction.responseData != null && !transaction.responseData.isEmpty()) {
                        tlvData.addHex(114, transaction.responseData);
                    }
                    // Carries the authorized amount, not remainingAmount, into the new
                    // authorization request.
                    tlvData.addLong(40706, transaction.authorizedAmount);
                    transaction.authorizationTlv = tlvData.toString();
                    transaction.setAuthorizationResponse(this.callWebMethod(XpdeRequestBuilder.createAuthorizationRequest(this.nepwebClient.listener, transaction)));
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + result);
                    }
                }
            }
            else if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
                // 1 accepts the referral and resends the authorization, 0 declines it, and
                // anything else is only logged.
                final int result = dealReferral(transaction);
                if(result == 1) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("analyzeAuthorizationResponse(): referral ok");
                    }
                    // Same rebuild as for partial authorization, but without the amount tag, so
                    // the request keeps whatever amount the base TLV holds.
                    TlvData tlvData = new TlvData(transaction.authorizationTlv != null?transaction.authorizationTlv:transaction.responseTlv);
                    tlvData.addAscii(137, transaction.cryptogram);
                    tlvData.addHex(138, transaction.authorizationResponseCode);
                    tlvData.addHex(145, transaction.issuerAuthData);
                    if(transaction.authorizationCode != null && !transaction.authorizationCode.isEmpty()) {
                        tlvData.addHex(113, transaction.authorizationCode);
                    }
                    if(transaction.responseData != null && !transaction.responseData.isEmpty()) {
                        tlvData.addHex(114, transaction.responseData);
                    }
                    transaction.authorizationTlv = tlvData.toString();
                    transaction.setAuthorizationResponse(this.callWebMethod(XpdeRequestBuilder.createAuthorizationRequest(this.nepwebClient.listener, transaction)));
                }
                else if(result == 0) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("analyzeAuthorizationResponse(): referral ko");
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeAuthorizationResponse(): dealReferral returned " + result);
                    }
                }
            }
        }
    }




	/*
	 * TERMINAL RISK MANAGEMENT
	 */

	private int analyzeTerminalRiskResponse(PaymentTransaction context, UICallback uiCallback) {
		// Returns 1 to continue, 0 when the card is locally refused (forbidden, refused, declined
		// duplicate) and -1 to quit. Checks run in order and the first one that fails decides. A
		// test card only shows a warning and goes on.
		ByteBitSet extendedTVR;
		String dialog;
		UIRequest ui;

		if (context == null) {
			// Messages here are written only when the logger level is ALL, because
			// isLoggable(Level.ALL) is false at any higher level.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): no context");
			return (-1);
		}
		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): no extendedTVR");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.TEST_CARD)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeTerminalRiskManagementResponse(): Test card");
			ui = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000, false, validateLabels, MessageCode.TEST_CARD);
			dialog = uiCallback.postUIRequest(ui);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): LUHN_KEY_INVALID");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		// Forbidden and refused cards return 0 rather than -1, unlike the other card checks.
		if (extendedTVR.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || extendedTVR.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE", 30000, false, validateLabels, MessageCode.FORBIDDEN_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.BIN_REFUSED) || extendedTVR.isFlagSet(TransactionDecision.CARD_REFUSED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() BIN_REFUSED or CARD_REFUSED");
			ui = new UIRequest(ActionType.QUESTION, "CARTE REFUSEE", 30000, false, validateLabels, MessageCode.REFUSED_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CARD_EXPIRED");
			ui = new UIRequest(ActionType.QUESTION, "CARTE PERIMEE", 30000, false, validateLabels, MessageCode.EXPIRED_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		// Not-yet-valid and wrong-entry-mode cards quit without a message to the user.
		if (extendedTVR.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CARD_NOT_YET_VALID");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.UNKNOWN_SERVICE_CODE)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() UNKNOWN_SERVICE_CODE");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.WRONG_ENTRY_MODE)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() WRONG_ENTRY_MODE");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.CHIP_MUST_BE_USED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CHIP_MUST_BE_USED");
			ui = new UIRequest(ActionType.QUESTION, "LECTURE PUCE", 30000, false, validateLabels, MessageCode.SMARTCARD_READER);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		String[] buttons = { "VALIDER", "ANNULER" };
		// Duplicate handling comes after every check that ends the transaction, so the question is
		// only asked for a card that passed them.
		if (extendedTVR.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() DUPLICATE_TRS");
			ui = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000, false, buttons, MessageCode.DUPLICATE_TRANSACTION);
			dialog = uiCallback.postUIRequest(ui);
			if (dialog == null || dialog.isEmpty()) {
				context.globalStatus = ResultEnumeration.REFUSED.value;
				context.iccDataBytes = null;
				context.terminalDataBytes = null;
				busy2 = true;
				return 0;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Continue on duplicate transaction: " + dialog);
				// Only the first button, compared ignoring case, continues. This refusal mirrors
				// the empty-answer branch: refused status, no chip or terminal data, busy2 set.
				if (!dialog.equalsIgnoreCase(buttons[0])) {
					context.globalStatus = ResultEnumeration.REFUSED.value;
					context.iccDataBytes = null;
					context.terminalDataBytes = null;
					busy2 = true;
					return 0;
				} else {
					// Clearing the flag keeps a later pass over the same risk flags from asking
					// again.
					extendedTVR.clearFlag(TransactionDecision.DUPLICATE_TRS);
				}
			}
		}

		return (1);
	}

	/**
	 * Analyzes the magnetic stripe authorization response.
	 * 
	 * @param context Payment context
	 * @param uiCallback UICallback implementation for displays, beeps, user entry...
	 * @return 1 to continue
	 * @return 0 not to consider this transaction (locally refused)
	 * @return -1 to quit
	 */
	private int analyzeAuthorizationResponse2(PaymentTransaction context, UICallback uiCallback) {
		String ausyDisplay;
		ByteBitSet extendedTVR;
		int dealRet;
		String dialog;
		UIRequest ui;

		if (context == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeAuthorizationResponse(): no context");
			return (-1);
		}

		/*
		 * Authorization message
		 */
		if ((ausyDisplay = context.issuerScript) != null && !ausyDisplay.isEmpty()) {
			// The issuer text is shown as a merchant message for two seconds before the risk flags
			// are read.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("analyzeMagStripeAuthorizationResponse(): AuthDisplayMerchantMessage: " + ausyDisplay);
			ui = new UIRequest(ActionType.MESSAGE, ausyDisplay, 00, false, null, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
			uiCallback.postUIRequest(ui);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Authorization analysis
		 */
		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeAuthorizationResponse(): no extendedTVR");
			return (-1);
		}

		// forbidden / catch / can't validate
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
			// Forbidden is checked before the approval outcome, so it wins even when
			// authorizationOutcome is 1.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000, false, validateLabels, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		// error [incident] / technical failure
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
			// An incident only shows "ECHEC AUTOR" for two seconds and falls through; it can still
			// lead to a referral or forcing below.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
			ui = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 00, false, null, MessageCode.AUTOR_ERROR);
			uiCallback.postUIRequest(ui);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// approved
		if (context.authorizationOutcome == 1) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("analyzeMagStripeAuthorizationResponse(): ok");
			return (1);
		}
		// refused

		/*
		 * Authorization referral / call demand
		 */
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL) || (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT) && this.isForcable(context) == 1)) {
			// Reached when a referral was flagged, or on an incident when isForcable returns
			// exactly 1.
			dealRet = dealReferral(context);
			if (dealRet == 1) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): referral ok");
				return (1);
			} else if (dealRet == 0) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): referral ko");
			} else {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.severe("analyzeMagStripeAuthorizationResponse(): dealReferral returned " + dealRet);
			}
		}

		/*
		 * Forced transaction demand
		 */
		if (this.isForcable(context) > 0) {
			// Forcing is still offered after a refused or failed referral, as long as isForcable
			// is positive.
			dealRet = manageForcing();
			if (dealRet == 1) {
				context.getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): force after ok");
				return (1);
			} else if (dealRet == 0) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): force after ko");
			} else {
				// Any result from manageForcing other than 0 or 1 is recorded as a merchant abort.
				extendedTVR.setFlag(TransactionDecision.MERCHANT_ABORT);
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.severe("analyzeMagStripeAuthorizationResponse(): dealForcage returned " + dealRet);
			}
		} else {
			if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
				// a referral that cannot be forced is treated as a merchant abort
				extendedTVR.setFlag(TransactionDecision.MERCHANT_ABORT);
			}
		}
		// Every path that was not approved, referred or forced ends here as locally refused.
		return (0);
	}

	/**
	 * Manage the manual authorization choice (authorization call or forcing).<br>
	 * 
	 * @param context Payment context
	 * @return 1 forcing accepted
	 * @return 0 authorization call chosen or forcing not allowed
	 * @return -1 to quit
	 */
	private int manageManualAuth(PaymentTransaction context) {
		String dialog;

		while (true) {
			// Forcing is only offered once transactionCompleted is set; otherwise the call path is
			// chosen at once.
			if (!context.transactionCompleted) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("manageManualAuth(): forcing before authorization not allowed");
				return 0;
			}

			String[] buttons = { "APPEL AUTO ?", "FORCAGE ?" };
			String[] f_buttons = { "APPEL AUTO ?" };
			UIRequest ui;
			// Without forcing rights only the call choice is listed.
			if (isForcable(context) > 0)
				ui = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, buttons, MessageCode.MENU_FORCED_TRANSACTION);
			else
				ui = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, f_buttons, MessageCode.MENU_FORCED_TRANSACTION);

			// A null answer shows the menu again. A "FORCAGE ?" question answered with anything
			// but "OUI" also returns to the menu.
			if ((dialog = uiCallback.postUIRequest(ui)) != null) {
				// Answers are matched on button text ignoring case, so these literals must match
				// the labels above.
				if (dialog.equalsIgnoreCase("APPEL AUTO ?")) {
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("manageManualAuth(): autorization call accepted");
					return (0);
				} else if (dialog.equalsIgnoreCase("FORCAGE ?")) {
					String[] f_buttons2 = { "OUI", "NON" };
					ui = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000, true, f_buttons2, MessageCode.FORCED_TRANSACTION_QUESTION);
					if ((dialog = uiCallback.postUIRequest(ui)) != null) {
						if (dialog.equalsIgnoreCase("OUI")) {
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("manageManualAuth(): forcing before authorization OK");
							return (1);
						}
					}
				} else {
					// Any other non-null answer quits.
					return (-1);
				}
			}
		}
	}

	/**
	 * Manage the confirmation of a reversal.<br>
	 * 
	 * @param context Payment context
	 * @return 1 reversal confirmed
	 * @return 0 reversal not confirmed or timeout
	 */
	private int confirmReversal(PaymentTransaction context) {
		String dialog;
		String footer = "";
		String d_card, d_track1_label;
		// The card label is added only when cb55Flag is set, with preferredName taking priority
		// over label.
		if (nepwebClient.listener.cb55Flag) {
			d_track1_label = context.preferredName;
			if (d_track1_label == null || d_track1_label.isEmpty()) {
				d_track1_label = context.label;
			}
			if (d_track1_label != null && !d_track1_label.isEmpty()) {
				footer += d_track1_label;
				footer += '\n';
			}
		}
		footer += "ANNULATION ?";
		footer += '\n';
		try {
			if (context.terminalRiskManagementResponse != null) {
				XPDEResponse xpdeResponse;
				ResponseBody responseBody;
				TransactionData transactionData;
				Customer customer;
				MeanOfPayment meanOfPayment;

				xpdeResponse = context.terminalRiskManagementResponse;
				responseBody = xpdeResponse.responseBody;
				// A null field or empty list on this path throws. The catch below logs it, and the
				// question is still shown with the footer built so far.
				transactionData = responseBody.transactionDataList.get(0);
				customer = transactionData.customer;
				meanOfPayment = customer.meanOfPaymentList.get(0);
				d_card = meanOfPayment.maskedAccountIdentifier;
				if (d_card != null && d_card.length() > 4) {
					if (nepwebClient.listener.cb55Flag) {
						StringBuilder sb = new StringBuilder(d_card.substring(d_card.length() - 4));
						while (sb.length() < d_card.length()) {
							sb.insert(0, '#');
						}
						footer += sb.toString();
					} else {
						footer += d_card;
					}
				}
				footer += '\n';
				footer += context.amountAlpha + " " + context.currencyAlpha;
				footer += '\n';
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.SEVERE))
				logger.severe("reversalConfirmation(): " + e);
		}

		String[] buttons = { "OUI", "NON" };
		UIRequest ui = new UIRequest(ActionType.QUESTION, footer, 30000, !nepwebClient.listener.isAuthOnTerminalSupported(cardType), buttons, MessageCode.REVERSAL_QUESTION);
		dialog = uiCallback.postUIRequest(ui);
		if (dialog == null || dialog.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.WARNING))
				logger.warning("reversalConfirmation() Timeout");
			return 0;
		}
		// Confirmation needs an exact, case-sensitive "OUI"; anything else counts as no.
		if (!dialog.contentEquals(buttons[0])) {
			if (logger != null && logger.isLoggable(Level.WARNING))
				logger.warning("reversalConfirmation() Reversal not confirmed");
			return 0;
		}
		if (logger != null && logger.isLoggable(Level.INFO))
			logger.info("reversalConfirmation() Reversal confirmed");

		return 1;
	}

	/**
	 * Deal with the network referral.<br>
	 * 
	 * @param context Payment context
	 * @return 1 referral number entered
	 * @return 0 referral refused or not applicable
	 * @return -1 to quit
	 */
	private int dealReferral(PaymentTransaction context) {
		ByteBitSet extendedTVR;
		String dialog;
		String msg;
		UIRequest ui;

		String maskPan;
		String expirationDate;

		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("dealReferral()...");
			return (-1);
		}

		// The question text depends on which flag led here. With neither flag set nothing is shown
		// and no flag changes.
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
			msg = "APPEL PHONIE ?";
		} else if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
			msg = "Phonie\n(autorisation) ?";
		} else {
			return (0);
		}
		String[] c_buttons = { "OUI", "NON" };
		ui = new UIRequest(ActionType.QUESTION, msg, 600000, true, c_buttons, MessageCode.REFERRAL_QUESTION);
		// Only null or an exact "NON" abandons; any other answer, even an empty one, goes on to
		// number entry.
		if ((dialog = uiCallback.postUIRequest(ui)) == null || dialog.contentEquals(c_buttons[1])) {
			// display error message "ABANDON"
			if (BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("dealReferral() The answer is timeout or no");
			ui = new UIRequest(ActionType.MESSAGE, "ABANDON");
			uiCallback.postUIRequest(ui);
			HexCodec.sleep(2000);
			// display wait message "PATIENTEZ"
			ui = new UIRequest(ActionType.MESSAGE, "PATIENTEZ", MessageCode.PLEASE_WAIT);
			uiCallback.postUIRequest(ui);
			// manage call referral refused
			extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
			return (0);
		}

		if ((msg = context.issuerAuthData) != null) {
			msg += '\n';
		} else {
			msg = "";
		}
		if ((maskPan = context.maskedAccountIdentifier) != null && maskPan.length() > 4) {
			if (nepwebClient.listener.cb55Flag) {
				// With cb55Flag set only the last four characters stay visible and the rest become
				// '#' at the same length: a 16-character value gives twelve '#' then its last
				// four.
				StringBuilder sb = new StringBuilder(maskPan.substring(maskPan.length() - 4));
				while (sb.length() < maskPan.length()) {
					sb.insert(0, '#');
				}
				sb.append('\n');
				msg = msg + sb.toString();
			} else {
				msg += maskPan;
				msg += '\n';
			}
		}
		// Takes characters 5-6, then '/', then characters 2-3, so a value shaped "YYYY-MM-DD"
		// shows as "MM/YY".
		if ((expirationDate = context.expirationDate) != null && expirationDate.length() >= 10) {
			msg += expirationDate.substring(5, 7) + '/' + expirationDate.substring(2, 4);
			msg += '\n';
		}
		msg = msg + "NUM AUTO ?";

		while (true) {
			String[] e_buttons = { "Valider", "Annuler" };
			ui = new UIRequest(ActionType.KEYS_ENTRY, msg, 600000, false, e_buttons, MessageCode.REFERRAL_NUMBER);
			// A null or empty answer leaves the loop, and the referral is marked refused below.
			if ((dialog = uiCallback.postUIRequest(ui)) == null || dialog.isEmpty()) {
				break;
			}
			// The answer is read as "button;code". String.split drops trailing empty strings, so
			// "Valider;" yields one element and an empty code, which then fails the length check.
			String[] refResponse = dialog.split(";");
			// Only the exact "Valider" label goes on; any other button ends the referral as
			// refused.
			if (!refResponse[0].contentEquals(e_buttons[0])) {
				if (BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("dealReferral() The keys entry was aborted");
				extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
				return (0);
			}

			String refrerralCode = "";
			if (refResponse.length > 1) {
				refrerralCode = refResponse[1];
			}
			// A code of 4 to 6 characters is accepted and right-padded with spaces to 6, so "1234"
			// is stored as "1234  ". Shorter or longer input shows "Numéro invalide" for two
			// seconds and asks again.
			if (refrerralCode.length() <= 6 && refrerralCode.length() >= 4) {
				while (refrerralCode.length() < 6) {
					refrerralCode += ' ';
				}
				extendedTVR.setFlag(TransactionDecision.REFERRAL_DONE);
				// The padded code is stored in context.cryptogram together with the REFERRAL_DONE
				// flag.
				context.cryptogram = refrerralCode;

				// display wait message "PATIENTEZ"
				ui = new UIRequest(ActionType.MESSAGE, "PATIENTEZ", MessageCode.PLEASE_WAIT);
				uiCallback.postUIRequest(ui);
				return (1);
			}
			ui = new UIRequest(ActionType.MESSAGE, "Numéro invalide");
			uiCallback.postUIRequest(ui);
			HexCodec.sleep(2000);
		}

		// manage keys entry referral refused
		if (BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("dealReferral() The answer is timeout or nothing");
		extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
		return (0);
	}

	/**
	 * Returns 1 when any input is missing, either byte array is not exactly 5 bytes, a TVR bit
	 * overlaps the issuer application data byte at the same index, or a risk flag is also set in
	 * the issuer script tags. Returns 0 only when none of these hold.
	 */
	private static int checkCardTvrMask(PaymentTransaction context) {
		byte[] cardTvr;
		byte[] cardIad;
		ByteBitSet extendedTVR;
		ByteBitSet tagsScript;

		if ((cardTvr = context.tvr) == null || cardTvr.length != 5) {
			return 1;
		}
		if ((cardIad = context.issuerApplicationData) == null || cardIad.length != 5) {
			return 1;
		}
		if ((extendedTVR = context.getRiskFlags()) == null) {
			return 1;
		}
		tagsScript = context.issuerScriptTags;
		if (tagsScript == null) {
			return 1;
		}

		for (int i = 0; i < 5; i++) {
			if ((cardTvr[i] & cardIad[i]) != 0) {
				return 1;
			}
		}

		for (TransactionDecision flag : extendedTVR) {
			if (tagsScript.isFlagSet(flag)) {
				return (1);
			}
		}
		return 0;
	}



	private int isForcable(PaymentTransaction paymentTransaction) {
		if (!paymentTransaction.allowForce) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.warning("isForcable(): forcing forbidden due to server force flag");
			}
			return 0;
		}

		if (paymentTransaction.voidRequested) {
			return 1;
		}

		byte[] tvr;
		byte[] issuerApplicationData;
		boolean isAuthMandatory = true;
		if ((tvr = paymentTransaction.tvr) != null && tvr.length == 5 && (issuerApplicationData = paymentTransaction.issuerApplicationData) != null && issuerApplicationData.length == 5) {
			ByteBitSet rfTmpFlags;
			if ((rfTmpFlags = paymentTransaction.getRiskFlags()) == null) {
				isAuthMandatory = true;
			} else {
				ByteBitSet scriptFlags;
				if ((scriptFlags = paymentTransaction.issuerScriptTags) != null) {
					final int NIBBLES = 5;
					isAuthMandatory = false;

					for(int i = 0; i < NIBBLES; ++i) {
						if ((tvr[i] & issuerApplicationData[i]) != 0) {
							isAuthMandatory = true;
							break;
						}
					}

					if (!isAuthMandatory) {
						Iterator iterator = rfTmpFlags.iterator();

						while(iterator.hasNext()) {
							TransactionDecision flag = (TransactionDecision)iterator.next();
							if (scriptFlags.isFlagSet(flag)) {
								isAuthMandatory = true;
								break;
							}
						}
					}
				}
			}
		}

		if (isAuthMandatory) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.warning("isForcable(): forcing forbidden due to RPO");
			}

			return 0;
		} else if (isAuthMandatory) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("isForcable(): isAuthMandatory failed!!!");
			}

			return -1;
		} else {
			if (paymentTransaction.pinData == null) {
				// TSI byte 1: offline data authentication (0x80) and cardholder verification (0x40) performed
				if (emvCache != null && emvCache.length == 2) {
					if ((emvCache[0] & 128) != 128) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("isForcable(): forcing forbidden because offline data authentification was not performed");
						}

						return 0;
					}

					if ((emvCache[0] & 64) != 64) {
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.warning("isForcable(): forcing forbidden because cardholder verification was not performed");
						}

						return 0;
					}
				} else {
					if (logger != null && logger.isLoggable(Level.ALL)) {
						logger.warning("isForcable(): forcing forbidden because no TSI");
					}

					return 0;
				}
			}

			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("isForcable(): transaction can be forced");
			}

			return 1;
		}
	}

	@Override
	public synchronized String startUIRequest(UIRequest uiRequest) {
		return "";
	}

	private int manageForcing() {
		if (logger != null && logger.isLoggable(Level.ALL)) {
			logger.info("Enter manageForcing");
		}

		this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED));
		HexCodec.sleep(2000);
		String[] buttons = new String[]{"OUI", "NON"};
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000L, true, buttons, MessageCode.FORCED_TRANSACTION_QUESTION);
		String choice;
		if ((choice = this.uiCallback.postUIRequest(uiRequest)) != null && choice.equalsIgnoreCase("OUI")) {
			return 1;
		} else {
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ABANDON"));
			HexCodec.sleep(2000);
			return 0;
		}
	}

	private int manageChipForcingRefusedBeforeAutor(PaymentTransaction paymentTransaction) {
		if (isForcable(paymentTransaction) > 0) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("manageChipForcingRefusedBeforeAutor() forcing before authorization allowed");
			}

			int forcingCode;
			if ((forcingCode = manageForcing()) == 1) {
				paymentTransaction.getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("manageChipForcingRefusedBeforeAutor() transaction offline forced before Y1");
				}

				return 1;
			}
		}

		return 0;
	}

	private int manageChipForcingAfterAutor(PaymentTransaction paymentTransaction) {
		if (isForcable(paymentTransaction) > 0) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.info("manageChipForcingAfterAutor() forcing after authorization allowed");
			}

			int forcingCode;
			if ((forcingCode = manageForcing()) == 1) {
				paymentTransaction.getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("manageChipForcingAfterAutor() transaction online forced after");
				}

				return 1;
			}
		}

		return 0;
	}

	private void setDuplicateResponse(TerminalAppContext context, PaymentTransaction paymentTransaction) {
		paymentTransaction.setDuplicateResponse(this.callWebMethod(XpdeRequestBuilder.createReprintLastTransactionRequest(context, paymentTransaction)));
	}

	private void applyResponse(TerminalAppContext context, PaymentTransaction currentTransaction) {
		XPDEResponse response = this.callWebMethod(XpdeRequestBuilder.createHardwareReportRequest(context));
		currentTransaction.lastResponse = response;
		ResponseBody responseBody;
		if ((responseBody = response.responseBody) != null) {
			if (responseBody.globalStatus != null) {
				currentTransaction.globalStatus = responseBody.globalStatus.result;
				currentTransaction.setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
			}

			PrintOutput printOutput;
			if ((printOutput = responseBody.printOutput) != null) {
				currentTransaction.receiptHeader = new String(printOutput.decodeTicket());
			}

		}
	}

	private void discardPendingMessages(boolean recurse) {
		try {
			int timeout;
			if (recurse) {
				this.cardReader.sendMessage(new ApduCommand(true, ("\u0002" + "0013" + "\u0003" + "\f").getBytes())).byteValue();
				timeout = 500;
			} else {
				timeout = 2000;
			}

			try {
				ApduCommand knownMessage;
				if ((knownMessage = this.cardReader.receiveMessage(timeout)) != null) {
					String mType;
					if ((mType = TerminalFrameParser.getMessageCode(knownMessage)).equalsIgnoreCase("48")) {
						this.cardReader.sendMessage(FrameBuilder.buildAckFrame(0));
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Discard terminate transaction");
						}
					} else if (mType.equalsIgnoreCase("49")) {
						String tmpStatus = TerminalFrameParser.getStatusChar(knownMessage);
						int status = Integer.parseInt(tmpStatus);
						this.cardReader.sendMessage(FrameBuilder.buildQueryFrame(status));
						if (logger != null && logger.isLoggable(Level.ALL)) {
							logger.info("Discard status report");
						}
					}

					this.discardPendingMessages(false);
				}
			} catch (Exception e) {
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Card reader was not busy!");
				}

				return;
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("Can't send magic message!");
			}
		}

	}

	private void checkStandBy(boolean checkEveryTime) {
		Byte card;
		try {
			if ((card = this.cardReader.sendMessage(FrameBuilder.buildCloseFrame())) != null && card == 0x06) {
				cardReader.receiveMessage(1000L);
				if (logger != null && logger.isLoggable(Level.ALL)) {
					logger.info("Stand-By acke received.");
				}
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.ALL)) {
				logger.severe("Can't send magic message!");
			}
		}
	}

	private String getReaderName() {
		return "Lecteur-" + terminalId;
	}

	private synchronized boolean isBusy() {
		return this.awaitingUsbPermission;
	}

	private int dealPartialAuthorization(PaymentTransaction paymentTransaction) {
		if (paymentTransaction.authorizedAmount <= 0) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("dealPartialAuthorization(): missing authorizedAmount !!");
			}
			return -1;
		}

		if (paymentTransaction.remainingAmount <= 0) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("dealPartialAuthorization(): missing remainingAmount !!");
			}
			return -1;
		}

		if (BufferingLogger.instance.isLoggable(Level.INFO)) {
			BufferingLogger.instance.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");
		}

		Currency currency = new Currency(paymentTransaction.currencyAlpha, paymentTransaction.currencyFraction, paymentTransaction.randomSelectionMode);
		String[] buttons = new String[]{"OUI", "NON"};

		String question = "" +
				"Choix commerçant" + '\n'
				+ "MONTANT DU PAIEMENT" + '\n'
				+ AmountFormatter.format(paymentTransaction.authorizedAmount, currency) + "\n\n"
				+ "MONTANT DU COMPLEMENT" + '\n'
				+ AmountFormatter.format(paymentTransaction.remainingAmount, currency) + "\n\n"
				+ "VALIDER ?";
		UIRequest uiRequest = new UIRequest(ActionType.QUESTION, question, 30000L, false, buttons, MessageCode.AMOUNT_CONFIRMATION_PROMPTED);

		String choice;
		if ((choice = this.uiCallback.postUIRequest(uiRequest)) == null || choice.isEmpty()) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
				BufferingLogger.instance.warning("dealPartialAuthorization() Timeout by cashier");
			}

			if (this.differedDebitBlocked) {
				paymentTransaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
			} else {
				paymentTransaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		} else if (!choice.contentEquals(buttons[0])) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
				BufferingLogger.instance.warning("dealPartialAuthorization() Amount not confirmed by cashier");
			}

			if (this.differedDebitBlocked) {
				paymentTransaction.addExtendedResult(ExtendedResult.UserAbort.getCode());
			} else {
				paymentTransaction.addExtendedResult(ExtendedResult.MerchantAbort.getCode());
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
			this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
			HexCodec.sleep(1000);
			return 0;
		} else {
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("dealPartialAuthorization() Amount confirmed  by cashier");
			}

			paymentTransaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_ACCEPTED);
			return 1;
		}
	}

	private static void addClientCapabilitiesToRequest(XPDERequest request) {
		if (request != null) {
			try {
				RequestBody requestBody;
				if ((requestBody = request.requestBody) != null) {
					List transactionDataList;
					if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
						TransactionData transacData;
						if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
							String appTags;
							if ((appTags = transacData.appTags) == null) {
								appTags = "";
							} else {
								// capabilities tag already present
								TlvData tlv;
								if ((tlv = new TlvData(appTags)).findElement(-538803873) != null) {
									return;
								}
							}

							TlvData compound = new TlvData();
							BitMask cap;
							(cap = new BitMask()).setBit(TerminalCapability.MENU_CAPABLE.code);
							cap.setBit(TerminalCapability.KEY_ENTRY_CAPABLE.code);
							cap.setBit(TerminalCapability.DISPLAY_TEXT_CAPABLE.code);
							compound.addLong(-538803873, cap.bits);
							appTags = appTags + compound.toString();
							transacData.appTags = appTags;
							return;
						}
					}
				}

				return;
			} catch (Exception e) {
				BufferingLogger.instance.severe("addClientCapabilitiesToRequest() " + e);
			}
		}

	}

	private XPDEResponse callWebMethod(XPDERequest request) {
		while (true) {
			addCapabilities:
			if (request != null) {
				try {
					RequestBody requestBody;
					if ((requestBody = request.requestBody) != null) {
						List transactionDataList;
						if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
							TransactionData transacData;
							if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
								String appTags;
								if ((appTags = transacData.appTags) == null) {
									appTags = "";
								} else {
									TlvData tlv;
									if ((tlv = new TlvData(appTags)).findElement(-538803873) != null) {
										break addCapabilities;
									}
								}

								TlvData compound;
								compound = new TlvData();
								BitMask cap;
								(cap = new BitMask()).setBit(TerminalCapability.MENU_CAPABLE.code);
								cap.setBit(TerminalCapability.KEY_ENTRY_CAPABLE.code);
								cap.setBit(TerminalCapability.DISPLAY_TEXT_CAPABLE.code);
								compound.addLong(-538803873, cap.bits);
								appTags = appTags + compound.toString();
								transacData.appTags = appTags;
							}
						}
					}
				} catch (Exception e) {
					BufferingLogger.instance.severe("addClientCapabilitiesToRequest() " + e);
				}
			}

			XPDEResponse response;
			if ((response = this.nepwebClient.sendRequest(request, TerminalConstants.DefaultTimeoutInMS)) == null) {
				return null;
			}

			ResponseBody responseBody;
			if ((responseBody = response.responseBody) == null) {
				return response;
			}

			Status status;
			if ((status = responseBody.globalStatus) == null) {
				return response;
			}

			String result;
			if ((result = status.result) == null || !result.contentEquals(ResultEnumeration.INTERMEDIATE.value)) {
				return response;
			}

			if (!status.extendedResultList.contains(Integer.toString(100))) {
				return response;
			}

			TransactionData transacData;
			if ((transacData = responseBody.transactionDataList.get(0)) == null) {
				return response;
			}

			String appTags;
			TlvData tlv;
			if ((appTags = transacData.appTags) == null || appTags.isEmpty()) {
				return response;
			}

			// interaction request sent by the server
			TlvElement interactionData;
			if ((interactionData = (tlv = new TlvData(appTags)).findElement(-2064032)) == null) {
				return response;
			}

			long amount = 0L;
			String type = null;
			long timeout = 0L;
			String message = null;
			ArrayList choices = new ArrayList<>();

			for (TlvElement elt : new TlvData(interactionData.value)) {
				switch (elt.tag) {
				case -538869402:
				case -538803864:
				case -538803863:
					break;
				case -538803871:
						amount = TlvData.parseLongText(elt.value);
					break;
				case -538803869:
						timeout = TlvData.parseLongText(elt.value);
					break;
				case -538738334:
						type = new String(elt.value);
					break;
				case -538738332:
						message = new String(elt.value);
					break;
				case -538738331:
						choices.add(new String(elt.value));
					break;
				default:
						BufferingLogger.instance.severe("callWebMethod() not handled" + Integer.toHexString(elt.tag));
				}
			}

			if (type == null) {
				BufferingLogger.instance.severe("callWebMethod() mandatory TLV.INTERACTION_TYPE missing");
				return response;
			}

			String answer;
			int resultId = 0;
			switch (type) {
			case "DISPLAY_TEXT":
				this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, message, timeout, MessageCode.UNKNOWN));
				resultId = 1;
				addInteractionResponseToRequest(request, amount, resultId, (String) null);
				break;
			case "KEY_ENTRY":
				String[] choicesArray = (String[]) choices.toArray(new String[0]);
				if ((answer = this.uiCallback.postUIRequest(new UIRequest(ActionType.KEYS_ENTRY, message, timeout, false, choicesArray, MessageCode.UNKNOWN))) != null && !answer.isEmpty()) {
					resultId = 1;
				}

				addInteractionResponseToRequest(request, amount, resultId, answer);
				break;
			case "MENU":
				String[] choicesArray2 = (String[]) choices.toArray(new String[0]);
				if ((answer = this.uiCallback.postUIRequest(new UIRequest(ActionType.MENU, message, timeout, false, choicesArray2, MessageCode.UNKNOWN))) != null && !answer.isEmpty()) {
					resultId = 1;
				}

				addInteractionResponseToRequest(request, amount, resultId, answer);
				break;
			default:
				return response;
			}
		}
	}

	private static void addInteractionResponseToRequest(XPDERequest request, long timeoutMs, long resultId, String choiceString) {
		if (request != null) {
			try {
				RequestBody requestBody;
				if ((requestBody = request.requestBody) != null) {
					List transactionDataList;
					if ((transactionDataList = requestBody.transactionDataList) != null && !transactionDataList.isEmpty()) {
						TransactionData transacData;
						if ((transacData = (TransactionData) transactionDataList.get(0)) != null) {
							String appTags;
							if ((appTags = transacData.appTags) == null) {
								appTags = "";
							}

							TlvData tlv = new TlvData(appTags);
							TlvData root = new TlvData();
							Iterator iterator = tlv.iterator();

							while(true) {
								while(true) {
									if (!iterator.hasNext()) {
										TlvData interactionCompound = new TlvData();
										interactionCompound.addLong(-538803871, timeoutMs);
										interactionCompound.addLong(-538803865, resultId);
										if (choiceString != null) {
											interactionCompound.addAscii(-538738331, choiceString);
										}

										root.addContainer(-2064032, interactionCompound);
										appTags = root.toString();
										transacData.appTags = appTags;
										return;
									}

									TlvElement elt = (TlvElement)iterator.next();
									switch (elt.tag) {
										case -2064032:
											// drop the interaction this response answers
											TlvData interaction;
											TlvElement interactionAmount;
											if ((interactionAmount = (interaction = new TlvData(elt.value)).findElement(-538803871)) == null || TlvData.parseIntText(interactionAmount.value) != timeoutMs) {
												root.addElement(elt);
											}
											break;
										default:
											root.addElement(elt);
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				BufferingLogger.instance.severe("addInteractionResponseToRequest() " + e);
			}
		}

	}


	private String orderID;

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
	                nepwebClient.listener.merchantIdentifier = merchantId;
	                PrefStore.putPreference(context, "merchantID", customMerchantId);
	                saveContextParameter(nepwebClient.listener);
	            } else
	                merchantId = null;
	        } else { // Store extended result
	            nepwebClient.listener.extendedResultList =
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

	// Rethrows a checked exception without declaring it (as AbstractMessageThread does).
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
