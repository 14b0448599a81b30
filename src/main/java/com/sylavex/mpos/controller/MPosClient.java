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
import com.sylavex.NotificationRequest;
import com.sylavex.PosRequest;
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

public class MPosClient extends NepClientExtended {
	
	// Version library
	private static String version = "2.0.7-a";
	private static String revisionSuffix = "-REV20443";
	
	private AbstractMessageThread cardReader;
	
	private static final Logger logger = BufferingLogger.instance;
	
	private static final boolean debugEnabled = false;
	private static final boolean traceEnabled = false;
	private static final boolean debug = false;
	
	private BluetoothDevice bluetoothDevice;
	private UsbDevice usbDevice;
	private String terminalId;
	private String merchantId;
	private String cardType;
	private String currentTransactionId;
	private String clientId;
	
	private boolean cardReaderConnected = false;
	
	private boolean initialized = false;
	
	// Flags
	private boolean busy;
	
	private boolean cardRemoved;
	
	private boolean cardInserted;
	
	private boolean busy2;
	
	private boolean cardExpired;
	
	private boolean cardNotYetValid;
	
	private boolean bluetoothDisabled = false;
	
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
	private static byte[] defaultTacDenial = null;
	
	private static byte[] emvCache = null;
	
	private static BroadcastReceiver usbPermissionReceiver;
	private static PendingIntent permissionIntent;
	private boolean awaitingUsbPermission = false;
	
	private boolean onlineMode = false;
	
	private boolean displayPending = false;

	// List of labels about validation buttons
	private final String[] validateLabels = new String[] {"VALIDER"};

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
									processResetPasswordRequest2(loginRequest, mposClient.terminalId, mposClient.cardType, getModelName(mposClient.cardType));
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
									processChangePasswordRequest2(loginRequest, mposClient.terminalId, mposClient.cardType, getModelName(mposClient.cardType));
								}
							}
							else {
								// Any password or token without a marker takes the normal login
								// path, with no connection attempt made here.
								processLoginRequest3((LoginRequest)request);
							}
						} else if (request instanceof TransactionRequest) {
							processTransactionRequest3((TransactionRequest)request);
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
						} else if (request instanceof PosRequest) {
							getModelName(mposClient.cardType);
							mposClient.processGetRequest((PosRequest)request, mposClient.terminalId, mposClient.cardType);
						} else if (request instanceof NotificationRequest) {
							getModelName(mposClient.cardType);
							mposClient.processNotificationRequest2((NotificationRequest)request, mposClient.terminalId, mposClient.cardType);
						}
					
					// Warns when another request arrived while this one was being handled. The
					// inner loop will pick it up before waiting again.
					if (!requestQueue.isEmpty() && logger != null && logger.isLoggable(Level.ALL)) {
						logger.severe("[MPosClient] - run() there is already a waiting request !!!");
					}
				}
				synchronized (this) {
					wait();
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
					processResetPasswordRequest2(loginRequest, terminalId, cardType, getModelName(this.cardType));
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
					processChangePasswordRequest2(loginRequest, terminalId, cardType, getModelName(this.cardType));
				}
			}
			else {
				processLoginRequest3((LoginRequest)request);
			}
		} else if (request instanceof TransactionRequest) {
			processTransactionRequest3((TransactionRequest)request);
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
		} else if (request instanceof PosRequest) {
			getModelName(this.cardType);
			processGetRequest((PosRequest)request, terminalId, cardType);
		} else if (request instanceof NotificationRequest) {
			getModelName(this.cardType);
			processNotificationRequest2((NotificationRequest)request, terminalId, cardType);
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
	private void sendPrintCommand2() {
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
	
}
