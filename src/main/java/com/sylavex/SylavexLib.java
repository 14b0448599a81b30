package com.sylavex;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * logic of the library (API).
 *
 */
public final class SylavexLib {

	public static com.sylavex.common.client.callback.UICallback uiCallback;
	public static Context context;
	// Interface de communication nécessaire
	public NetworkInterface netInterface= null;
	public InactivityMonitor proxy = null;

	private String initAddress = null;


	/**
	 * This function inits the network layers (transport).
	 * 
	 * @param eftAddress  IP/port or PortCOM or BTaddress
	 * @return 1 upon success. a negative value upon failure  
	 */
	public final int initNepLib(String eftAddress) {
		int returnedValue = 0;
		// do not start again if already done with same value
		if (initAddress != null && proxy != null && initAddress.contentEquals(eftAddress) && netInterface != null) {
			BufferingLogger.instance.warning("InitNepLib() already running");
			return 1;
		}
		initAddress = eftAddress;
		BufferingLogger.instance.info("InitNepLib() called with "+eftAddress);
		// deletion of any existing layer
		closeNepLib();

		if(eftAddress.contentEquals("COM")) {
			// start Library interface on a Serial Port automatically found
			BufferingLogger.instance.severe("InitNepLib() Search for Serial Port NOT YET DONE !!!");
		} else if(eftAddress.startsWith("BT") || eftAddress.startsWith("USB")) {
			// start Library interface on a USB or Bluetooth device
			try {
				netInterface = new UsbCardReaderClient();
				returnedValue = netInterface.open(eftAddress);
				if(returnedValue <= 0 && eftAddress.startsWith("BT")){
					netInterface.close();
					netInterface = new BluetoothCardReaderThread();
					returnedValue = netInterface.open(eftAddress);
				}
			} catch (Exception e) {
				if(e.getMessage() != null &&  e.getMessage().contains("USB_PAX")){
					netInterface = new PaxUsbThread();
					returnedValue = netInterface.open(eftAddress);
				}else{
					throw e;
				}
			}
		} else if(eftAddress.startsWith("btspp://")) {
			if(!eftAddress.contains("authenticate")){
				eftAddress+=":1;authenticate=false;encrypt=false;master=false";
			}
			netInterface = new BluetoothCardReaderThread();
			returnedValue = netInterface.open(eftAddress);
		}else if(eftAddress.contains(":")) {
			// start Library interface on a IP adress:port
			netInterface = new TcpInterface();
			returnedValue = netInterface.open(eftAddress);
		} else {
			BufferingLogger.instance.severe("InitNepLib() Serial Port NOT YET DONE !!!");
		}
		if(returnedValue > 0) {
			proxy = new InactivityMonitor(this.netInterface,false);
		} else if(netInterface != null){
			netInterface.close();
			netInterface = null;
		}
		BufferingLogger.instance.info("InitNepLib() returned "+returnedValue);
		return returnedValue;
	}




	/**
	 * This function kills the network layers (transport).
	 * 
	 * @return a positive value upon success
	 */
	public final int closeNepLib() {
		int returnedValue = 1;
		BufferingLogger.instance.info("CloseNepLib() called");
		if(proxy != null) {
			BufferingLogger.instance.info("CloseNepLib() Proxy deletion needed");
			// delete the proxy.
			proxy.stop();
			proxy = null;
		}
		if(netInterface != null) {
			BufferingLogger.instance.info("CloseNepLib() Physical interface deletion needed");
			// delete the physical interface.
			netInterface.close();
			netInterface=null;
		}
		if(!messages.isEmpty()) {
			BufferingLogger.instance.warning("CloseNepLib() Message not freed found :"+messages.size());
		}
		messages.clear();
		BufferingLogger.instance.info("CloseNepLib() returned "+returnedValue);
		return returnedValue;
	}

	public final Map<Long, NepMessage> messages = new HashMap<Long, NepMessage>();


	/**
	 * This function allocates a message
	 * 
	 * @return handler of the message
	 */
	public final long createNepMessage() {		
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("CreateNepMessage() called");
		}
		// Creation and storage of an empty NEP message
		NepMessage newMsg = new NepMessage();
		messages.put((long)newMsg.hashCode(), newMsg);

		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("CreateNepMessage() returned "+newMsg);
		}
		return newMsg.hashCode();
	}


	/**
	 * This function alters a field of a message
	 * 
	 * @param nep_message   message handler
	 * @param nep_fieldId   field identifier
	 * @param nep_fieldData value to change and repeatable field number
	 * @return 1 upon success. a negative value upon failure  
	 */
	public final int setNepField(long nep_message, String nep_fieldId, String nep_fieldData) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("SetNepField() called with "+nep_message+" "+nep_fieldId+" "+nep_fieldData);
		}
		NepMessage msg = messages.get(nep_message);
		int returnedValue = -1;
		if(msg == null) {
			// case : Message not found
			returnedValue = -1;
		}else{
			returnedValue = msg.setField(nep_fieldId, nep_fieldData);
		}
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("SetNepField() returned "+returnedValue);
		}
		return returnedValue;
	}



	public final String getNepField(long nep_message, String nep_fieldId) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("getNepField() called with "+nep_message+" "+nep_fieldId);
		}
		NepMessage msg = messages.get(nep_message);
		String res = null;
		if(msg == null) {
			// case : Message not found
			BufferingLogger.instance.severe("GetNepField() message not found");
		}else{
			res = msg.getField(nep_fieldId);
			if(res != null){
				if(BufferingLogger.instance.isLoggable(Level.FINE)){
					BufferingLogger.instance.fine("GetNepField() returned "+res);
				}
			}else{
				if(BufferingLogger.instance.isLoggable(Level.FINE)){
					BufferingLogger.instance.fine("GetNepField() field not found");
				}
			}
		}
		return res;
	}

	private String getNepFieldNameAt(long nep_message, int index) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("GetNepFieldNameAt() called with "+nep_message+" "+index);
		}
		NepMessage msg = messages.get(nep_message);
		String res = null;
		if(msg == null) {
			// case : Message not found
			BufferingLogger.instance.severe("GetNepField() message not found");
		}else{
			res =  msg.getFieldName(index);
			
		}
		return res;
	}

	public final String getRepeatableNepField(long nep_message, String nep_fieldId, int nepIndex) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("GetRepeatableNepField() called with "+nep_message+" "+nep_fieldId+" "+(nepIndex));
		}
		NepMessage msg = messages.get(nep_message);
		String res = null;
		if(msg == null) {
			// case : Message not found
			BufferingLogger.instance.severe("GetRepeatableNepField() message not found");
		}else{
			res = msg.getField(nep_fieldId, nepIndex);
			if(res != null){
				if(BufferingLogger.instance.isLoggable(Level.FINE)){
					BufferingLogger.instance.fine("GetRepeatableNepField() returned"+res);
				}
			}else{
				if(BufferingLogger.instance.isLoggable(Level.FINE)){
					BufferingLogger.instance.fine("GetRepeatableNepField() field not found");
				}
			}
		}
		return res;
	}



	/**
	 * This function frees a message
	 * 
	 * @return 1 upon success. -1 if the message is not found
	 */
	public final int freeNepMessage(long nep_message) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("FreeNepMessage() called with "+nep_message);
		}
		int returnedValue = 1;

		NepMessage msg = messages.remove(nep_message);
		if(msg == null) {
			// message not found
			BufferingLogger.instance.severe("FreeNepMessage() message not found");
			returnedValue = -1;
		}
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("FreeNepMessage() returned "+returnedValue);
		}
		return returnedValue;
	}


	/**
	 * This function send a NEP message
	 * 
	 * @param nep_message   message handler
	 * @return 1 upon success. a negative value upon failure  
	 */
	public final int sendNepMessage(long nep_message) {
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("SendNepMessage() called with "+nep_message);
		}
		int returnedValue = 1;
		if(netInterface == null) {
			// case : Library not already initialized 
			BufferingLogger.instance.severe("SendNepMessage() library not initialized step 1");
			returnedValue = -1;
		} else if( proxy == null) {
			// case : Library not already initialized 
			BufferingLogger.instance.severe("SendNepMessage() library not initialized step 2");
			returnedValue = -1;			
		} else {

			NepMessage msg = messages.get(nep_message);

			if(msg == null) {
				// case : Message not found
				BufferingLogger.instance.severe("SendNepMessage() message not found");
				returnedValue = -1;
			} else {
				BufferingLogger.instance.info("Message to send : "+msg.data);
				returnedValue = proxy.send(msg);
			}
		}
		if(BufferingLogger.instance.isLoggable(Level.FINE)){
			BufferingLogger.instance.fine("SendNepMessage() returned "+returnedValue);
		}
		return returnedValue;
	}


	/**
	 * This function receives a NEP message
	 * 
	 * @param nep_message   message handler
	 * @param timeout_ms  not used; pending messages are polled for a fixed 10 ms
	 * @return 
	 *     - 0 if no message is available
	 *     - 1 if a message is available. this is the usual case
	 *     - a negative value upon failure  
	 */
	public final int receiveNepMessage(long nep_message,int timeout_ms) {
		int returnedValue = 0;
		if(netInterface == null) {
			// case : Library not already initialized 
			BufferingLogger.instance.severe("ReceiveNepMessage() library not initialized step 1");
			returnedValue = -1;
		} else if( proxy == null) {
			// case : Library not already initialized 
			BufferingLogger.instance.severe("ReceiveNepMessage() library not initialized step 2");
			returnedValue = -1;			
		} else {
			NepMessage msg = messages.get(nep_message);

			if(msg == null) {
				// case : Message not found
				BufferingLogger.instance.severe("ReceiveNepMessage() message not found");
				returnedValue = -1;
			} else {

				int pollTimeoutMs = 10;
				long currentTime = System.currentTimeMillis();

				do {
					proxy.pendingLock.lock();
					if(!proxy.pendingMessages.isEmpty()){
						NepMessage pendingMsg = proxy.pendingMessages.get(0);
						proxy.pendingMessages.remove(0);
						msg.data=pendingMsg.data;
						returnedValue=1;

					}
					proxy.pendingLock.unlock();
					if(returnedValue==0&&pollTimeoutMs!=0){
						HexCodec.sleep(1);// wait 1 ms before polling again
					}

				}while(returnedValue == 0 && !HexCodec.hasElapsed(currentTime,pollTimeoutMs));
				if(returnedValue==1){
					BufferingLogger.instance.info("Message Received : "+msg.data);
				}
			}
		}
		if(returnedValue !=0 ){
			if(BufferingLogger.instance.isLoggable(Level.FINE)){
				BufferingLogger.instance.fine("ReceiveNepMessage() returned "+returnedValue);
			}
		}
		return returnedValue;
	}


	public final void resetInterface() {
		netInterface.reset();
	}



}
