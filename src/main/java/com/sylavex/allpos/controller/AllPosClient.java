/*
 * Drives a payment terminal through a shared message library. Callers add requests through
 * synchronized methods, and this object's own thread, in run, takes them one at a time: it builds
 * a field-based request, sends it and, when the send succeeds, stores an error-status fallback in
 * pendingResponse. When the queue is empty, the same loop polls for incoming messages. Replies are
 * parsed into response objects, and terminal prompts are answered after the UI callback is asked.
 * Every result passes through sendToCallback2, and a messageId counter ties outgoing requests to
 * the MESSAGE_ID of each reply.
 */
package com.sylavex.allpos.controller;

import android.content.Context;

import com.sylavex.AbortRequest;
import com.sylavex.NepClientExtended;
import com.sylavex.AckErrorList;
import com.sylavex.TransactionType2;
import com.sylavex.AndroidPosDevice;
import com.sylavex.BluetoothCardReaderThread;
import com.sylavex.NspProtocol;
import com.sylavex.ConnectionErrorList;
import com.sylavex.DeviceInfo;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.BufferingLogger;
import com.sylavex.LogoutRequest;
import com.sylavex.LogoutResponse;
import com.sylavex.PosOperation;
import com.sylavex.SylavexLib;
import com.sylavex.NepMessage;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.PreferenceStore;
import com.sylavex.ResponseErrorList;
import com.sylavex.TerminalInfoRequest;
import com.sylavex.UIResponse;
import com.sylavex.HexCodec;
import com.sylavex.InactivityMonitor;
import com.sylavex.ClientWatchdog;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends NepClientExtended, which supplies requestQueue, uiCallback, extendedCallback and
 * context, and runs as a thread, since start, getState, join and interrupt are called on this
 * object. It also implements UICallback, so the library callback registered in init reaches this
 * instance first, and the overridden ...Ended methods pass results on to the caller's callback.
 */
public class AllPosClient extends NepClientExtended implements UICallback {
   private DeviceInfo deviceInfo;
   private ClientWatchdog worker;
   private Thread workerThread;
   /**
    * Set to true only through setInterruptRequested. When it is set, interrupt also joins and
    * interrupts the watchdog thread, then clears it again.
    */
   private boolean interruptRequested = false;
   /**
    * Token from the last login reply. processLoginRequest clears it, getLoginMessage fills it and
    * also writes it to the allPosToken preference, and fillTrsMessage falls back to that
    * preference when this field is empty, so transactions can still carry a token after a new
    * client instance is created.
    */
   private String authToken = null;
   /**
    * Exchange counter. It is incremented before each new outgoing request (login, transaction,
    * status, logout, UI display). Abort messages and the EftResponse answers to terminal prompts
    * reuse its current value, and analyseMessageId compares every incoming MESSAGE_ID with it.
    */
   private int messageId = 0;
   /**
    * Set true by run when the loop starts. It is set false by shutdown, or when run exits on an
    * exception. The loop checks it on every pass, and startIfNotRunning polls it to know the
    * thread is up.
    */
   private boolean running = false;
   /**
    * One SylavexLib is shared by all instances of this class, so closing it in one client closes it
    * for every client.
    */
   private static final SylavexLib nepLib = new SylavexLib();
   /**
    * True once initNepLib has returned a positive status. While it is false, the run loop does not
    * poll for incoming messages, and a non-login request first tries to initialise from the saved
    * settings. logoff sets it back to false.
    */
   private boolean libraryInitialized = false;
   /**
    * Completion flag for the wait loop in startUIRequest. It is cleared when a UI request is
    * queued, and set when a UIResponse passes through sendToCallback2 or when a no-ack display has
    * been sent.
    */
   private boolean uiRequestDone = false;
   private static final boolean debugEnabled = false;
   private boolean optionFlag;
   private static final boolean enabled = true;
   /**
    * Last display code received from the terminal, kept for the update check in getLoginMessage.
    */
   private MessageCode currentMessageCode;
   /**
    * Cleared in getLoginMessage just before the stored login is replayed, so the update retry
    * happens at most once for each stored request.
    */
   private LoginRequest pendingLoginRequest;
   /**
    * Set only while a login request is being handled. run clears it when it takes the next
    * request, so the silent-mode check in postUIRequest covers prompts that arrive from a login
    * until the next request is taken.
    */
   private LoginRequest currentLoginRequest;
   private static final String posCapabilities = "4111";
   /**
    * True when the terminal serial number in the last login reply starts with "22".
    * processAbortRequest then sends nothing.
    */
   private boolean legacyTerminal;
   /**
    * Extended-result lists used in error responses. connectionErrorCodes is used when a send
    * returns a negative status, ackErrorCodes when it returns 0, and responseErrorCodes in the
    * fallback stored after a successful send. Each list class receives this client in its
    * constructor.
    */
   private List<Integer> connectionErrorCodes;
   private List<Integer> ackErrorCodes;
   private List<Integer> responseErrorCodes;
   private static String versionName = "2.0.7-a";
   private static String versionSuffix = "-REV20443";
   private static String settingsFile = "NSettings.dat";
   /**
    * Becomes true when an EftDisplay reply carries a non-empty SUB_MESSAGE_TYPE, and nothing in
    * this class sets it back. From then on, every UI display request is sent with SUB_MESSAGE_TYPE
    * NO_ACK and counts as done as soon as it is sent.
    */
   private boolean noAck;
   private static final int defaultTimeoutMs = 10000;
   private static final int watchdogTimeoutMs = 95000;
   /**
    * Fallback response stored after a request is sent successfully. It has the request's response
    * type and an error status. sendToCallback2 clears it whenever a non-UI result is delivered,
    * and startUIRequest refuses to start while it is set. Because the field is private, code
    * outside this class reaches it only through the static accessors at the end of the class.
    */
   private Object pendingResponse;

   /**
    * Empty; in this class the request queue is drained by run.
    */
   @Override
   public final void processQueue() {
   }

   /**
    * Same as the five-argument constructor with allowPairing set to true. The error-code lists are
    * built before init, so they already exist when init starts the watchdog thread.
    */
   public AllPosClient(UICallback callback, Logger logger, Context ctx, boolean autoReset) {
      this.currentMessageCode = MessageCode.UNKNOWN;
      this.connectionErrorCodes = new ConnectionErrorList(this);
      this.ackErrorCodes = new AckErrorList(this);
      this.responseErrorCodes = new ResponseErrorList(this);
      this.noAck = false;
      this.init(callback, logger, ctx, autoReset, true);
   }

   /**
    * allowPairing is copied into the static BluetoothCardReaderThread.allowPairing, so it applies
    * to every client, not only to this one.
    */
   public AllPosClient(UICallback callback, Logger logger, Context ctx, boolean autoReset, boolean allowPairing) {
      this.currentMessageCode = MessageCode.UNKNOWN;
      this.connectionErrorCodes = new ConnectionErrorList(this);
      this.ackErrorCodes = new AckErrorList(this);
      this.responseErrorCodes = new ResponseErrorList(this);
      this.noAck = false;
      this.init(callback, logger, ctx, autoReset, allowPairing);
   }

   /**
    * The SylavexLib callback and context are static, so the most recently constructed client receives
    * library callbacks and is the one held in NspProtocol. The watchdog worker thread starts
    * here, while the request thread starts only on the first request or init().
    */
   private void init(UICallback callback, Logger logger, Context ctx, boolean autoReset, boolean allowPairing) {
      this.uiCallback = callback;
      // extendedCallback stays null for a plain UICallback, and that null is the test
      // fillLoginMessage makes before it writes CLI.
      if (callback instanceof UIExtendedCallback) {
         this.extendedCallback = (UIExtendedCallback)callback;
      } else {
         this.extendedCallback = null;
      }

      SylavexLib.uiCallback = this;
      // SylavexLib.context is also the context HexCodec uses to read and write the settings file,
      // so the newest client's context serves the settings of all instances.
      SylavexLib.context = ctx;
      this.context = ctx;
      // deviceInfo supplies the device id and model name passed with the reset-password and
      // change-password flows, and the device id passed with notification and get-data requests.
      this.deviceInfo = new AndroidPosDevice(ctx);
      BluetoothCardReaderThread.allowPairing = allowPairing;
      // setDelegate is a static call, so the logger of the last client constructed receives the
      // output of all clients.
      BufferingLogger.setDelegate(logger);
      BufferingLogger.instance.info("Sylavex Android all POS library: " + versionName + versionSuffix);
      // The watchdog is given this client. Since pendingResponse and interruptRequested are
      // private, any access to them from outside this class goes through the static accessors at
      // the end of the class.
      this.worker = new ClientWatchdog(this);
      this.workerThread = new Thread(this.worker);
      this.workerThread.start();
      // NspProtocol.client is static as well, so it also ends up pointing at the newest client.
      NspProtocol.client = this;
   }

   /**
    * Single consumer loop. With an empty queue, it either pauses with HexCodec.sleep(100) while
    * the library is not initialised, or polls the library for one incoming message and dispatches
    * it. With a queued request, it removes the head and handles it. Request handlers return right
    * after sending, so replies and terminal prompts are handled later by the polling branch. The
    * next queued request, such as an abort, can therefore be taken while the terminal is still
    * busy.
    */
   @Override
   public void run() {
      this.running = true;
      BufferingLogger.instance.info("[AllPosClient] - run()");
      // Handle of the reusable receive message, or 0 when none is allocated. It is created lazily,
      // replaced after every received message or receive error, and freed while the library is not
      // initialised.
      long from = 0L;

      try {
         while(this.running) {
            if (this.requestQueue.isEmpty()) {
               if (!this.libraryInitialized) {
                  // A return of -1 from HexCodec.sleep is treated as an interruption. The thrown
                  // exception leaves the loop through the outer catch, which stops the thread.
                  if (HexCodec.sleep(100) == -1) {
                     throw new Exception("Thread interrupted");
                  } else {
                     // Frees a receive handle left over from before a logoff, so none is held
                     // while there is no library session. A new one is created on the first pass
                     // after initialisation succeeds.
                     if (from != 0L) {
                        nepLib.freeNepMessage(from);
                        from = 0L;
                     }
                  }
               } else {
                  if (from == 0L) {
                     from = nepLib.createNepMessage();
                  }

                  // ReceiveNepMessage with a timeout of 10
                  int status;
                  // A missing network interface, a missing proxy, or a handle with no message
                  // object each forces status to -1, which takes the error branch below.
                  if (nepLib.netInterface == null) {
                     BufferingLogger.instance.severe("ReceiveNepMessage() library not initialized step 1");
                     status = -1;
                  } else if (nepLib.proxy == null) {
                     BufferingLogger.instance.severe("ReceiveNepMessage() library not initialized step 2");
                     status = -1;
                  } else {
                     NepMessage message = nepLib.messages.get(from);
                     if (message == null) {
                        BufferingLogger.instance.severe("ReceiveNepMessage() message not found");
                        status = -1;
                     } else if ((status = nepLib.proxy.receive(message, 10)) == 1) {
                        BufferingLogger.instance.info("Message Received : " + message.data);
                     }
                  }

                  if (status != 0 && BufferingLogger.instance.isLoggable(Level.FINE)) {
                     BufferingLogger.instance.fine("ReceiveNepMessage() returned " + status);
                  }

                  // On error the loop pauses with HexCodec.sleep(50) and swaps the handle for a
                  // new one, so the next receive starts on a fresh message object.
                  if (status < 0) {
                     BufferingLogger.instance.warning("run() ReceiveNepMessage error, status = " + status);
                     if (HexCodec.sleep(50) == -1) {
                        throw new Exception("Thread interrupted");
                     }

                     nepLib.freeNepMessage(from);
                     from = nepLib.createNepMessage();
                  } else if (status != 0) {
                     BufferingLogger.instance.info("run() ReceiveNepMessage Message received");
                     this.dealMessage(from);
                     nepLib.freeNepMessage(from);
                     from = nepLib.createNepMessage();
                  }
               }
               // Goes back to the top, so a request queued meanwhile is taken before the next
               // receive poll.
               continue;
            }

            // The head of the queue is taken first, so requests are handled in the order the
            // public methods added them. Clearing currentLoginRequest for every request limits
            // silent mode to the period before the next request is taken.
            SylavexRequest request = (SylavexRequest)this.requestQueue.remove(0);
            this.currentLoginRequest = null;

            // A failure in toString is swallowed, so logging does not stop the request from being
            // handled.
            try {
               if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                  BufferingLogger.instance.info(request.toString());
               }
            } catch (Exception e) {
            }

            // The interface is reset before each request while a session exists. On the first
            // request after start or logoff there is no session to reset yet.
            if (this.libraryInitialized) {
               nepLib.resetInterface();
            }

            int status;
            String connStr;
            // Login requests take one of three paths. A password equal to a fixed marker string
            // goes to the reset-password flow, and a token starting with another fixed marker goes
            // to the change-password flow. Anything else is a normal login. The first two paths
            // initialise the library here and report an init failure through loginEnded.
            if (request instanceof LoginRequest) {
               // pendingLoginRequest stays set after the login and is what getLoginMessage
               // replays after a terminal update. currentLoginRequest is the one checked for
               // silent mode.
               this.pendingLoginRequest = (LoginRequest)request;
               this.currentLoginRequest = (LoginRequest)request;
               // headless is static, so the silent mode of this login stays in force for all later
               // requests until another login sets it.
               BluetoothCardReaderThread.headless = this.currentLoginRequest.silentMode;
               if (((LoginRequest)request).getPassword() != null && ((LoginRequest)request).getPassword().contentEquals("__R3S3T_P@SSW0RD__")) {
                  try {
                     if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getConnectivity() == Connectivity.USB) {
                        connStr = "USB";
                     } else if (((LoginRequest)request).getTerminalIp() == null || ((LoginRequest)request).getTerminalIp().isEmpty()) {
                        connStr = "BT";
                        if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getLabel() != null && ((LoginRequest)request).getConnectedTerminal().getLabel().length() > 0) {
                           connStr = connStr + "://" + ((LoginRequest)request).getConnectedTerminal().getLabel();
                        }
                     } else {
                        connStr = ((LoginRequest)request).getTerminalIp() + ":8888";
                     }

                     // Settings are written before initialisation, so the username, merchant id
                     // and connection are kept even when initNepLib fails. They are what a later
                     // non-login request retries with.
                     saveSettings(((LoginRequest)request).getUsername(), ((LoginRequest)request).getMerchantId(), connStr);
                     status = nepLib.initNepLib(connStr);
                     // Any status of 0 or below counts as a failure; the thrown exception lands in
                     // the catch below.
                     if (status <= 0) {
                        BufferingLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + status);
                        throw new Exception("unable to init dll");
                     }

                     BufferingLogger.instance.info("AllPosClient() Init NepLib OK");
                     this.libraryInitialized = true;
                     // libraryInitialized is set before the reset flow runs, so the polling branch
                     // of run can receive its reply afterwards. The third argument is null.
                     this.processResetPasswordRequest((LoginRequest)request, this.deviceInfo.getDeviceId(), (String)null, this.deviceInfo.getModelName());
                  } catch (Exception e) {
                     BufferingLogger.instance.severe("processLoginRequest() " + e);
                     StringWriter sw = new StringWriter();
                     e.printStackTrace(new PrintWriter(sw));
                     BufferingLogger.instance.severe("processLoginRequest() " + sw.toString());
                     List<Integer> codes = new ArrayList(1);
                     codes.add(105);
                     LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, codes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
                     this.uiCallback.loginEnded(loginResponse);
                  }
               } else if (((LoginRequest)request).getToken() != null && ((LoginRequest)request).getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
                  try {
                     if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getConnectivity() == Connectivity.USB) {
                        connStr = "USB";
                     } else if (((LoginRequest)request).getTerminalIp() == null || ((LoginRequest)request).getTerminalIp().isEmpty()) {
                        connStr = "BT";
                        if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getLabel() != null && ((LoginRequest)request).getConnectedTerminal().getLabel().length() > 0) {
                           connStr = connStr + "://" + ((LoginRequest)request).getConnectedTerminal().getLabel();
                        }
                     } else {
                        connStr = ((LoginRequest)request).getTerminalIp() + ":8888";
                     }

                     saveSettings(((LoginRequest)request).getUsername(), ((LoginRequest)request).getMerchantId(), connStr);
                     status = nepLib.initNepLib(connStr);
                     if (status <= 0) {
                        BufferingLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + status);
                        throw new Exception("unable to init dll");
                     }

                     BufferingLogger.instance.info("AllPosClient() Init NepLib OK");
                     this.libraryInitialized = true;
                     this.processChangePasswordRequest((LoginRequest)request, this.deviceInfo.getDeviceId(), (String)null, this.deviceInfo.getModelName());
                  } catch (Exception e) {
                     BufferingLogger.instance.severe("processLoginRequest() " + e);
                     StringWriter sw = new StringWriter();
                     e.printStackTrace(new PrintWriter(sw));
                     BufferingLogger.instance.severe("processLoginRequest() " + sw.toString());
                     List<Integer> codes = new ArrayList(1);
                     codes.add(105);
                     LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, codes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
                     this.uiCallback.loginEnded(loginResponse);
                  }
               } else {
                  // Normal login: processLoginRequest derives the connection string and
                  // initialises the library itself.
                  this.processLoginRequest((LoginRequest)request);
               }
            } else {
               String setting;
               String[] config;
               // After start or logoff, a non-login request first tries to initialise from the
               // saved settings. The file holds "user;merchant;connection;" and only the third
               // field is used, so "u;m;USB;" splits into three fields and gives "USB". A missing
               // file, fewer than three fields or a failed init leaves the flag false, and the
               // request is still processed below.
               if (!this.libraryInitialized) {
                  BufferingLogger.instance.info("initNepLibIfNeeded() Sylavex library is not initialised");
                  setting = HexCodec.readFile(SylavexLib.context, settingsFile);
                  if (setting != null && !setting.isEmpty() && (config = setting.split(";")) != null && config.length > 2) {
                     connStr = config[2];
                     if (connStr != null && !connStr.isEmpty()) {
                        status = nepLib.initNepLib(connStr);
                        if (status <= 0) {
                           BufferingLogger.instance.severe("initNepLibIfNeeded() Unable to init NepLib, status = " + status);
                        } else {
                           BufferingLogger.instance.info("initNepLibIfNeeded() Init NepLib OK");
                           this.libraryInitialized = true;
                        }
                     }
                  }
               }

               // fetchLocalTransactionList queues a LogoutRequest, so it reaches
               // processLogoutRequest here, and its reply is reported through
               // fetchLocalTransactionListEnded.
               if (request instanceof TransactionRequest) {
                  this.processTransactionRequest((TransactionRequest)request);
               } else if (request instanceof TerminalInfoRequest) {
                  this.processGetInfoRequest();
               } else if (request instanceof LogoutRequest) {
                  this.processLogoutRequest();
               } else if (request instanceof AbortRequest) {
                  this.processAbortRequest();
               } else if (request instanceof UIRequest) {
                  this.processUIRequest((UIRequest)request);
               } else if (request instanceof NotificationRequest) {
                  // Notification and get-data requests are passed the device id as the second
                  // argument and null as the third.
                  setting = this.deviceInfo.getDeviceId();
                  connStr = this.deviceInfo.getModelName();
                  this.processNotificationRequest((NotificationRequest)request, setting, (String)null);
               } else if (request instanceof GetDataRequest) {
                  setting = this.deviceInfo.getDeviceId();
                  connStr = this.deviceInfo.getModelName();
                  this.processGetRequest((GetDataRequest)request, setting, (String)null);
               } else {
                  BufferingLogger.instance.severe("processRequest() request unknown");
               }
            }

            // Only logged: a request that arrived while this one was being handled is taken on the
            // next pass.
            if (!this.requestQueue.isEmpty()) {
               BufferingLogger.instance.info("[AllPosClient] - run() there is already a waiting request to proceed !");
            }
         }

         // Reached when shutdown sets running to false.
         BufferingLogger.instance.severe("[AllPosClient] - run() leave loop");
      } catch (Exception e) {
         e.printStackTrace();
         BufferingLogger.instance.severe("[AllPosClient] - Stopped" + e.getMessage());
         this.running = false;
      }

   }

   /**
    * Handles one request with the same steps as the request branch of run. It resets the
    * interface, sends login requests to the reset, change-password or normal login flow, and for
    * other requests initialises from the saved settings if needed before choosing the handler by
    * type.
    */
   private void dispatchRequest(SylavexRequest request) {
      this.currentLoginRequest = null;

      try {
         if (BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info(request.toString());
         }
      } catch (Exception e) {
      }

      if (this.libraryInitialized) {
         nepLib.resetInterface();
      }

      int status;
      String connStr;
      if (request instanceof LoginRequest) {
         this.pendingLoginRequest = (LoginRequest)request;
         this.currentLoginRequest = (LoginRequest)request;
         BluetoothCardReaderThread.headless = this.currentLoginRequest.silentMode;
         if (((LoginRequest)request).getPassword() != null && ((LoginRequest)request).getPassword().contentEquals("__R3S3T_P@SSW0RD__")) {
            try {
               // Same connection string rule and save-before-init order as the login paths in run.
               if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getConnectivity() == Connectivity.USB) {
                  connStr = "USB";
               } else if (((LoginRequest)request).getTerminalIp() == null || ((LoginRequest)request).getTerminalIp().isEmpty()) {
                  connStr = "BT";
                  if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getLabel() != null && ((LoginRequest)request).getConnectedTerminal().getLabel().length() > 0) {
                     connStr = connStr + "://" + ((LoginRequest)request).getConnectedTerminal().getLabel();
                  }
               } else {
                  connStr = ((LoginRequest)request).getTerminalIp() + ":8888";
               }

               saveSettings(((LoginRequest)request).getUsername(), ((LoginRequest)request).getMerchantId(), connStr);
               status = nepLib.initNepLib(connStr);
               if (status <= 0) {
                  BufferingLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + status);
                  throw new Exception("unable to init dll");
               }

               BufferingLogger.instance.info("AllPosClient() Init NepLib OK");
               this.libraryInitialized = true;
               this.processResetPasswordRequest((LoginRequest)request, this.deviceInfo.getDeviceId(), (String)null, this.deviceInfo.getModelName());
            } catch (Exception e) {
               BufferingLogger.instance.severe("processLoginRequest() " + e);
               StringWriter sw = new StringWriter();
               e.printStackTrace(new PrintWriter(sw));
               BufferingLogger.instance.severe("processLoginRequest() " + sw.toString());
               List<Integer> codes = new ArrayList(1);
               codes.add(105);
               LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, codes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
               this.uiCallback.loginEnded(loginResponse);
            }
         } else if (((LoginRequest)request).getToken() != null && ((LoginRequest)request).getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
            try {
               if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getConnectivity() == Connectivity.USB) {
                  connStr = "USB";
               } else if (((LoginRequest)request).getTerminalIp() == null || ((LoginRequest)request).getTerminalIp().isEmpty()) {
                  connStr = "BT";
                  if (((LoginRequest)request).getConnectedTerminal() != null && ((LoginRequest)request).getConnectedTerminal().getLabel() != null && ((LoginRequest)request).getConnectedTerminal().getLabel().length() > 0) {
                     connStr = connStr + "://" + ((LoginRequest)request).getConnectedTerminal().getLabel();
                  }
               } else {
                  connStr = ((LoginRequest)request).getTerminalIp() + ":8888";
               }

               saveSettings(((LoginRequest)request).getUsername(), ((LoginRequest)request).getMerchantId(), connStr);
               status = nepLib.initNepLib(connStr);
               if (status <= 0) {
                  BufferingLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + status);
                  throw new Exception("unable to init dll");
               }

               BufferingLogger.instance.info("AllPosClient() Init NepLib OK");
               this.libraryInitialized = true;
               this.processChangePasswordRequest((LoginRequest)request, this.deviceInfo.getDeviceId(), (String)null, this.deviceInfo.getModelName());
            } catch (Exception e) {
               BufferingLogger.instance.severe("processLoginRequest() " + e);
               StringWriter sw = new StringWriter();
               e.printStackTrace(new PrintWriter(sw));
               BufferingLogger.instance.severe("processLoginRequest() " + sw.toString());
               List<Integer> codes = new ArrayList(1);
               codes.add(105);
               LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, codes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
               this.uiCallback.loginEnded(loginResponse);
            }
         } else {
            this.processLoginRequest((LoginRequest)request);
         }
      } else {
         String setting;
         String[] config;
         // Same lazy initialisation from the third settings field as in run. It does not block the
         // request when it fails.
         if (!this.libraryInitialized) {
            BufferingLogger.instance.info("initNepLibIfNeeded() Sylavex library is not initialised");
            setting = HexCodec.readFile(SylavexLib.context, settingsFile);
            if (setting != null && !setting.isEmpty() && (config = setting.split(";")) != null && config.length > 2) {
               connStr = config[2];
               if (connStr != null && !connStr.isEmpty()) {
                  status = nepLib.initNepLib(connStr);
                  if (status <= 0) {
                     BufferingLogger.instance.severe("initNepLibIfNeeded() Unable to init NepLib, status = " + status);
                  } else {
                     BufferingLogger.instance.info("initNepLibIfNeeded() Init NepLib OK");
                     this.libraryInitialized = true;
                  }
               }
            }
         }

         if (request instanceof TransactionRequest) {
            this.processTransactionRequest((TransactionRequest)request);
         } else if (request instanceof TerminalInfoRequest) {
            this.processGetInfoRequest();
         } else if (request instanceof LogoutRequest) {
            this.processLogoutRequest();
         } else if (request instanceof AbortRequest) {
            this.processAbortRequest();
         } else if (request instanceof UIRequest) {
            this.processUIRequest((UIRequest)request);
         } else if (request instanceof NotificationRequest) {
            setting = this.deviceInfo.getDeviceId();
            connStr = this.deviceInfo.getModelName();
            this.processNotificationRequest((NotificationRequest)request, setting, (String)null);
         } else if (request instanceof GetDataRequest) {
            setting = this.deviceInfo.getDeviceId();
            connStr = this.deviceInfo.getModelName();
            this.processGetRequest((GetDataRequest)request, setting, (String)null);
         } else {
            BufferingLogger.instance.severe("processRequest() request unknown");
         }
      }

   }

   private void initNepLibIfNeeded() {
      if (!this.libraryInitialized) {
         BufferingLogger.instance.info("initNepLibIfNeeded() Sylavex library is not initialised");
         String setting = HexCodec.readFile(SylavexLib.context, settingsFile);
         if (setting != null && !setting.isEmpty()) {
            String[] config;
            if ((config = setting.split(";")) != null && config.length > 2) {
               String connStr = config[2];
               if (connStr != null && !connStr.isEmpty()) {
                  int status = nepLib.initNepLib(connStr);
                  // A failed init is only logged; libraryInitialized stays false, so the next call
                  // tries again.
                  if (status <= 0) {
                     BufferingLogger.instance.severe("initNepLibIfNeeded() Unable to init NepLib, status = " + status);
                     return;
                  }

                  BufferingLogger.instance.info("initNepLibIfNeeded() Init NepLib OK");
                  this.libraryInitialized = true;
               }
            }
         }
      }
   }

   /**
    * Public entry points like this one are synchronized on the client. They make sure the thread
    * is running and append to requestQueue, then return without waiting for the result, which
    * arrives later through the UICallback. A request already in the queue is only logged, not
    * replaced, so both are handled in order.
    */
   @Override
   public synchronized void login(LoginRequest request) {
      BufferingLogger.instance.info("[AllPosClient] - login()");
      // A null request is still queued, since the null check only guards the logging. In run it
      // fails the toString logging silently, matches none of the instanceof tests and ends in the
      // unknown-request log.
      if (request != null) {
         BufferingLogger.instance.info(request.toString());
      }

      this.startIfNotRunning();
      if (!this.requestQueue.isEmpty()) {
         BufferingLogger.instance.severe("[AllPosClient] - login() there is already a request in the list!!!");
      }

      this.requestQueue.add(request);
      // notify wakes a thread waiting on this object's monitor. run polls the queue itself, so
      // queued work is also picked up without it.
      this.notify();
   }

   /**
    * Queues the transaction. fillTrsMessage turns its type into MESSAGE_TYPE, and the final
    * TransactionResponse comes back through transactionEnded.
    */
   @Override
   public synchronized void startTransaction(TransactionRequest request) {
      BufferingLogger.instance.info("[AllPosClient] - startTransaction()");
      if (request != null) {
         BufferingLogger.instance.info(request.toString());
      }

      this.startIfNotRunning();
      if (!this.requestQueue.isEmpty()) {
         BufferingLogger.instance.severe("[AllPosClient] - startTransaction() there is already a request in the list!!!");
      }

      this.requestQueue.add(request);
      this.notify();
   }

   /**
    * Closes the shared static library at once on the calling thread, without queuing, so it also
    * ends the session of any other client instance. With the flag false, run stops polling, and
    * the next non-login request reinitialises from the settings file.
    */
   @Override
   public synchronized void logoff() {
      BufferingLogger.instance.info("[AllPosClient] - logoff()");
      nepLib.closeNepLib();
      this.libraryInitialized = false;
   }

   /**
    * Starts the request thread without queuing anything, so incoming messages can be polled once
    * the library is initialised.
    */
   public synchronized void init() {
      BufferingLogger.instance.info("[AllPosClient] - init()");
      this.startIfNotRunning();
   }

   /**
    * Closes the library, then stops the loop. Clearing running lets run leave at its next check,
    * join waits up to 200 ms for that, and the thread interrupt then breaks a sleep still in
    * progress. super.interrupt is used because this class overrides interrupt to call shutdown,
    * and calling the override here would recurse.
    */
   public synchronized void shutdown() {
      BufferingLogger.instance.info("[AllPosClient] - shutdown()");
      this.logoff();
      if (this.running) {
         this.running = false;

         try {
            this.join(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         super.interrupt();
      }

   }

   /**
    * Stops the request thread through shutdown. Only when setInterruptRequested has been called
    * does it also join the watchdog thread for up to 200 ms and interrupt it. The flag is cleared
    * first, so a second call skips the watchdog step.
    */
   @Override
   public void interrupt() {
      BufferingLogger.instance.info("[AllPosClient] - interrupt()");
      this.shutdown();
      if (this.interruptRequested) {
         this.interruptRequested = false;

         try {
            this.workerThread.join(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.workerThread.interrupt();
      }

   }

   /**
    * Concatenation of the two static version strings, the same text init writes to the log.
    */
   @Override
   public String getVersion() {
      BufferingLogger.instance.info("[AllPosClient] - getVersion()");
      return versionName + versionSuffix;
   }

   /**
    * Queues a TerminalInfoRequest. The answer is parsed by getStatusMessage and delivered through
    * getTerminalInformationEnded.
    */
   @Override
   public synchronized void getTerminalInformation() {
      BufferingLogger.instance.info("[AllPosClient] - getTerminalInformation()");
      this.startIfNotRunning();
      if (!this.requestQueue.isEmpty()) {
         BufferingLogger.instance.severe("[AllPosClient] - getTerminalInformation() there is already a request in the list!!!");
      }

      TerminalInfoRequest request = new TerminalInfoRequest();
      this.requestQueue.add(request);
      this.notify();
   }

   /**
    * Runs a logout exchange: the queued request is a LogoutRequest, and only the transactionCount
    * of its reply reaches the caller, through fetchLocalTransactionListEnded. On a send failure
    * the count is -1.
    */
   @Override
   public synchronized void fetchLocalTransactionList() {
      BufferingLogger.instance.info("[AllPosClient] - fetchLocalTransactionList()");
      this.startIfNotRunning();
      if (!this.requestQueue.isEmpty()) {
         BufferingLogger.instance.severe("[AllPosClient] - fetchLocalTransactionList() there is already a request in the list!!!");
      }

      LogoutRequest request = new LogoutRequest();
      this.requestQueue.add(request);
      this.notify();
   }

   /**
    * CLI "1" is sent only when the callback implements UIExtendedCallback. USER and PASSWORD are
    * skipped when empty, the other optional fields only when null.
    */
   private void fillLoginMessage(long nepMessage, String username, String password, String nepwebUrl, String merchantCode, int currencyCode, boolean updateActivated, String cashierId, Integer terminalType, String appTheme) {
      BufferingLogger.instance.info("fillLoginMessage() start");
      int status;
      // A status of 0 or below is only logged; filling goes on and the message is still sent.
      if ((status = nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosRequest")) <= 0) {
         BufferingLogger.instance.severe("fillLoginMessage() SetNepField for MESSAGE_NAME returned " + status);
      }

      if ((status = nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "Login")) <= 0) {
         BufferingLogger.instance.severe("fillLoginMessage() SetNepField for MESSAGE_TYPE returned " + status);
      }

      if (this.extendedCallback != null && (status = nepLib.setNepField(nepMessage, "CLI", "1")) <= 0) {
         BufferingLogger.instance.severe("fillLoginMessage() SetNepField for CLI returned " + status);
      }

      // A login starts a new exchange, so the counter moves on before MESSAGE_ID is written. The
      // login reply must carry this new value to pass analyseMessageId.
      ++this.messageId;
      this.setMessageId(nepMessage);
      if (username != null && !username.isEmpty() && (status = nepLib.setNepField(nepMessage, "USER", username)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + status);
      }

      if (password != null && !password.isEmpty() && (status = nepLib.setNepField(nepMessage, "PASSWORD", password)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + status);
      }

      if (nepwebUrl != null && (status = nepLib.setNepField(nepMessage, "WEB_SERVICE_URL", nepwebUrl)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + status);
      }

      if (merchantCode != null && (status = nepLib.setNepField(nepMessage, "MERCHANT_CODE", merchantCode)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for MERCHANT_CODE returned " + status);
      }

      if (cashierId != null && (status = nepLib.setNepField(nepMessage, "CASHIER_ID", cashierId)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for CASHIER_ID returned " + status);
      }

      // The terminal type goes out as decimal text, so 3 gives "3".
      if (terminalType != null && (status = nepLib.setNepField(nepMessage, "TERMINAL_TYPE", terminalType.toString())) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for TERMINAL_TYPE returned " + status);
      }

      // UPDATE_ACTIVATED is always sent, as "1" or "0", unlike the optional fields above.
      if ((status = nepLib.setNepField(nepMessage, "UPDATE_ACTIVATED", updateActivated ? "1" : "0")) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for UPDATE_ACTIVATED returned " + status);
      }

      // POS_CAPABILITIES is always sent with the same fixed value as posCapabilities, and its
      // status is not checked.
      nepLib.setNepField(nepMessage, "POS_CAPABILITIES", "4111");
      if (appTheme != null && (status = nepLib.setNepField(nepMessage, "APP_THEME", appTheme)) <= 0) {
         BufferingLogger.instance.warning("fillLoginMessage() SetNepField for APP_THEME returned " + status);
      }

      BufferingLogger.instance.info("fillLoginMessage() end");
   }

   /**
    * Turns a Login reply into a LoginResponse. Fields are read one by one into locals that start
    * at error defaults: status "Error", counts of -1 and null lists. A parse exception inside the
    * try therefore still produces a response holding whatever was read before it. Only the update
    * case below returns without sending a response, because it replays the stored login instead.
    */
   private void getLoginMessage(long nepMessage) {
      String messageName;
      String status = "Error";
      List<Integer> extendedResultCodes = null;
      List<Currency> currencyList = null;
      int offlineTransactionCount = -1;
      String merchantLabel = null;
      int accessLevel = -1;
      String terminalSerialNumber = null;
      Map<String, String> clientInterfaces = null;

      try {
         BufferingLogger.instance.info("getLoginMessage() start");
         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null || !messageName.contentEquals("PosResponse")) {
            BufferingLogger.instance.severe("getLoginMessage() bad MESSAGE_NAME value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null || !messageName.contentEquals("Login")) {
            BufferingLogger.instance.severe("getLoginMessage() bad MESSAGE_TYPE value = " + messageName);
         }

         // The token is kept both in memory and in the allPosToken preference. A reply without
         // TOKEN leaves authToken unchanged, and after processLoginRequest that value is null.
         if ((messageName = nepLib.getNepField(nepMessage, "TOKEN")) == null) {
            BufferingLogger.instance.severe("getLoginMessage() TOKEN value is not set");
         } else {
            this.authToken = messageName;
            PreferenceStore.putPreference(this.context, "allPosToken", this.authToken);
         }

         // GLOBAL_STATUS mapping, shared by every reply parser here: "1" is Success, "2" is
         // Refused, and any other value or a missing field is Error.
         if ((messageName = nepLib.getNepField(nepMessage, "GLOBAL_STATUS")) != null) {
            switch(messageName) {
            case "2":
               status = "Refused";
               break;
            case "1":
               status = "Success";
               break;
            default:
               status = "Error";
            }
         } else {
            status = "Error";
            BufferingLogger.instance.severe("getLoginMessage() GlobalStatus error");
         }

         // A missing offline count becomes 0 for a successful login and stays -1 otherwise. A
         // non-numeric value throws and ends the parsing through the catch.
         if ((messageName = nepLib.getNepField(nepMessage, "OFFLINE_TRS_COUNT")) == null) {
            if (status.contentEquals("Success")) {
               offlineTransactionCount = 0;
            } else {
               BufferingLogger.instance.warning("getLoginMessage() OFFLINE_TRS_COUNT value is not set");
            }
         } else {
            offlineTransactionCount = Integer.parseInt(messageName);
         }

         extendedResultCodes = new ArrayList();

         // Reads EXTENDED_RESULT at indexes 0, 1, 2 and so on until the library returns null. The
         // index is post-incremented in the condition and the parsed value is added in the update
         // part, so values "9" and "12" give [9, 12]. A non-numeric value throws to the catch
         // below.
         for(int i = 0; (messageName = nepLib.getRepeatableNepField(nepMessage, "EXTENDED_RESULT", i++)) != null; extendedResultCodes.add(Integer.parseInt(messageName))) {
         }

         // Update restart: result 9, while the last display code was a firmware or application
         // update, drops the fallback and closes the library. It then waits with
         // HexCodec.sleep(75000) on this thread and replays the stored login once, clearing the
         // stored login first. The return skips sending this reply. Without a stored login, the
         // loop stops and the reply is sent as usual.
         for (Integer extendedResultCode : extendedResultCodes) {
            if (extendedResultCode.intValue() == 9 && (this.currentMessageCode == MessageCode.POSMATE_FIRMWARE_UPDATE || this.currentMessageCode == MessageCode.UPDATING_APPLICATION)) {
               BufferingLogger.instance.info("getLoginMessage() Disable the Watchdog");
               this.pendingResponse = null;
               this.logoff();
               HexCodec.sleep(75000);
               if (this.pendingLoginRequest != null) {
                  LoginRequest retryLogin = this.pendingLoginRequest;
                  this.pendingLoginRequest = null;
                  this.processLoginRequest(retryLogin);
                  return;
               }
               break;
            }
         }

         // Currencies come from three parallel repeatable fields read at the same index. The loop
         // stops at the first index where any one is missing, so an entry exists only when code,
         // fraction and alpha code all exist. Code "1", fraction "2" and alpha "AAA" at index 0,
         // with nothing at 1, give one Currency("AAA", 2, 1).
         currencyList = new ArrayList();

         for(int i = 0; ; ++i) {
            if ((messageName = nepLib.getRepeatableNepField(nepMessage, "CURRENCY_CODE", i)) == null) {
               if (i == 0) {
                  BufferingLogger.instance.severe("getLoginMessage() CURRENCY_CODE is not set");
               }
               break;
            }

            String fraction;
            if ((fraction = nepLib.getRepeatableNepField(nepMessage, "CURRENCY_FRACTION", i)) == null) {
               BufferingLogger.instance.severe("getLoginMessage() CURRENCY_FRACTION value is not set");
               break;
            }

            String alphaCode;
            if ((alphaCode = nepLib.getRepeatableNepField(nepMessage, "CURRENCY_ALPHA", i)) == null) {
               BufferingLogger.instance.severe("getLoginMessage() CURRENCY_ALPHA value is not set");
               break;
            }

            currencyList.add(i, new Currency(alphaCode, Integer.parseInt(fraction), Integer.parseInt(messageName)));
         }

         // CLI entries have the form key:value and are split at the first ':' (char 58), so
         // "A:B:C" maps A to "B:C". An entry with no ':', or with ':' at index 0, is logged and
         // skipped.
         clientInterfaces = new HashMap();

         for(int i = 0; (messageName = nepLib.getRepeatableNepField(nepMessage, "CLI", i)) != null; ++i) {
            int separator;
            if ((separator = messageName.indexOf(58)) > 0) {
               clientInterfaces.put(messageName.substring(0, separator), messageName.substring(separator + 1));
            } else {
               BufferingLogger.instance.severe("getLoginMessage() CLI wrong 'key:value' format - " + messageName);
            }
         }

         // TRS_TYPE_ALLOWED is indexed by a 1-based type code, at position code - 1. A '1' at the
         // position of INITIAL_RESERVATION adds PLBS=1 to the client interfaces, and a string
         // shorter than that code leaves the map unchanged.
         if ((messageName = nepLib.getNepField(nepMessage, "TRS_TYPE_ALLOWED")) != null && messageName.length() >= TransactionType2.INITIAL_RESERVATION.code && messageName.charAt(TransactionType2.INITIAL_RESERVATION.code - 1) == '1') {
            clientInterfaces.put("PLBS", "1");
         }

         merchantLabel = nepLib.getNepField(nepMessage, "MERCHANT_LABEL");
         terminalSerialNumber = nepLib.getNepField(nepMessage, "TERMINAL_SN");
         // This serial-number prefix test sets legacyTerminal, which in turn stops abort requests
         // from being sent.
         this.legacyTerminal = terminalSerialNumber != null && terminalSerialNumber.startsWith("22");
         if ((messageName = nepLib.getNepField(nepMessage, "ACCESS_LEVEL")) != null) {
            accessLevel = Integer.parseInt(messageName);
         }
      } catch (Exception e) {
         BufferingLogger.instance.info("getLoginMessage() " + e);
      }

      // Delivered through sendToCallback2, which clears the pending fallback and reaches
      // loginEnded.
      LoginResponse loginResponse = new LoginResponse(status, extendedResultCodes, this.authToken, (String)null, currencyList, accessLevel, clientInterfaces, merchantLabel, offlineTransactionCount, terminalSerialNumber);
      this.sendToCallback2(loginResponse);
      BufferingLogger.instance.info("getLoginMessage() end");
   }

   /**
    * Same pattern as getLoginMessage for a Logout reply, without the token, currencies or
    * interfaces. Of the built LogoutResponse, sendToCallback2 passes only transactionCount to
    * fetchLocalTransactionListEnded.
    */
   private void getLogoutMessage(long nepMessage) {
      String status = "Error";
      List<Integer> extendedResultCodes = null;
      int offlineTransactionCount = -1;

      try {
         BufferingLogger.instance.info("getLogoutMessage() start");
         String messageName;
         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null || !messageName.contentEquals("PosResponse")) {
            BufferingLogger.instance.severe("getLogoutMessage() bad MESSAGE_NAME value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null || !messageName.contentEquals("Logout")) {
            BufferingLogger.instance.severe("getLogoutMessage() bad MESSAGE_TYPE value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "GLOBAL_STATUS")) != null) {
            switch(messageName) {
            case "2":
               status = "Refused";
               break;
            case "1":
               status = "Success";
               break;
            default:
               status = "Error";
            }
         } else {
            status = "Error";
            BufferingLogger.instance.severe("getLogoutMessage() GlobalStatus error");
         }

         if ((messageName = nepLib.getNepField(nepMessage, "OFFLINE_TRS_COUNT")) == null) {
            // contains here gives the same result as contentEquals in the other parsers, because
            // status only ever holds one of three fixed words.
            if (status.contains("Success")) {
               offlineTransactionCount = 0;
            } else {
               BufferingLogger.instance.warning("getLogoutMessage() OFFLINE_TRS_COUNT value is not set");
            }
         } else {
            offlineTransactionCount = Integer.parseInt(messageName);
         }

         extendedResultCodes = new ArrayList();

         for(int i = 0; (messageName = nepLib.getRepeatableNepField(nepMessage, "EXTENDED_RESULT", i++)) != null; extendedResultCodes.add(Integer.parseInt(messageName))) {
         }
      } catch (Exception e) {
         BufferingLogger.instance.info("getLogoutMessage() " + e);
      }

      LogoutResponse response = new LogoutResponse(status, extendedResultCodes, offlineTransactionCount);
      this.sendToCallback2(response);
      BufferingLogger.instance.info("getLogoutMessage() end");
   }

   /**
    * Builds TerminalInformation from a Status reply with sub-type TerminalInfo. GLOBAL_STATUS only
    * decides whether a missing offline count becomes 0; the status itself is not part of the
    * response. Missing fields stay null.
    */
   private void getStatusMessage(long nepMessage) {
      String messageName;
      String supplier = null;
      String model = null;
      String serialNumber = null;
      String clientVersion = null;
      String firmware = null;
      String globalStatus = "Error";
      int offlineTransactionCount = -1;

      try {
         BufferingLogger.instance.info("getStatusMessage() start");
         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null || !messageName.contentEquals("PosResponse")) {
            BufferingLogger.instance.severe("getStatusMessage() bad MESSAGE_NAME value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null || !messageName.contentEquals("Status")) {
            BufferingLogger.instance.severe("getStatusMessage() bad MESSAGE_TYPE value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "SUB_MESSAGE_TYPE")) == null || !messageName.contentEquals("TerminalInfo")) {
            BufferingLogger.instance.severe("getStatusMessage() bad SUB_MESSAGE_TYPE value = " + messageName);
         }

         supplier = nepLib.getNepField(nepMessage, "TERMINAL_SUPPLIER");
         model = nepLib.getNepField(nepMessage, "TERMINAL_MODEL");
         serialNumber = nepLib.getNepField(nepMessage, "TERMINAL_SN");
         clientVersion = nepLib.getNepField(nepMessage, "CLIENT_VERSION");
         firmware = nepLib.getNepField(nepMessage, "TERMINAL_FW");
         if ((messageName = nepLib.getNepField(nepMessage, "GLOBAL_STATUS")) != null) {
            switch(messageName) {
            case "2":
               globalStatus = "Refused";
               break;
            case "1":
               globalStatus = "Success";
               break;
            default:
               globalStatus = "Error";
            }
         } else {
            globalStatus = "Error";
            BufferingLogger.instance.severe("getStatusMessage() GlobalStatus error");
         }

         offlineTransactionCount = -1;
         if ((messageName = nepLib.getNepField(nepMessage, "OFFLINE_TRS_COUNT")) == null) {
            if (globalStatus.contentEquals("Success")) {
               offlineTransactionCount = 0;
            } else {
               BufferingLogger.instance.warning("getStatusMessage() OFFLINE_TRS_COUNT value is not set");
            }
         } else {
            offlineTransactionCount = Integer.parseInt(messageName);
         }
      } catch (Exception e) {
         BufferingLogger.instance.info("getStatusMessage() " + e);
      }

      TerminalInformation response = new TerminalInformation(supplier, model, serialNumber, clientVersion, firmware, offlineTransactionCount);
      this.sendToCallback2(response);
      BufferingLogger.instance.info("getStatusMessage() end");
   }

   /**
    * Handles the reply to an EftDisplay request sent by processUIRequest. The UIResponse built at
    * the end goes through sendToCallback2, which sets uiRequestDone and so ends the wait in
    * startUIRequest. globalStatus stays null only if reading MESSAGE_NAME or MESSAGE_TYPE throws.
    */
   private void getEftInteractionMessage(long nepMessage) {
      String messageName;
      String globalStatus = null;

      try {
         BufferingLogger.instance.info("getEFTInteractionMessage() start");
         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null || !messageName.contentEquals("PosResponse")) {
            BufferingLogger.instance.severe("getEFTInteractionMessage() bad MESSAGE_NAME value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null || !messageName.contentEquals("EftDisplay")) {
            BufferingLogger.instance.severe("getEFTInteractionMessage() bad MESSAGE_TYPE value = " + messageName);
         }

         if ((messageName = nepLib.getNepField(nepMessage, "GLOBAL_STATUS")) != null) {
            switch(messageName) {
            case "2":
               globalStatus = "Refused";
               break;
            case "1":
               globalStatus = "Success";
               break;
            default:
               globalStatus = "Error";
            }
         } else {
            globalStatus = "Error";
            BufferingLogger.instance.severe("getEFTInteractionMessage() GlobalStatus error");
         }

         // Any non-empty SUB_MESSAGE_TYPE in this reply turns noAck on for the rest of this
         // client's life.
         if ((messageName = nepLib.getNepField(nepMessage, "SUB_MESSAGE_TYPE")) != null && !messageName.isEmpty()) {
            this.noAck = true;
         }
      } catch (Exception e) {
         BufferingLogger.instance.info("getEFTInteractionMessage() " + e);
      }

      UIResponse response = new UIResponse(this, globalStatus);
      this.sendToCallback2(response);
      BufferingLogger.instance.info("getEFTInteractionMessage() end");
   }

   /**
    * Writes a transaction request into the message. Optional request fields are set only when
    * non-null and non-empty. The type chooses MESSAGE_TYPE, and sometimes SUB_MESSAGE_TYPE or
    * SERVICE_LABEL, and the counter is advanced so the reply can be matched.
    */
   private void fillTrsMessage(long nepMessage, TransactionRequest request) {
      BufferingLogger.instance.info("fillTrsMessage() start");
      String messageType = null;
      String text;
      // Dashes are removed from the last due date, so "AA-BB-CC" becomes "AABBCC".
      if ((text = request.getLastDueDate()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "LAST_DUE_DATE", text.replaceAll("-", ""));
      }

      // The caller's service label is written before the switch, so the NxCB label for DEBIT3xCB
      // and VOID3xCB is written after it.
      if ((text = request.getServiceLabel()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "SERVICE_LABEL", text);
      }

      // Type mapping: the VAD variants reuse Debit, Reversal or Refund with SUB_MESSAGE_TYPE VAD.
      // The report kinds share Report and differ in SUB_MESSAGE_TYPE, with REPORT taking it from
      // the request. CAPTURE and CAPTURE_MANUAL both become InitialReservation. An unmatched type
      // is logged and leaves messageType null.
      switch(request.getType()) {
      case CREDIT:
         messageType = "Refund";
         break;
      case DEBIT:
         messageType = "Debit";
         break;
      case DEBIT3xCB:
         messageType = "Debit";
         nepLib.setNepField(nepMessage, "SERVICE_LABEL", "NxCB");
         break;
      case DUPLICATE:
         messageType = "ReprintLastTrs";
         break;
      case HARDWARE_REPORT:
         messageType = "Report";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "HardwareReport");
         break;
      case SUMMARY_REPORT:
         messageType = "Report";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "SummaryReport");
         break;
      case RECONCILIATION_REPORT:
         messageType = "Report";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "ReconciliationReport");
         break;
      case VOID:
         messageType = "Reversal";
         break;
      case VOID3xCB:
         messageType = "Reversal";
         nepLib.setNepField(nepMessage, "SERVICE_LABEL", "NxCB");
         break;
      case LAST_TRANSACTION:
         messageType = "LastTransaction";
         break;
      case REPORT:
         messageType = "Report";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", request.getSubMessageType());
         break;
      case VAD_DEBIT:
      case DEBIT_VAD:
         messageType = "Debit";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "VAD");
         break;
      case VAD_VOID:
      case VOID_VAD:
         messageType = "Reversal";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "VAD");
         break;
      case VAD_CREDIT:
      case CREDIT_VAD:
         messageType = "Refund";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "VAD");
         break;
      case CAPTURE:
         messageType = "InitialReservation";
         break;
      case CAPTURE_MANUAL:
         messageType = "InitialReservation";
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "VAD");
         break;
      case ONE_TIME_RESERVATION:
         messageType = "OneTimeReservation";
         break;
      case ADVICE_DEBIT:
         messageType = "Advice_Debit";
         break;
      case CLOSURE:
         messageType = "ClosingPayment";
         break;
      default:
         BufferingLogger.instance.severe("fillTrsMessage() Unknow type of transaction");
      }

      nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosRequest");
      nepLib.setNepField(nepMessage, "MESSAGE_TYPE", messageType);
      // New exchange: the counter moves on before MESSAGE_ID is written, and an abort sent later
      // reuses this value.
      ++this.messageId;
      this.setMessageId(nepMessage);
      // Token source order: first the in-memory token from the last login. Otherwise USER and
      // MERCHANT_CODE come from the first two settings fields, skipping empty ones, so "u;m;USB;"
      // gives u and m, followed by the token stored in the allPosToken preference if it is
      // non-empty. The preference value is also kept in authToken for the next request.
      if (this.authToken != null && !this.authToken.isEmpty()) {
         nepLib.setNepField(nepMessage, "TOKEN", this.authToken);
      } else {
         if ((text = HexCodec.readFile(SylavexLib.context, settingsFile)) != null) {
            String[] config;
            String str;
            if ((config = text.split(";")).length > 0 && (str = config[0]) != null && !str.isEmpty()) {
               nepLib.setNepField(nepMessage, "USER", str);
            }

            if (config.length > 1 && (str = config[1]) != null && !str.isEmpty()) {
               nepLib.setNepField(nepMessage, "MERCHANT_CODE", str);
            }
         }

         this.authToken = PreferenceStore.getPreference(this.context, "allPosToken", (String)null);
         if (this.authToken != null && !this.authToken.isEmpty()) {
            nepLib.setNepField(nepMessage, "TOKEN", this.authToken);
         }
      }

      // Amount and currency are always sent. getCurrency() must not return null here, since it is
      // dereferenced three times.
      nepLib.setNepField(nepMessage, "AMOUNT", Long.toString(request.getAmount()));
      nepLib.setNepField(nepMessage, "CURRENCY_CODE", Integer.toString(request.getCurrency().getNumericalCode()));
      nepLib.setNepField(nepMessage, "CURRENCY_FRACTION", Integer.toString(request.getCurrency().getFraction()));
      nepLib.setNepField(nepMessage, "CURRENCY_ALPHA", request.getCurrency().getAlphaCode());
      nepLib.setNepField(nepMessage, "TICKET_TYPE", "50");
      // Boolean.toString never returns an empty string, so IS_FORCED_CALL is always sent, as
      // "true" or "false".
      if (!(text = Boolean.toString(request.isForceCall())).isEmpty()) {
         nepLib.setNepField(nepMessage, "IS_FORCED_CALL", text);
      }

      String merchantTransactionId;
      if ((merchantTransactionId = request.getMerchantTransactionId()) != null && !merchantTransactionId.isEmpty()) {
         nepLib.setNepField(nepMessage, "MERCHANT_TRS_ID", merchantTransactionId);
      }

      String reservationId;
      if ((reservationId = request.getReservationId()) != null && !reservationId.isEmpty()) {
         nepLib.setNepField(nepMessage, "RESERVATION_ID", reservationId);
      }

      // Fallback for InitialReservation and ClosingPayment: when the request has no reservation id
      // at all, the merchant transaction id is sent as RESERVATION_ID. An empty but non-null
      // reservation id does not trigger it, because only null is tested.
      if (reservationId == null && merchantTransactionId != null && !merchantTransactionId.isEmpty() && messageType != null && (messageType.contentEquals("InitialReservation") || messageType.contentEquals("ClosingPayment"))) {
         BufferingLogger.instance.warning("fillTrsMessage() Transaction ID used as reservation ID (set reservation ID instead)");
         nepLib.setNepField(nepMessage, "RESERVATION_ID", merchantTransactionId);
      }

      if ((text = request.getRefMerchantTransactionId()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "REF_MERCHANT_TRS_ID", text);
      }

      if ((text = request.getPrivateData()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "MERCHANT_PRIVATE_DATA", text);
      }

      if ((text = request.getMeanOfPayment()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "MEAN_OF_PAYMENT", text);
      }

      if ((text = request.getWalletData()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "WALLET_DATA", text);
      }

      if ((text = request.getCashierID()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "CASHIER_ID", text);
      }

      if (request.isCardRemovalBeforeResponse()) {
         nepLib.setNepField(nepMessage, "IS_CARD_REMOVAL_BEFORE_RESPONSE", "1");
      }

      // Partial authorisation support appends "001" to the base value, giving "4111001".
      String POS_CAPABILITIES = "4111";
      if (request.isPosPartialAuthSupported()) {
         POS_CAPABILITIES = POS_CAPABILITIES + "001";
      }

      nepLib.setNepField(nepMessage, "POS_CAPABILITIES", POS_CAPABILITIES);
      if (request.isEnrolCard()) {
         nepLib.setNepField(nepMessage, "ENROLMENT", "1");
      }

      // Boxed amounts are sent whenever they are non-null, so tips of 0 still give TIPS_AMOUNT
      // "0".
      if (request.getTipsAmount() != null) {
         nepLib.setNepField(nepMessage, "TIPS_AMOUNT", Long.toString(request.getTipsAmount()));
      }

      if ((text = request.getAdviceId()) != null && !text.isEmpty()) {
         nepLib.setNepField(nepMessage, "TRS_ADVICE_IDENTIFIER", text);
      }

      if (request.getLunchVoucherEligibleAmount() != null) {
         nepLib.setNepField(nepMessage, "LUNCH_VOUCHER_ELIGIBLE_AMOUNT", Long.toString(request.getLunchVoucherEligibleAmount()));
      }

      if (request.getAppTheme() != null) {
         nepLib.setNepField(nepMessage, "APP_THEME", request.getAppTheme());
      }

      BufferingLogger.instance.info("fillTrsMessage() end");
   }

   /**
    * Turns every transaction-like reply that dealPosResponse sends here (debits, refunds,
    * reversals, reports, reservations, closures, aborts) into one TransactionResponse.
    * MESSAGE_NAME and MESSAGE_TYPE are only checked for presence. There is no try block around the
    * whole method; only the numeric fields further down catch their own parse errors.
    */
   private void getTransactionMessage(long nepMessage) {
      BufferingLogger.instance.info("getTransactionMessage() start");
      String messageName;
      if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null) {
         BufferingLogger.instance.severe("getTransactionMessage() MESSAGE_NAME value is null");
      }

      if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null) {
         BufferingLogger.instance.severe("getTransactionMessage() MESSAGE_TYPE value is null");
      }

      String globalStatus;
      String resultMessage;
      if ((globalStatus = nepLib.getNepField(nepMessage, "GLOBAL_STATUS")) != null) {
         switch(globalStatus) {
         case "2":
            resultMessage = "Refused";
            break;
         case "1":
            resultMessage = "Success";
            break;
         default:
            resultMessage = "Error";
         }
      } else {
         resultMessage = "Error";
         BufferingLogger.instance.severe("getTransactionMessage() GLOBAL_STATUS value is null");
      }

      List<Integer> extendedResultCodes = new ArrayList();
      int index = 0;
      String value;
      // Extended results are read by increasing index until null. A non-numeric value is not
      // caught here and propagates to dealMessage and then to run.
      while ((value = nepLib.getRepeatableNepField(nepMessage, "EXTENDED_RESULT", index++)) != null) {
         extendedResultCodes.add(Integer.parseInt(value));
      }

      String handwrittenTicket = nepLib.getNepField(nepMessage, "HANDWRITTEN_TICKET");
      String smsTicket = nepLib.getNepField(nepMessage, "SMS_TICKET");
      String ticket;
      // The holder ticket is preferred; the merchant ticket is used when it is missing or empty.
      if ((ticket = nepLib.getNepField(nepMessage, "HOLDER_TICKET")) == null || ticket.isEmpty()) {
         ticket = nepLib.getNepField(nepMessage, "MERCHANT_TICKET");
      }

      String cardToken = nepLib.getNepField(nepMessage, "CARD_TOKEN");
      String authorizationNumber = nepLib.getNepField(nepMessage, "AUTHORIZATION_NUMBER");
      String authResponseCode = nepLib.getNepField(nepMessage, "AUTH_RESPONSE_CODE");
      String refMerchantTrsId = nepLib.getNepField(nepMessage, "REF_MERCHANT_TRS_ID");
      String reservationId = nepLib.getNepField(nepMessage, "RESERVATION_ID");
      String adviceId = nepLib.getNepField(nepMessage, "TRS_ADVICE_IDENTIFIER");
      String cardDate;
      // The expiration date is cut before the first 'T' (char 84) when one appears after the
      // start, so "AB12T34" becomes "AB12". A value starting with 'T' is kept whole.
      if ((cardDate = nepLib.getNepField(nepMessage, "EXPIRATION_DATE")) != null && cardDate.indexOf(84) > 0) {
         cardDate = cardDate.substring(0, cardDate.indexOf(84));
      }

      String privateData = nepLib.getNepField(nepMessage, "MERCHANT_PRIVATE_DATA");
      String maskedAccountIdentifier = nepLib.getNepField(nepMessage, "MASKED_ACCOUNT_IDENTIFIER");
      String merchantLabel = nepLib.getNepField(nepMessage, "MERCHANT_LABEL");
      String mopId = nepLib.getNepField(nepMessage, "MOPID");
      boolean hasResultCode34 = false;

      // hasResultCode34 is true when 34 appears anywhere in the extended results.
      for (Integer extendedResultCode : extendedResultCodes) {
         if (extendedResultCode.intValue() == 34) {
            hasResultCode34 = true;
         }
      }

      // The offline count defaults to 0 here, not -1 as in the login and logout parsers. A bad
      // value is logged and leaves 0.
      int offlineTransactionCount = 0;
      if ((value = nepLib.getNepField(nepMessage, "OFFLINE_TRS_COUNT")) != null && !value.isEmpty()) {
         try {
            offlineTransactionCount = Integer.parseInt(value);
         } catch (Exception e) {
            BufferingLogger.instance.severe("getTransactionMessage() offlineTransactionCount " + e);
         }
      }

      String localTimestamp = nepLib.getNepField(nepMessage, "LOCAL_TIMESTAMP");
      String merchantTrsId = nepLib.getNepField(nepMessage, "MERCHANT_TRS_ID");
      Boolean signatureRequired = null;
      // SIGNATURE_REQUIRED is tri-state: null when absent, true only for "1". When it is true, the
      // merchant ticket is also returned as signatureTicket, so without a holder ticket the same
      // text appears both there and as the ticket.
      if ((value = nepLib.getNepField(nepMessage, "SIGNATURE_REQUIRED")) != null) {
         signatureRequired = "1".contentEquals(value);
      }

      String signatureTicket = null;
      if (signatureRequired != null && signatureRequired) {
         signatureTicket = nepLib.getNepField(nepMessage, "MERCHANT_TICKET");
      }

      String aid = nepLib.getNepField(nepMessage, "AID");
      String schemeLabel = nepLib.getNepField(nepMessage, "SCHEME");
      int entryMode = 0;
      if ((value = nepLib.getNepField(nepMessage, "ENTRY_MODE")) != null && !value.isEmpty()) {
         try {
            entryMode = Integer.parseInt(value);
         } catch (Exception e) {
            BufferingLogger.instance.severe("getTransactionMessage() entryMode " + e);
         }
      }

      Boolean isTestCard = null;
      // TEST_INDICATOR follows the same rule: null when absent, true only for "1".
      if ((value = nepLib.getNepField(nepMessage, "TEST_INDICATOR")) != null) {
         isTestCard = "1".contentEquals(value);
      }

      // Final amount, tips and entry mode are set after the response is built, and each defaults
      // to 0 when missing or not parsable.
      long finalAmount = 0L;
      if ((value = nepLib.getNepField(nepMessage, "POS_FINAL_AMOUNT")) != null && !value.isEmpty()) {
         try {
            finalAmount = Long.parseLong(value);
         } catch (Exception e) {
            BufferingLogger.instance.severe("getTransactionMessage() finalAmount " + e);
         }
      }

      String applicationName = nepLib.getNepField(nepMessage, "APPLICATION_NAME");
      long tipsAmount = 0L;
      if ((value = nepLib.getNepField(nepMessage, "TIPS_AMOUNT")) != null && !value.isEmpty()) {
         try {
            tipsAmount = Long.parseLong(value);
         } catch (Exception e) {
            BufferingLogger.instance.severe("getTransactionMessage() tipsAmount " + e);
         }
      }

      TransactionResponse response = new TransactionResponse(resultMessage, extendedResultCodes, authResponseCode, authorizationNumber, ticket, handwrittenTicket, smsTicket, cardToken, mopId, maskedAccountIdentifier, cardDate, privateData, merchantLabel, hasResultCode34, offlineTransactionCount, refMerchantTrsId, localTimestamp, merchantTrsId, signatureTicket, schemeLabel, aid, isTestCard, signatureRequired, applicationName, reservationId, adviceId);
      response.setAmount(finalAmount);
      response.setTipsAmount(tipsAmount);
      response.setEntryMode(entryMode);
      this.sendToCallback2(response);
      BufferingLogger.instance.info("getTransactionMessage() end");
   }

   /**
    * Builds an abort without advancing the counter. It carries the MESSAGE_ID of the request being
    * aborted, so a reply to either one passes analyseMessageId.
    */
   private void fillAbortMessage(long nepMessage) {
      BufferingLogger.instance.info("fillAbortMessage() start");
      int status;
      if ((status = nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosAbort")) <= 0) {
         BufferingLogger.instance.warning("fillAbortMessage() SetNepField for MESSAGE_NAME returned " + status);
      }

      if ((status = nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "PosAbort")) <= 0) {
         BufferingLogger.instance.warning("fillAbortMessage() SetNepField for MESSAGE_TYPE returned " + status);
      }

      this.setMessageId(nepMessage);
      BufferingLogger.instance.info("fillAbortMessage() end");
   }

   /**
    * Sends a message that is already filled in and logs the outcome by status: negative is a send
    * failure, 0 an acknowledgement problem, positive success. It is used for the EftResponse
    * answers to terminal prompts.
    */
   private static int sendNepMessage(long nepMessage) {
      BufferingLogger.instance.info("send() start");
      int status;
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("send() SendNepMessage() response ko : " + status);
      } else if (status == 0) {
         BufferingLogger.instance.warning("[ DEBUG ] :: send() SendNepMessage() problem Ack : " + status);
      } else {
         BufferingLogger.instance.info("send() SendNepMessage() response ok : " + status);
      }

      BufferingLogger.instance.info("send() end");
      return status;
   }

   /**
    * Entry point from run for every received message. PosResponse messages are replies to this
    * client's requests and go to dealPosResponse. EftRequest messages are prompts from the
    * terminal and go to dealInteraction. Any other or missing MESSAGE_NAME gives -1 and the
    * message is dropped.
    */
   private int dealMessage(long nepMessage) {
      BufferingLogger.instance.info("dealMessage() start");
      int result = -1;
      // the message ID check is only logged, its result does not stop the processing
      this.analyseMessageId(nepMessage);
      String messageName;
      if ((messageName = nepLib.getNepField(nepMessage, "MESSAGE_NAME")) == null) {
         BufferingLogger.instance.severe("dealMessage() MessageName null");
      } else {
         switch(messageName) {
         case "PosResponse":
            result = this.dealPosResponse(nepMessage);
            break;
         case "EftRequest":
            result = this.dealInteraction(nepMessage);
            break;
         default:
            break;
         }
      }

      BufferingLogger.instance.info("dealMessage() end");
      return result;
   }

   /**
    * Compares the incoming MESSAGE_ID with the current counter as decimal text. With messageId 7,
    * only "7" matches; "07" or a missing field gives -1.
    */
   private int analyseMessageId(long nepMessage) {
      String messageId;
      int result;
      if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("analyse() start");
      }

      result = 1;
      if ((messageId = nepLib.getNepField(nepMessage, "MESSAGE_ID")) == null) {
         BufferingLogger.instance.severe("analyse() MESSAGE_ID value is null");
         result = -1;
      } else if (!messageId.contentEquals(Integer.toString(this.messageId))) {
         BufferingLogger.instance.severe("message ID incorrect =>  actuel = " + messageId + " , expected " + this.messageId);
         result = -1;
      } else if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("analyse() field MESSAGE_ID = " + messageId);
      }

      if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("analyse() end");
      }

      return result;
   }

   /**
    * Writes the current counter without changing it. Callers that start a new exchange increment
    * messageId first, while prompt answers and aborts call this alone to repeat the current value.
    */
   private void setMessageId(long nepMessage) {
      String messageId = Integer.toString(this.messageId);
      int status;
      if ((status = nepLib.setNepField(nepMessage, "MESSAGE_ID", messageId)) <= 0) {
         BufferingLogger.instance.severe("setMessageID() SetNepField for MESSAGE_ID returned " + status);
      }

   }

   /**
    * Maps MESSAGE_TYPE to a PosOperation by exact comparison. A 0 handle, a missing type or an
    * unlisted type gives UNKNOWN, and both "Abort" and "PosAbort" give ABANDON.
    */
   private static PosOperation getTransactionType(long nepMessage) {
      if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("getTransactionType() start");
      }

      if (nepMessage == 0L) {
         BufferingLogger.instance.warning("getTransactionType() nepMessageReception = NULL");
         return PosOperation.UNKNOWN;
      } else {
         String messageType;
         PosOperation type;
         if ((messageType = nepLib.getNepField(nepMessage, "MESSAGE_TYPE")) == null) {
            BufferingLogger.instance.warning("getTransactionType() no type received");
            type = PosOperation.UNKNOWN;
         } else {
            if (messageType.contentEquals("Login")) {
               type = PosOperation.LOGIN;
            } else if (messageType.contentEquals("Logout")) {
               type = PosOperation.LOGOUT;
            } else if (messageType.contentEquals("Status")) {
               type = PosOperation.STATUS;
            } else if (messageType.contentEquals("ReprintLastTrs")) {
               type = PosOperation.REPRINTLASTTRS;
            } else if (messageType.contentEquals("Reconciliation")) {
               type = PosOperation.RECONCILIATION;
            } else if (messageType.contentEquals("RemoteParameterization")) {
               type = PosOperation.REMOTEPARAMETERIZATION;
            } else if (messageType.contentEquals("Debit")) {
               type = PosOperation.DEBIT;
            } else if (messageType.contentEquals("Refund")) {
               type = PosOperation.REFUND;
            } else if (messageType.contentEquals("Reversal")) {
               type = PosOperation.REVERSAL;
            } else if (messageType.contentEquals("Abort")) {
               type = PosOperation.ABANDON;
            } else if (messageType.contentEquals("PosDisplay")) {
               type = PosOperation.INTERACTION_POSDISPLAY;
            } else if (messageType.contentEquals("PosQuestion")) {
               type = PosOperation.INTERACTION_POSQUESTION;
            } else if (messageType.contentEquals("PosEntry")) {
               type = PosOperation.INTERACTION_POSENTRY;
            } else if (messageType.contentEquals("PosMenu")) {
               type = PosOperation.INTERACTION_POSMENU;
            } else if (messageType.contentEquals("PosPrint")) {
               type = PosOperation.INTERACTION_POSPRINT;
            } else if (messageType.contentEquals("Report")) {
               type = PosOperation.REPORT;
            } else if (messageType.contentEquals("PosAbort")) {
               type = PosOperation.ABANDON;
            } else if (messageType.contentEquals("LastTransaction")) {
               type = PosOperation.LAST_TRANSACTION;
            } else if (messageType.contentEquals("InitialReservation")) {
               type = PosOperation.INITIAL_RESERVATION;
            } else if (messageType.contentEquals("OneTimeReservation")) {
               type = PosOperation.ONE_TIME_RESERVATION;
            } else if (messageType.contentEquals("Advice_Debit")) {
               type = PosOperation.ADVICE_DEBIT;
            } else if (messageType.contentEquals("EftDisplay")) {
               type = PosOperation.INTERACTION_EFTDISPLAY;
            } else if (messageType.contentEquals("ClosingPayment")) {
               type = PosOperation.CLOSURE;
            } else {
               BufferingLogger.instance.severe("getTransactionType() type unknown \n");
               type = PosOperation.UNKNOWN;
            }

            BufferingLogger.instance.info("getTransactionType() type = " + type);
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
               BufferingLogger.instance.fine("getTransactionType() end");
            }
         }

         return type;
      }
   }

   /**
    * Normal login. Forgets the previous token in memory and in the allPosToken preference,
    * initialises the library from the request's connection settings, and sends the Login message.
    * It then either reports a send failure at once or stores a fallback. A failed initialisation
    * is only logged; the send is still attempted, and the failure shows up in the send status.
    */
   private void processLoginRequest(LoginRequest request) {
      BufferingLogger.instance.info("processLoginRequest() start");
      this.authToken = null;
      PreferenceStore.putPreference(this.context, "allPosToken", "");
      String[] urls = request.getNepwebUrlList();
      // Only the first URL of the list is used. The list must be non-null and non-empty, because
      // this read sits outside the try block and an exception here would end the run loop.
      String nepwebUrl = urls[0];
      String username = request.getUsername();
      String password = request.getPassword();
      String merchantCode = request.getMerchantId();
      boolean updateActivated = request.updateActivated;
      String cashierId = request.getCashierID();
      Integer terminalType = request.getTerminalType();
      String appTheme = request.getAppTheme();

      try {
         String connStr;
         if (request.getConnectedTerminal() != null && request.getConnectedTerminal().getConnectivity() == Connectivity.USB) {
            connStr = "USB";
         } else if (request.getTerminalIp() == null || request.getTerminalIp().isEmpty()) {
            connStr = "BT";
            String status = connStr;
            if (request.getConnectedTerminal() != null && request.getConnectedTerminal().getLabel() != null && request.getConnectedTerminal().getLabel().length() > 0) {
               connStr = status + "://" + request.getConnectedTerminal().getLabel();
            }
         } else {
            connStr = request.getTerminalIp() + ":8888";
         }

         // Same connection string rule and save-before-init order as the login paths in run.
         saveSettings(request.getUsername(), request.getMerchantId(), connStr);
         int status1;
         if ((status1 = nepLib.initNepLib(connStr)) <= 0) {
            BufferingLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + status1);
            throw new Exception("unable to init dll");
         }

         BufferingLogger.instance.info("AllPosClient() Init NepLib OK");
         this.libraryInitialized = true;
      } catch (Exception e) {
         BufferingLogger.instance.severe("processLoginRequest() " + e);
         StringWriter sw = new StringWriter();
         e.printStackTrace(new PrintWriter(sw));
         BufferingLogger.instance.severe("processLoginRequest() " + sw.toString());
      }

      long nepMessage = nepLib.createNepMessage();
      // fillLoginMessage advances messageId, so the reply is expected to carry the new value.
      this.fillLoginMessage(nepMessage, username, password, nepwebUrl, merchantCode, -1, updateActivated, cashierId, terminalType, appTheme);
      int status;
      // Three send outcomes. A negative status reports ERROR with connectionErrorCodes, and 0
      // reports ERROR with ackErrorCodes, both through sendToCallback2. A positive status stores
      // ERROR with responseErrorCodes in pendingResponse, which getLoginMessage clears when it
      // delivers the real reply.
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("processLoginRequest() SendNepMessage() response ko : " + status);
         LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, this.connectionErrorCodes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
         this.sendToCallback2(loginResponse);
      } else if (status == 0) {
         BufferingLogger.instance.warning("processLoginRequest() SendNepMessage() problem Ack : " + status);
         LoginResponse loginResponse = new LoginResponse(ResultEnumeration.ERROR.value, this.ackErrorCodes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
         this.sendToCallback2(loginResponse);
      } else {
         BufferingLogger.instance.info("processLoginRequest() Watchdog ready");
         this.pendingResponse = new LoginResponse(ResultEnumeration.ERROR.value, this.responseErrorCodes, (String)null, (String)null, (List)null, -1, (Map)null, (String)null, -1, (String)null);
      }

      // The sent message is freed in every case; the reply arrives in a separate handle owned by
      // run.
      nepLib.freeNepMessage(nepMessage);
      BufferingLogger.instance.info("processLoginRequest() end");
   }

   /**
    * Sends the transaction and returns without waiting. Send failures report
    * errorResponseForCode(105) for a negative status and 106 for 0. On success, the inactivity
    * monitor's service status is cleared and pendingResponse holds errorResponseForCode(104) until
    * a reply is delivered.
    */
   private void processTransactionRequest(TransactionRequest request) {
      BufferingLogger.instance.info("processTransactionRequest() start");
      if (BufferingLogger.instance.isLoggable(Level.INFO)) {
         BufferingLogger.instance.info("processTransactionRequest() SilentMode: " + BluetoothCardReaderThread.headless + " EasyPairing: " + BluetoothCardReaderThread.allowPairing);
      }

      long nepMessage = nepLib.createNepMessage();
      this.fillTrsMessage(nepMessage, request);
      int status;
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("processTransactionRequest() SendNepMessage() response ko : " + status);
         this.sendToCallback2(this.errorResponseForCode(105));
      } else if (status == 0) {
         BufferingLogger.instance.warning("processTransactionRequest() SendNepMessage() problem Ack : " + status);
         this.sendToCallback2(this.errorResponseForCode(106));
      } else {
         InactivityMonitor.clearServiceStatus();
         BufferingLogger.instance.info("processTransactionRequest() Watchdog ready");
         this.pendingResponse = this.errorResponseForCode(104);
      }

      nepLib.freeNepMessage(nepMessage);
      BufferingLogger.instance.info("processTransactionRequest() end");
   }

   /**
    * Sends a PosAbort unless the last login reply set legacyTerminal. Only send failures are
    * reported here; no fallback is stored on success. A reply typed Abort or PosAbort is parsed as
    * a transaction reply by dealPosResponse.
    */
   private void processAbortRequest() {
      BufferingLogger.instance.info("processAbortRequest() start");
      if (!this.legacyTerminal) {
         long nepMessage = nepLib.createNepMessage();
         this.fillAbortMessage(nepMessage);
         int status;
         if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
            BufferingLogger.instance.severe("processAbortRequest() SendNepMessage() response ko : " + status);
            this.sendToCallback2(this.errorResponseForCode(105));
         } else if (status == 0) {
            BufferingLogger.instance.warning("processAbortRequest() SendNepMessage() problem Ack : " + status);
            this.sendToCallback2(this.errorResponseForCode(106));
         }

         nepLib.freeNepMessage(nepMessage);
      } else {
         BufferingLogger.instance.warning("processAbortRequest() Abort request not allowed on D177!");
      }

      BufferingLogger.instance.info("processAbortRequest() end");
   }

   /**
    * Status request with sub-type TerminalInfo. Both failure statuses report a TerminalInformation
    * with null fields and a -1 count, the same shape stored as the fallback after a successful
    * send.
    */
   private void processGetInfoRequest() {
      BufferingLogger.instance.info("processGetInfoRequest() start");
      long nepMessage = nepLib.createNepMessage();
      nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosRequest");
      nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "Status");
      nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "TerminalInfo");
      ++this.messageId;
      this.setMessageId(nepMessage);
      int status;
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("processGetInfoRequest() SendNepMessage() response ko : " + status);
         TerminalInformation response = new TerminalInformation((String)null, (String)null, (String)null, (String)null, (String)null, -1);
         this.sendToCallback2(response);
      } else if (status == 0) {
         BufferingLogger.instance.warning("processGetInfoRequest() SendNepMessage() problem Ack : " + status);
         TerminalInformation response = new TerminalInformation((String)null, (String)null, (String)null, (String)null, (String)null, -1);
         this.sendToCallback2(response);
      } else {
         BufferingLogger.instance.info("processGetInfoRequest() Watchdog ready");
         this.pendingResponse = new TerminalInformation((String)null, (String)null, (String)null, (String)null, (String)null, -1);
      }

      nepLib.freeNepMessage(nepMessage);
      BufferingLogger.instance.info("processGetInfoRequest() end");
   }

   /**
    * Logout exchange, also used by fetchLocalTransactionList. The error lists follow the same
    * connection, ack and response split as processLoginRequest.
    */
   private void processLogoutRequest() {
      BufferingLogger.instance.info("processLogoutRequest() start");
      long nepMessage = nepLib.createNepMessage();
      nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosRequest");
      nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "Logout");
      ++this.messageId;
      this.setMessageId(nepMessage);
      int status;
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("processLogoutRequest() SendNepMessage() response ko : " + status);
         LogoutResponse response = new LogoutResponse(ResultEnumeration.ERROR.value, this.connectionErrorCodes, -1);
         this.sendToCallback2(response);
      } else if (status == 0) {
         BufferingLogger.instance.warning("processLogoutRequest() SendNepMessage() problem Ack : " + status);
         LogoutResponse response = new LogoutResponse(ResultEnumeration.ERROR.value, this.ackErrorCodes, -1);
         this.sendToCallback2(response);
      } else {
         BufferingLogger.instance.info("processLogoutRequest() Watchdog ready");
         this.pendingResponse = new LogoutResponse(ResultEnumeration.ERROR.value, this.responseErrorCodes, -1);
      }

      nepLib.freeNepMessage(nepMessage);
      BufferingLogger.instance.info("processLogoutRequest() end");
   }

   /**
    * Shows a caller message on the terminal. MESSAGE_TYPE is EftDisplay for every action type,
    * TIMEOUT carries the request's timeout, and IMAGE and TEXT are set only when non-empty. In
    * no-ack mode, the request is marked done as soon as the send succeeds. Otherwise a UIResponse
    * "Timeout" is stored as the fallback, and the EftDisplay reply ends the request through
    * getEftInteractionMessage.
    */
   private void processUIRequest(UIRequest req) {
      BufferingLogger.instance.info("processUIRequest()");
      long nepMessage = nepLib.createNepMessage();
      ++this.messageId;
      this.setMessageId(nepMessage);
      nepLib.setNepField(nepMessage, "TIMEOUT", String.valueOf(req.getTimeoutMs()));
      nepLib.setNepField(nepMessage, "MESSAGE_NAME", "PosRequest");
      switch(req.getActionType()) {
      case MESSAGE:
         nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "EftDisplay");
         break;
      default:
         nepLib.setNepField(nepMessage, "MESSAGE_TYPE", "EftDisplay");
      }

      if (req.getImageBase64() != null && !req.getImageBase64().isEmpty()) {
         nepLib.setNepField(nepMessage, "IMAGE", req.getImageBase64());
      }

      if (req.getMessage() != null && !req.getMessage().isEmpty()) {
         nepLib.setNepField(nepMessage, "TEXT", req.getMessage());
      }

      if (this.noAck) {
         nepLib.setNepField(nepMessage, "SUB_MESSAGE_TYPE", "NO_ACK");
      }

      int status;
      if ((status = nepLib.sendNepMessage(nepMessage)) < 0) {
         BufferingLogger.instance.severe("processUIRequest() SendNepMessage() response ko : " + status);
         // Send failures answer with fixed status strings through sendToCallback2, which also sets
         // uiRequestDone.
         UIResponse response = new UIResponse(this, "Sys_ConnectionError");
         this.sendToCallback2(response);
      } else if (status == 0) {
         BufferingLogger.instance.warning("processUIRequest() SendNepMessage() problem Ack : " + status);
         UIResponse response = new UIResponse(this, "Sys_CommunicationError");
         this.sendToCallback2(response);
      } else if (this.noAck) {
         this.uiRequestDone = true;
      } else {
         BufferingLogger.instance.info("processUIRequest() Watchdog ready");
         this.pendingResponse = new UIResponse(this, "Timeout");
      }

      nepLib.freeNepMessage(nepMessage);
   }

   /**
    * Routes a reply by MESSAGE_TYPE. Login, Logout and Status have their own parsers, EftDisplay
    * goes to getEftInteractionMessage, and all transaction-like types share getTransactionMessage.
    * Prompt types or UNKNOWN give -1 and produce no callback.
    */
   private int dealPosResponse(long nepMessageReception) {
      BufferingLogger.instance.info("dealPosResponse() start");
      int result = 1;
      PosOperation transactionType = getTransactionType(nepMessageReception);
      switch(transactionType) {
      case LOGIN:
         this.getLoginMessage(nepMessageReception);
         break;
      case LOGOUT:
         this.getLogoutMessage(nepMessageReception);
         break;
      case STATUS:
         this.getStatusMessage(nepMessageReception);
         break;
      case REPORT:
      case REPRINTLASTTRS:
      case RECONCILIATION:
      case REMOTEPARAMETERIZATION:
      case DEBIT:
      case REFUND:
      case REVERSAL:
      case ABANDON:
      case LAST_TRANSACTION:
      case INITIAL_RESERVATION:
      case ONE_TIME_RESERVATION:
      case CLOSURE:
      case ADVICE_DEBIT:
         this.getTransactionMessage(nepMessageReception);
         break;
      case INTERACTION_EFTDISPLAY:
         this.getEftInteractionMessage(nepMessageReception);
         break;
      default:
         BufferingLogger.instance.severe("dealPosResponse() Message type unknown");
         result = -1;
      }

      BufferingLogger.instance.info("dealPosResponse() end");
      return result;
   }

   /**
    * Routes terminal prompts by MESSAGE_TYPE to the display, entry, menu or question handler, each
    * of which answers the terminal itself. PosPrint and any other type give -1, and no answer is
    * sent.
    */
   private int dealInteraction(long nepMessageReception) {
      BufferingLogger.instance.warning("dealInteraction() start");
      int result = 1;
      PosOperation transactionType = getTransactionType(nepMessageReception);
      switch(transactionType) {
      case INTERACTION_POSDISPLAY:
         BufferingLogger.instance.info("dealInteraction() Pos Display receive");
         this.dealPosDisplay(nepMessageReception);
         break;
      case INTERACTION_POSENTRY:
         BufferingLogger.instance.info("dealInteraction() Pos entry receive");
         this.dealPosEntry(nepMessageReception);
         break;
      case INTERACTION_POSMENU:
         BufferingLogger.instance.info("dealInteraction() Pos menu receive");
         this.dealPosMenu(nepMessageReception);
         break;
      case INTERACTION_POSQUESTION:
         BufferingLogger.instance.info("dealInteraction() Pos question receive");
         this.dealPosQuestion(nepMessageReception);
         break;
      default:
         BufferingLogger.instance.severe("dealInteraction() Message type unknow");
         result = -1;
      }

      BufferingLogger.instance.info("dealInteraction() end");
      return result;
   }

   /**
    * Forwards a terminal display text to the UI. The display code comes from MESSAGE_CODE, else
    * CODE, else an exact match of the text against a fixed table. Unless NO_ACK is "1", an
    * EftResponse PosDisplay is sent with GLOBAL_STATUS "1" when the text was forwarded. It gets
    * "4" when TEXT was missing or forwarding threw. The method always returns 1.
    */
   private int dealPosDisplay(long nepMessageReception) {
      if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("dealPosDisplay() start");
      }

      int result = 0;
      ActionType type = ActionType.MESSAGE;

      try {
         String text;
         if ((text = nepLib.getNepField(nepMessageReception, "TEXT")) == null) {
            BufferingLogger.instance.severe("dealPosDisplay() TEXT value is null and mandatory");
         } else {
            String code;
            // MESSAGE_CODE takes priority over CODE, and an empty MESSAGE_CODE also falls back to
            // CODE. A non-numeric code is logged and leaves UNKNOWN without trying the text table.
            if ((code = nepLib.getNepField(nepMessageReception, "MESSAGE_CODE")) == null || code.isEmpty()) {
               code = nepLib.getNepField(nepMessageReception, "CODE");
            }

            MessageCode messageCode = MessageCode.UNKNOWN;
            if (code != null && !code.isEmpty()) {
               try {
                  messageCode = MessageCode.fromCode(Integer.parseInt(code));
               } catch (Exception e) {
                  BufferingLogger.instance.severe("dealPosMenu() " + e);
               }
            } else {
               // Matching is exact, including line breaks, so any extra space or different case
               // gives UNKNOWN.
               switch(text) {
               case "INSEREZ CARTE":
               case "PRESENTEZ CARTE":
                  messageCode = MessageCode.CARD_ENTRY_PROMPTED;
                  break;
               case "PATIENTEZ":
                  messageCode = MessageCode.PLEASE_WAIT;
                  break;
               case "SAISIE CODE\nEN COURS":
                  messageCode = MessageCode.PIN_ENTRY_PROMPTED;
                  break;
               case "AUTOR EN COURS":
                  messageCode = MessageCode.AUTOR_IN_PROGRESS;
                  break;
               case "PAIEMENT ACCEPTE\n\nSIGNATURE":
                  messageCode = MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE;
                  break;
               case "PAIEMENT ACCEPTE":
                  messageCode = MessageCode.PAYMENT_ACCEPTED;
                  break;
               case "CREDIT REFUSE":
                  messageCode = MessageCode.CREDIT_DECLINED;
                  break;
               case "ANNUL REFUSEE":
                  messageCode = MessageCode.REVERSAL_DECLINED;
                  break;
               case "PAIEMENT REFUSE":
                  messageCode = MessageCode.PAYMENT_DECLINED;
                  break;
               case "RETIREZ CARTE":
                  messageCode = MessageCode.REMOVE_CARD_PROMPTED;
                  break;
               case "CARTE ARRACHEE":
                  messageCode = MessageCode.CARD_REMOVED;
                  break;
               case "ABANDON":
                  messageCode = MessageCode.USER_ABORT;
                  break;
               case "CARTE BLOQUEE":
                  messageCode = MessageCode.BLOCKED_CARD;
                  break;
               case "DATE DEBUT INVAL":
                  messageCode = MessageCode.CARD_NOT_YET_VALID;
                  break;
               case "REFUS EMETTEUR":
                  messageCode = MessageCode.AUTOR_ERROR;
                  break;
               case "MISE A JOUR DE L'APPLICATION\nEN COURS...\n":
                  messageCode = MessageCode.POSMATE_FIRMWARE_UPDATE;
                  break;
               default:
                  messageCode = MessageCode.UNKNOWN;
               }
            }

            // Stored before forwarding, so a later Login reply can check whether the last display
            // was an update message.
            this.currentMessageCode = messageCode;
            if (BufferingLogger.instance.isLoggable(Level.INFO)) {
               BufferingLogger.instance.info("ActionType.MESSAGE : " + text + messageCode);
            }

            // The UI answer is ignored for displays. In silent mode postUIRequest drops the
            // request and the ack is still "1".
            UIRequest req = new UIRequest(type, text, messageCode);
            this.sendToCallback2(req);
            result = 1;
         }
      } catch (Exception e) {
         BufferingLogger.instance.severe("dealPosDisplay() " + e);
      }

      String noAckValue;
      if ((noAckValue = nepLib.getNepField(nepMessageReception, "NO_ACK")) == null || !noAckValue.contentEquals("1")) {
         if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("dealPosDisplay() ack needed");
         }

         long nepMessageEmission = nepLib.createNepMessage();
         nepLib.setNepField(nepMessageEmission, "MESSAGE_NAME", "EftResponse");
         nepLib.setNepField(nepMessageEmission, "MESSAGE_TYPE", "PosDisplay");
         // The ack repeats the current counter without advancing it, so it matches the exchange in
         // progress.
         this.setMessageId(nepMessageEmission);
         String globalStatus;
         if (result != 0) {
            globalStatus = "1";
         } else {
            globalStatus = "4";
         }

         nepLib.setNepField(nepMessageEmission, "GLOBAL_STATUS", globalStatus);
         sendNepMessage(nepMessageEmission);
         nepLib.freeNepMessage(nepMessageEmission);
      }

      if (BufferingLogger.instance.isLoggable(Level.FINE)) {
         BufferingLogger.instance.fine("dealPosDisplay() end");
      }

      return 1;
   }

   /**
    * Shows a terminal menu and returns the chosen entry. TIMEOUT is mandatory and is passed as the
    * UI timeout. The choices come from repeatable INPUT_TEXT fields, each with an AUTH_NEEDED at
    * the same index. An EftResponse PosMenu is always sent: GLOBAL_STATUS "1" with the entry when
    * the UI returned one, otherwise "4" without INPUT_TEXT. The "4" case covers silent mode,
    * missing fields and exceptions.
    */
   private int dealPosMenu(long nepMessageReception) {
      BufferingLogger.instance.info("dealPosMenu() start");
      String entry = null;

      try {
         String textMessage;
         if ((textMessage = nepLib.getNepField(nepMessageReception, "TEXT")) == null) {
            BufferingLogger.instance.warning("dealPosMenu() TEXT value is not set");
            textMessage = "";
         }

         String code;
         if ((code = nepLib.getNepField(nepMessageReception, "MESSAGE_CODE")) == null || code.isEmpty()) {
            code = nepLib.getNepField(nepMessageReception, "CODE");
         }

         MessageCode messageCode = MessageCode.UNKNOWN;
         if (code != null && !code.isEmpty()) {
            try {
               messageCode = MessageCode.fromCode(Integer.parseInt(code));
            } catch (Exception e) {
               BufferingLogger.instance.severe("dealPosMenu() " + e);
            }
         }

         if ((code = nepLib.getNepField(nepMessageReception, "TIMEOUT")) == null) {
            BufferingLogger.instance.severe("dealPosMenu() mandatory TIMEOUT value is not set");
         } else {
            List<String> inputTexts = new ArrayList();
            boolean authNeeded = false;
            String inputText;

            // The index is the current list size, so AUTH_NEEDED is read at the same position as
            // its INPUT_TEXT, and any single "1" makes the whole menu need authentication. Texts
            // "A" and "B" with flags "0" and "1" give ["A", "B"] and authNeeded true.
            while((inputText = nepLib.getRepeatableNepField(nepMessageReception, "INPUT_TEXT", inputTexts.size())) != null) {
               String needed;
               if ((needed = nepLib.getRepeatableNepField(nepMessageReception, "AUTH_NEEDED", inputTexts.size())) == null) {
                  BufferingLogger.instance.severe("dealPosMenu() AUTH_NEEDED value is null");
               } else if ("1".contentEquals(needed)) {
                  authNeeded = true;
               }

               inputTexts.add(inputText);
            }

            if (inputTexts.isEmpty()) {
               BufferingLogger.instance.severe("dealPosMenu() mandatory INPUT_TEXT value is not set");
            } else {
               if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                  BufferingLogger.instance.info("ActionType.MENU : " + textMessage);
               }

               // A TIMEOUT that is not a number makes Long.parseLong throw, which skips the UI and
               // leads to a "4" answer.
               entry = this.sendToCallback2(new UIRequest(ActionType.MENU, textMessage, Long.parseLong(code), authNeeded, (String[])inputTexts.toArray(new String[inputTexts.size()]), messageCode));
            }
         }
      } catch (Exception e) {
         BufferingLogger.instance.severe("dealPosMenu() " + e);
      }

      long nepMessageEmission = nepLib.createNepMessage();
      nepLib.setNepField(nepMessageEmission, "MESSAGE_NAME", "EftResponse");
      nepLib.setNepField(nepMessageEmission, "MESSAGE_TYPE", "PosMenu");
      this.setMessageId(nepMessageEmission);
      String globalStatus;
      if (entry != null) {
         globalStatus = "1";
      } else {
         globalStatus = "4";
      }

      nepLib.setNepField(nepMessageEmission, "GLOBAL_STATUS", globalStatus);
      if (entry != null) {
         nepLib.setNepField(nepMessageEmission, "INPUT_TEXT", entry);
      }

      sendNepMessage(nepMessageEmission);
      nepLib.freeNepMessage(nepMessageEmission);
      BufferingLogger.instance.info("dealPosMenu() end");
      return 1;
   }

   /**
    * Same flow as dealPosMenu for a question with buttons. It is answered with an EftResponse
    * PosQuestion carrying the chosen button, or with status "4" when there is no answer.
    */
   private int dealPosQuestion(long nepMessageReception) {
      BufferingLogger.instance.info("dealPosQuestion() start");
      String entry = null;

      try {
         String title;
         if ((title = nepLib.getNepField(nepMessageReception, "TEXT")) == null) {
            BufferingLogger.instance.severe("dealPosQuestion() TEXT value is not set");
            title = "";
         }

         String code;
         if ((code = nepLib.getNepField(nepMessageReception, "MESSAGE_CODE")) == null || code.isEmpty()) {
            code = nepLib.getNepField(nepMessageReception, "CODE");
         }

         MessageCode messageCode = MessageCode.UNKNOWN;
         if (code != null && !code.isEmpty()) {
            try {
               messageCode = MessageCode.fromCode(Integer.parseInt(code));
            } catch (Exception e) {
               BufferingLogger.instance.severe("dealPosQuestion() " + e);
            }
         }

         if ((code = nepLib.getNepField(nepMessageReception, "TIMEOUT")) == null) {
            BufferingLogger.instance.severe("dealPosQuestion() mandatory TIMEOUT value is not set");
         } else {
            List<String> buttons = new ArrayList();
            boolean authNeeded = false;
            String button;

            while((button = nepLib.getRepeatableNepField(nepMessageReception, "INPUT_TEXT", buttons.size())) != null) {
               String needed;
               if ((needed = nepLib.getRepeatableNepField(nepMessageReception, "AUTH_NEEDED", buttons.size())) == null) {
                  BufferingLogger.instance.severe("dealPosQuestion() AUTH_NEEDED value is null");
               } else if ("1".contentEquals(needed)) {
                  authNeeded = true;
               }

               buttons.add(button);
            }

            if (buttons.isEmpty()) {
               BufferingLogger.instance.severe("dealPosQuestion() mandatory INPUT_TEXT value is not set");
            } else {
               if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                  BufferingLogger.instance.info("ActionType.QUESTION : " + title);
               }

               entry = this.sendToCallback2(new UIRequest(ActionType.QUESTION, title, Long.parseLong(code), authNeeded, (String[])buttons.toArray(new String[buttons.size()]), messageCode));
            }
         }
      } catch (Exception e) {
         BufferingLogger.instance.severe("dealPosQuestion() " + e);
      }

      long nepMessageEmission = nepLib.createNepMessage();
      nepLib.setNepField(nepMessageEmission, "MESSAGE_NAME", "EftResponse");
      nepLib.setNepField(nepMessageEmission, "MESSAGE_TYPE", "PosQuestion");
      this.setMessageId(nepMessageEmission);
      String globalStatus;
      if (entry != null) {
         globalStatus = "1";
      } else {
         globalStatus = "4";
      }

      nepLib.setNepField(nepMessageEmission, "GLOBAL_STATUS", globalStatus);
      if (entry != null) {
         nepLib.setNepField(nepMessageEmission, "INPUT_TEXT", entry);
      }

      sendNepMessage(nepMessageEmission);
      nepLib.freeNepMessage(nepMessageEmission);
      BufferingLogger.instance.info("dealPosQuestion() end");
      return 1;
   }

   /**
    * Asks the UI for a keyed entry. TEXT, TIMEOUT, MIN_LENGTH and MAX_LENGTH must all be present,
    * while AUTH_NEEDED only sets the flag. The UI gets the fixed buttons "Valider" and "Annuler"
    * and answers with "button;value". The EftResponse PosEntry has GLOBAL_STATUS "1" only when the
    * first part equals "Valider", and carries INPUT_TEXT whenever a second part exists.
    */
   private int dealPosEntry(long nepMessageReception) {
      BufferingLogger.instance.info("dealPosEntry() start");
      int accepted = 0;
      ActionType type = ActionType.KEYS_ENTRY;
      String entry = null;

      try {
         String textMessage;
         if ((textMessage = nepLib.getNepField(nepMessageReception, "TEXT")) == null) {
            BufferingLogger.instance.severe("dealPosEntry() TEXT value is null");
         }

         String code;
         if ((code = nepLib.getNepField(nepMessageReception, "MESSAGE_CODE")) == null || code.isEmpty()) {
            code = nepLib.getNepField(nepMessageReception, "CODE");
         }

         MessageCode messageCode = MessageCode.UNKNOWN;
         if (code != null && !code.isEmpty()) {
            try {
               messageCode = MessageCode.fromCode(Integer.parseInt(code));
            } catch (Exception e) {
               BufferingLogger.instance.severe("dealPosEntry() " + e);
            }
         } else if (textMessage != null && textMessage.contains("NUM AUTO ?")) {
            messageCode = MessageCode.REFERRAL_NUMBER;
         } else if (textMessage != null && textMessage.contains("ENTRER NUMERO DE DOSSIER / RRN")) {
            messageCode = MessageCode.RESERVATION_REFERENCE;
         }

         if ((code = nepLib.getNepField(nepMessageReception, "TIMEOUT")) == null) {
            BufferingLogger.instance.severe("dealPosEntry() TIMEOUT value is null");
         }

         boolean authNeeded = false;
         String minLength;
         if ((minLength = nepLib.getNepField(nepMessageReception, "AUTH_NEEDED")) == null) {
            BufferingLogger.instance.severe("dealPosEntry() AUTH_NEEDED value is null");
         } else if ("1".contentEquals(minLength)) {
            authNeeded = true;
         }

         if ((minLength = nepLib.getNepField(nepMessageReception, "MIN_LENGTH")) == null) {
            BufferingLogger.instance.severe("dealPosEntry() MIN_LENGTH value is null");
         }

         String maxLength;
         if ((maxLength = nepLib.getNepField(nepMessageReception, "MAX_LENGTH")) == null) {
            BufferingLogger.instance.severe("dealPosEntry() MAX_LENGTH value is null");
         }

         if (textMessage != null && code != null && minLength != null && maxLength != null) {
            String[] buttons = new String[]{"Valider", "Annuler"};
            if (BufferingLogger.instance.isLoggable(Level.INFO)) {
               BufferingLogger.instance.info("ActionType.KEYS_ENTRY : " + textMessage);
            }

            String response;
            // Worked answers: "Valider;1234" gives accepted 1 and entry "1234". "Annuler;1234"
            // gives accepted 0 but still sends "1234". "Valider" or "Valider;" gives accepted 1
            // and no INPUT_TEXT, since split drops a trailing empty field. A null or empty answer
            // leaves status "4".
            if ((response = this.sendToCallback2(new UIRequest(type, textMessage, Long.parseLong(code), authNeeded, buttons, Integer.parseInt(minLength), Integer.parseInt(maxLength), messageCode))) != null && !response.isEmpty()) {
               String[] results = response.split(";");
               accepted = results.length > 0 && results[0].contentEquals(buttons[0]) ? 1 : 0;
               String result;
               if (results.length >= 2) {
                  result = results[1];
               } else {
                  result = null;
               }

               entry = result;
            }
         } else {
            BufferingLogger.instance.severe("dealPosEntry() Mandatory parameters missing");
         }
      } catch (Exception e) {
         BufferingLogger.instance.severe("dealPosEntry() " + e);
      }

      long nepMessageEmission = nepLib.createNepMessage();
      nepLib.setNepField(nepMessageEmission, "MESSAGE_NAME", "EftResponse");
      nepLib.setNepField(nepMessageEmission, "MESSAGE_TYPE", "PosEntry");
      this.setMessageId(nepMessageEmission);
      String globalStatus;
      if (accepted != 0) {
         globalStatus = "1";
      } else {
         globalStatus = "4";
      }

      nepLib.setNepField(nepMessageEmission, "GLOBAL_STATUS", globalStatus);
      if (entry != null) {
         nepLib.setNepField(nepMessageEmission, "INPUT_TEXT", entry);
      }

      sendNepMessage(nepMessageEmission);
      nepLib.freeNepMessage(nepMessageEmission);
      BufferingLogger.instance.info("dealPosEntry() end");
      return 1;
   }

   /**
    * Queued like any other request, so it is handled after anything already queued. Since handlers
    * return right after sending, the abort can go out while a transaction is still running on the
    * terminal.
    */
   @Override
   public synchronized void abort() {
      if (BufferingLogger.instance.isLoggable(Level.INFO)) {
         BufferingLogger.instance.info("[AllPosClient] - abort()");
      }

      this.startIfNotRunning();
      if (!this.requestQueue.isEmpty()) {
         BufferingLogger.instance.severe("[AllPosClient] - abort() there is already a request in the list!!!");
      }

      AbortRequest request = new AbortRequest();
      this.requestQueue.add(request);
      this.notify();
   }

   /**
    * Single exit towards the caller. A UIRequest is passed to postUIRequest and its answer is
    * returned, with the inactivity timestamp at 0 during the call and set to the current time
    * afterwards. Any other object clears pendingResponse, zeroes the timestamp and is routed by
    * type to the matching ...Ended callback. A UIResponse only sets uiRequestDone. For non-UI
    * objects the result is always null.
    */
   private String sendToCallback2(Object response) {
      BufferingLogger.instance.info("sendToCallback() There is something to send");
      if (response != null) {
         // While the watchdog is active, every SylavexResponse gets code 116 appended to its
         // extended results. A list holding only 117 has it removed first, so [117] becomes [116].
         // [117, 5] keeps 117 and becomes [117, 5, 116].
         if (response instanceof SylavexResponse && InactivityMonitor.consumeEmptyResponse()) {
            List<Integer> extendedResultCodes;
            if ((extendedResultCodes = ((SylavexResponse)response).getExtendedResultList()) == null) {
               extendedResultCodes = new ArrayList();
            } else if (((List)extendedResultCodes).contains(117) && ((List)extendedResultCodes).size() == 1) {
               ((List)extendedResultCodes).remove(0);
            }

            ((List)extendedResultCodes).add(116);
         }

         BufferingLogger.instance.info(response.toString());
      }

      String response1;
      if (response instanceof UIRequest) {
         BufferingLogger.instance.info("sendToCallback() postUIRequest");
         // lastActivityTime is held at 0 while the UI callback runs and set to the current time
         // once it returns.
         InactivityMonitor.lastActivityTime = 0L;
         response1 = this.postUIRequest((UIRequest)response);
         InactivityMonitor.lastActivityTime = System.currentTimeMillis();
         if (response1 != null) {
            BufferingLogger.instance.info("sendToCallback() postUIRequest response: " + response1);
         }

         return response1;
      } else {
         BufferingLogger.instance.info("sendToCallback() Not a UIRequest");
         this.pendingResponse = null;
         InactivityMonitor.lastActivityTime = 0L;
         if (response instanceof TransactionResponse) {
            BufferingLogger.instance.info("sendToCallback() transactionEnded");
            this.transactionEnded((TransactionResponse)response);
         } else if (response instanceof LoginResponse) {
            BufferingLogger.instance.info("sendToCallback() loginEnded");
            this.loginEnded((LoginResponse)response);
         } else if (response instanceof TerminalInformation) {
            BufferingLogger.instance.info("sendToCallback() getTerminalInformationEnded");
            this.getTerminalInformationEnded((TerminalInformation)response);
         } else if (response instanceof LogoutResponse) {
            BufferingLogger.instance.info("sendToCallback() fetchLocalTransactionListEnded");
            LogoutResponse logoutResponse = (LogoutResponse)response;
            this.fetchLocalTransactionListEnded(logoutResponse.transactionCount);
         } else if (response instanceof UIResponse) {
            BufferingLogger.instance.info("sendToCallback() uiRequestEnded");
            this.uiRequestDone = true;
         } else {
            BufferingLogger.instance.severe("[AllPosClient] - sendToCallback() unknown response !!!");
         }

         return null;
      }
   }

   private void setUiDone() {
      this.uiRequestDone = true;
   }

   /**
    * Starts this thread if it has never been started, then polls with HexCodec.sleep(1) for up to
    * 1000 ms of wall-clock time until run sets running. If the thread is still not running, start
    * is called again. start on a thread already started throws IllegalThreadStateException, which
    * the catch logs. Every caller is synchronized, so this runs with the client's monitor held.
    */
   private void startIfNotRunning() {
      if (!this.running) {
         try {
            if (this.getState() == Thread.State.NEW) {
               BufferingLogger.instance.warning("[AllPosClient] - startIfNotRunning() Not started... let's start it ");
               this.start();
            }

            long t0 = System.currentTimeMillis();

            while(!this.running && !HexCodec.hasElapsed(t0, 1000)) {
               HexCodec.sleep(1);
            }

            if (!this.running) {
               BufferingLogger.instance.warning("[AllPosClient] - startIfNotRunning() still not running... let's start it ");
               this.start();
            }
         } catch (Exception e) {
            BufferingLogger.instance.severe("[AllPosClient] - startIfNotRunning() " + e);
         }
      }

   }

   /**
    * Writes "username;merchantId;connection;" with a null value written as an empty field. For
    * example ("u", null, "USB") gives "u;;USB;". The third field is what lazy initialisation reads
    * back, and fillTrsMessage reads the first two.
    */
   private static void saveSettings(String username, String merchantId, String connection) {
      StringBuilder data = new StringBuilder();
      if (username != null) {
         data.append(username);
      }

      data.append(';');
      if (merchantId != null) {
         data.append(merchantId);
      }

      data.append(';');
      if (connection != null) {
         data.append(connection);
      }

      data.append(';');
      HexCodec.writeFile(SylavexLib.context, settingsFile, data.toString());
   }

   @Override
   public String postUIRequest(UIRequest request) {
      // Silent mode applies only while currentLoginRequest is set, from a login until the next
      // request. Prompts then get null, and menus, questions and entries answer it with status
      // "4".
      if (this.currentLoginRequest != null && this.currentLoginRequest.silentMode) {
         BufferingLogger.instance.info("postUIRequest() Silent mode -> request ignored");
         return null;
      } else {
         return this.uiCallback.postUIRequest(request);
      }
   }

   /**
    * Together with the three overrides below, forwards unchanged to the caller's callback. This
    * client is the registered SylavexLib callback, so library calls pass through here.
    */
   @Override
   public void loginEnded(LoginResponse response) {
      this.uiCallback.loginEnded(response);
   }

   @Override
   public void transactionEnded(TransactionResponse response) {
      this.uiCallback.transactionEnded(response);
   }

   @Override
   public void getTerminalInformationEnded(TerminalInformation response) {
      this.uiCallback.getTerminalInformationEnded(response);
   }

   @Override
   public void fetchLocalTransactionListEnded(int numberofTransactions) {
      this.uiCallback.fetchLocalTransactionListEnded(numberofTransactions);
   }

   /**
    * Unlike the other entry points, this one waits. It queues the request, then polls with
    * HexCodec.sleep(1) for up to 10000 ms until uiRequestDone is set by a UIResponse or by the
    * no-ack path. It holds the client's monitor during the wait, so other synchronized calls block
    * until it ends. It always returns null, and it refuses to start while a fallback response is
    * pending.
    */
   @Override
   public synchronized String startUIRequest(UIRequest request) {
      BufferingLogger.instance.info("[AllPosClient] - startUIRequest()");
      if (this.pendingResponse != null) {
         BufferingLogger.instance.severe("[AllPosClient] - startUIRequest() Ignored as there is already a running request!!!");
         return null;
      } else {
         this.uiRequestDone = false;
         if (request != null) {
            BufferingLogger.instance.info(request.toString());
         }

         this.startIfNotRunning();
         if (!this.requestQueue.isEmpty()) {
            BufferingLogger.instance.severe("[AllPosClient] - startUIRequest() there is already a request in the list!!!");
         }

         this.requestQueue.add(request);
         this.notify();
         long t0 = System.currentTimeMillis();

         while(!this.uiRequestDone && !HexCodec.hasElapsed(t0, 10000)) {
            HexCodec.sleep(1);
         }

         if (!this.uiRequestDone) {
            BufferingLogger.instance.severe("[AllPosClient] - startUIRequest() timeout !!!");
         }

         return null;
      }
   }

   // the flag is always set, whatever value is passed
   public static boolean setInterruptRequested(AllPosClient client, boolean value) {
      client.interruptRequested = true;
      return true;
   }

   /**
    * Reads the flag set by setInterruptRequested; interrupt clears it after stopping the watchdog
    * thread.
    */
   public static boolean isInterruptRequested(AllPosClient client) {
      return client.interruptRequested;
   }

   /**
    * Returns the fallback stored by the last successful send, or null once a result has been
    * delivered or the fallback cleared.
    */
   public static Object getPendingResponse(AllPosClient client) {
      return client.pendingResponse;
   }

   /**
    * Lets code outside this class deliver a response through the same path as parsed replies;
    * delivering any non-UI object also clears pendingResponse.
    */
   public static String sendToCallback(AllPosClient client, Object response) {
      return client.sendToCallback2(response);
   }

   /**
    * Clears the fallback; the value argument is ignored and the result is always null.
    */
   public static Object clearPendingResponse(AllPosClient client, Object value) {
      client.pendingResponse = null;
      return null;
   }
}
