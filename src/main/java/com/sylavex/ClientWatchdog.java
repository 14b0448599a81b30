package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TransactionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe permettant de controler l'activité du client et déclencher un inactivity timeout au-delà du timeout fixé (95s)
 * Si une réponse est attendue, il sera retourné un timeout au POS
 */
public final class ClientWatchdog implements Runnable {

	private AllPosClient client;

	/**
	 * Constructeur
	 * @param client client associé au watchdog
	 */
	public ClientWatchdog(AllPosClient client) {
		this.client = client;
	}

	/**
	 * Boucle du thread watchdog
	 */
	public final void run(){
		Object temp = null;
		long lastTime = 0;
		long now;

		// Set before the loop so its first test passes; the thread keeps running until this flag
		// is cleared.
		AllPosClient.setInterruptRequested(client, true);
		BufferingLogger.instance.severe("WatchDog() - Start");

		// boucle permettant de controler l'activité du client quelle que soit l'action exécutée
		// en cas de timeout : relayer la réponse en attente au POS le cas échéant
		while (AllPosClient.isInterruptRequested(client)) {
			try {
				// Zero means no activity is being timed. Once 95000 ms have passed, it is reset to
				// zero, so the timeout fires only once per activity.
				if ((now = InactivityMonitor.lastActivityTime) != 0
						&& HexCodec.hasElapsed(now, 95000)) {
					InactivityMonitor.lastActivityTime = 0;
					if(AllPosClient.getPendingResponse(client) != null){
						if(AllPosClient.getPendingResponse(client) instanceof TransactionResponse
								&& InactivityMonitor.isCompletion()){
							BufferingLogger.instance.severe("WatchDog() Inactivity timeout occurred during completion");

							// ajout du résultat étendu 111 à la réponse en attente
							List<Integer> extended = ((SylavexResponse)AllPosClient.getPendingResponse(client)).getExtendedResultList();
							// Code 111 is appended to the existing list, or to a new one when none
							// is set.
							if(extended==null)
								extended = new ArrayList<>();
							extended.add(111);

							((TransactionResponse)AllPosClient.getPendingResponse(client)).setExtendedResultList(extended);
						}else{
							BufferingLogger.instance.severe("WatchDog() Inactivity timeout occurred");
						}
						AllPosClient.sendToCallback(client, AllPosClient.getPendingResponse(client));
						AllPosClient.clearPendingResponse(client, null);
					}
					// Skips the one-second sleep; the next pass reads zero and goes on to the
					// logging and the sleep.
					continue;
				}
				
				if (now != lastTime) {
					BufferingLogger.instance.info("WatchDog() top changed from " + lastTime + " to " + now);
					lastTime = now;
				}
				// Compares references, so only a different pending object is logged.
				if (temp != AllPosClient.getPendingResponse(client)) {
					BufferingLogger.instance.info("WatchDog() response changed from "
					+ ((temp == null) ? "null" : temp.getClass().getSimpleName()) + " to "
					+ ((AllPosClient.getPendingResponse(client) == null) ? "null" : AllPosClient.getPendingResponse(client).getClass().getSimpleName()));
					temp = AllPosClient.getPendingResponse(client);
				}
				// A -1 result is treated as an interruption, but the catch block does not end the
				// loop.
				if (HexCodec.sleep(1000) == -1)
					throw new Exception("Thread interrupted");
			} catch (Exception e) {
				e.printStackTrace();
				BufferingLogger.instance.severe("WatchDog() " + e);
				// Any exception stops the timing and drops the pending response without sending it
				// to the POS.
				InactivityMonitor.lastActivityTime = 0;
				AllPosClient.clearPendingResponse(client, null);
			}
		}
		BufferingLogger.instance.severe("WatchDog() - Leave loop");
	}

}
