package com.sylavex.mpos.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.sylavex.BufferingLogger;
import com.sylavex.NepClientExtended;
import com.sylavex.TerminalSession;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MPosClient extends NepClientExtended {

	private static String version = "2.0.7-a";
	private static String revisionSuffix = "-REV20443";

	private static final Logger logger = BufferingLogger.instance;

	private String terminalId;
	private BluetoothDevice bluetoothDevice;
	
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
			// rethrow$.
			throw rethrow$(undeclared$);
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
				int read = fis.read(input);
				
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
					logger.info("The file " + bluetoothDevice.getName() + "-EmvSettings.dat does not exist.");
				}
			}
			
			return settings;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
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
}
