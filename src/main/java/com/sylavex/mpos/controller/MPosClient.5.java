package com.sylavex.mpos.controller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BufferingLogger;
import com.sylavex.FrameBuilder;
import com.sylavex.NepClientExtended;
import com.sylavex.TerminalFrameParser;
import com.sylavex.TerminalInfoRequest;
import com.sylavex.UsbClient;
import com.sylavex.UsbPermissionReceiver2;
import com.sylavex.UsbTerminalDevice;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended{

	private static String version = "2.0.7-a";
	private static String revisionSuffix = "-REV20443";
	private static final Logger logger = BufferingLogger.instance;

// CARD READER
	private String clientId;
	private String terminalId;
	private String cardType;
	private String merchantId;
	private String currentTransactionId;
	private boolean busy; 	// Variable qui contient l'état du lecteur (libre: false, occupé: true)
	private boolean cardReaderConnected = false;
	private AbstractMessageThread cardReader;
	private UsbDevice usbDevice;
	
	private boolean askReservationReference2() {
		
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
				askReservationReference2();
				return false;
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

	/**
	 * Static, so every client instance shares one receiver and one permission intent.
	 */
	private static BroadcastReceiver usbPermissionReceiver;
	private static PendingIntent permissionIntent;
	private boolean awaitingUsbPermission = false;
	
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
        	// Unregistered only on the request path; when permission was already granted the
        	// receiver stays registered.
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

		// Donne le signal pour autoriser d'autres requêtes
			setReady(true);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rc;
	}
	
}
