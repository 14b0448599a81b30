/*
 * Bridges a byte-level link to a payment terminal with calling code. A background thread polls the
 * link, decodes each frame as ISO-8859-1 text into a NepMessage and dispatches it by its
 * MESSAGE_NAME field. Terminal responses and EFT requests are queued for callers, who pull them
 * with receive(). Service and web requests from the terminal are run here, through a per-URL
 * NepWebClient or a plain HTTP GET, and answered on the same link. Callers push their own messages
 * through send(), which for a PosRequest also waits for the terminal's PosStatus acknowledgement,
 * while messageLock keeps the worker loop, send() and stop() from using the link at the same time.
 */
package com.sylavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Starts its own worker thread in the constructor, so an instance is live as soon as it is built
 * and keeps polling until stop() runs, directly or through finalize().
 */
public final class InactivityMonitor implements Runnable
{

    /**
     * Not final because stop() sets it to null under messageLock after the worker has been joined;
     * every frame sent or received in this class goes through it.
     */
    private NspProtocol sender;
    /**
     * Read only by the worker loop, which asks hasData(0) whether a frame is waiting before
     * calling sender.receive; with a null transport the loop only pauses and rechecks the stop
     * flag.
     */
    private final NetworkInterface transport;
    /**
     * Volatile so the flag set by stop() on the caller's thread is seen by the worker's do-while
     * check without holding a lock.
     */
    private volatile boolean stopRequested = false;
    private boolean running;
    /**
     * Held for a whole worker pass and for a whole send() call, so a PosRequest waiting up to 3500
     * ms per read for its acknowledgement keeps the worker from reading the link in the meantime.
     */
    private final ReentrantLock messageLock = new ReentrantLock();
    
    /**
     * Guards pendingMessages between the worker, which appends, and receive(), which removes the
     * head; public, so outside code can lock the same queue.
     */
    public final ReentrantLock pendingLock = new ReentrantLock();
    /**
     * First-in first-out queue of PosResponse and EftRequest messages taken off the link;
     * receive() takes index 0, and a new PosRequest or stop() empties it.
     */
    public final List<NepMessage> pendingMessages = new ArrayList<NepMessage>();

    /**
     * Set by the constructor and reset to null by stop() after the join or by run() when the loop
     * ends, so stop() joins at most once.
     */
    private Thread worker = null;
    /**
     * Wait in milliseconds for each read while send() waits for the PosStatus that acknowledges a
     * PosRequest.
     */
    private static final int TIMEOUT_MS = 3500;
    /**
     * Caches one NepWebClient per WEB_SERVICE_URL string, so repeated SrvRequests to the same URL
     * reuse a client; it is touched only from the service-request paths and has no lock of its
     * own.
     */
    private final Map<String, NepWebClient> webServices = new HashMap<String, NepWebClient>();
    
    /**
     * Passed to every NepWebClient created here; the constructor sets it to false.
     */
    private boolean secureMode;
    /**
     * Epoch milliseconds of the last traffic handled. It is set to the current time on each
     * received frame and after each outgoing operation, and to 0 while a service reply is sent or
     * a download runs. Static, so all instances share it.
     */
    public static volatile long lastActivityTime = 0;
 
    //--- service status of the last SrvRequest
    private static String srvMessageType;
    /**
     * These two are only overwritten when a SrvRequest carries SRV_MESSAGE_TYPE, so a request
     * without it leaves the values of the earlier one in place until clearServiceStatus() runs.
     */
    private static String srvSubMessageType;
    private static String srvTrsStatus;
    /**
     * Set when a web-service call yields a zero-length reply, which includes the case where
     * sendWithTimeout gave up on an unfinished request thread; cleared before each call and by
     * consumeEmptyResponse().
     */
    private static boolean emptyResponse = false;

    /**
     * Resets the three service fields, so isCompletion() answers false until the next SrvRequest
     * that carries SRV_MESSAGE_TYPE.
     */
    public static void clearServiceStatus()
    {
        srvMessageType = null;
        srvSubMessageType = null;
        srvTrsStatus = null;
    }
    
    /**
     * True only when the last recorded service request had SRV_SUB_MESSAGE_TYPE exactly
     * "Completion" and SRV_TRS_STATUS exactly "1"; a missing field, as after clearServiceStatus(),
     * gives false.
     */
    public static boolean isCompletion()
    {
        if ( srvSubMessageType != null && "Completion".contentEquals( srvSubMessageType ) && srvTrsStatus != null && "1".contentEquals( srvTrsStatus ))
            return true;
        else
            return false;
    }
    
    /**
     * One-shot read of emptyResponse: the first call after an empty reply returns true and clears
     * the flag, so a second call returns false until another empty reply arrives.
     */
    public static boolean consumeEmptyResponse()
    {
        //---- if an empty reponse has been received
        //---- then set value to false and return
        //---- true
        if ( !emptyResponse )
            return false;
        else
        {
            emptyResponse = false;
            return true;
        }
    }
    
    /**
     * Worker loop. Each pass locks messageLock, reads at most one frame if the transport reports
     * data and handles it fully, including any web call, which can last the request's timeout plus
     * one second. It then releases the lock and calls HexCodec.sleep(1). An exception escaping a
     * handler ends the loop and the thread and leaves worker null.
     */
    @Override
    public final void run()
    {
        String value;
        byte msg_rcv[], msg[];
        String dataString;

        boolean zla;
        String url;
        String timeout;
        String data;
        int timeoutInt;
        NepWebClient client;
        byte[] in, out;

        try
        {
            BufferingLogger.instance.info("[Proxy] run() Started");
            do
            {
                try
                {
                    messageLock.lock();

                    // Rechecked under the lock because stop() may have been requested while this
                    // thread waited for send() to release messageLock.
                    if (stopRequested == false)
                    {
                        if (transport != null)
                        {
                            if (transport.hasData(0))
                            {
                                BufferingLogger.instance.info("[Proxy] run() something received");

                                // Reads one frame with a wait argument of 1; a null result is only
                                // logged and the loop goes on polling.
                                msg_rcv = sender.receive(1);
                                if (msg_rcv == null)
                                {
                                    BufferingLogger.instance.warning("[Proxy] run() no message received");
                                }
                                else
                                {
                                    BufferingLogger.instance.info("[Proxy] run() message received");

                                    NepMessage messRcv = new NepMessage();

                                    try
                                    {
                                        // ISO-8859-1 maps each byte to exactly one char and back,
                                        // so binary payloads survive the round trip to text and
                                        // the later getBytes("ISO-8859-1").
                                        messRcv.data = new String(msg_rcv, "ISO-8859-1");
                                    }
                                    catch (UnsupportedEncodingException exn)
                                    {
                                        messRcv.data = new String(msg_rcv);
                                    }

                                    // processing Message_Name 
                                    lastActivityTime = System.currentTimeMillis();

                                    // get attributes
                                    String messageName = messRcv.getField("MESSAGE_NAME");
                                    // PosStatus is only logged here because acknowledgements are
                                    // consumed inside send(); a frame with no MESSAGE_NAME or an
                                    // unknown one is logged and dropped.
                                    if ( messageName == null)
                                    {
                                        BufferingLogger.instance.severe("[Proxy] dealMessage() No MESSAGE_NAME !");
                                    }
                                    else if (messageName.contentEquals("PosStatus"))
                                    {
                                        BufferingLogger.instance.severe("[Proxy] dealMessage() PosStatus received by the proxy...");
                                    }
                                    else if (messageName.contentEquals("PosResponse") || messageName.contentEquals("EftRequest"))
                                    {
                                        // A PosResponse is acknowledged at once with a PosStatus
                                        // of GLOBAL_STATUS 1 that echoes its MESSAGE_TYPE and
                                        // MESSAGE_ID, then queued like an EftRequest; an
                                        // EftRequest is queued with no reply.
                                        if (messageName.contentEquals("PosResponse"))
                                        {
                                            // send PosStatus

                                            NepMessage message = new NepMessage();

                                            message.setField("MESSAGE_NAME", "PosStatus");

                                            message.setField("MESSAGE_TYPE",  messRcv.getField("MESSAGE_TYPE"));
                                            message.setField("MESSAGE_ID",  messRcv.getField("MESSAGE_ID"));
                                            message.setField("GLOBAL_STATUS", "1");

                                            try
                                            {
                                                msg = message.data.getBytes("ISO-8859-1");
                                            }
                                            catch (UnsupportedEncodingException exn)
                                            {
                                                msg = message.data.getBytes();
                                            }
                                            sender.send(msg, (byte) 4);

                                        }
                                        // Queues a new NepMessage holding the same data text
                                        // rather than the object used for decoding.
                                        NepMessage newMessage = new NepMessage();

                                        newMessage.data = messRcv.data;

                                        pendingLock.lock();
                                        pendingMessages.add(newMessage);
                                        pendingLock.unlock();
                                    }
                                    else if (messageName.contentEquals("SrvRequest"))
                                    {
                                        // zla records which field carried the payload, so the
                                        // reply uses the same one. DATA wins when present, and
                                        // DATA_ZLA is only read when DATA is absent. For example,
                                        // DATA_ZLA="x" with no DATA sends "x" and returns the
                                        // service output in DATA_ZLA.
                                        zla = false;
                                        // Default kept when TIMEOUT is present but not a number;
                                        // that case is logged and the call still goes ahead.
                                        timeoutInt = TerminalConstants.DefaultTimeoutInMS;

                                        dataString = messRcv.getField("MESSAGE_TYPE");
                                        url = messRcv.getField("WEB_SERVICE_URL");
                                        timeout = messRcv.getField("TIMEOUT");
                                        data = messRcv.getField("DATA");
                                        if (data == null)
                                        {
                                            data = messRcv.getField("DATA_ZLA");
                                            if (data != null)
                                            {
                                                zla = true;
                                            }
                                        }
                                        srvMessageType = messRcv.getField("SRV_MESSAGE_TYPE");
                                        if (srvMessageType != null)
                                        {
                                            srvSubMessageType = messRcv.getField("SRV_SUB_MESSAGE_TYPE");
                                            srvTrsStatus = messRcv.getField("SRV_TRS_STATUS");
                                        }

                                        // The reply status starts as "4" and becomes "1" only when
                                        // the web call returns a non-null array. A bad
                                        // MESSAGE_TYPE, a missing URL, TIMEOUT or payload, or an
                                        // exception all leave "4", and a SrvResponse is sent in
                                        // every case.
                                        value = "4";
                                        NepMessage message = new NepMessage();

                                        message.setField("MESSAGE_NAME", "SrvResponse");
                                        message.setField("MESSAGE_TYPE", dataString);

                                        //---- if no messageType or bad messageType
                                        if ((dataString == null) || !dataString.contentEquals("CallWS"))
                                        {
                                            BufferingLogger.instance.severe("[Proxy] dealMessage() bad MESSAGE_TYPE " + dataString);
                                        }
                                        else if ((url == null) || (timeout == null) || (data == null))
                                        {
                                            BufferingLogger.instance.severe("[Proxy] dealMessage() mandatory parameter missing");
                                        }
                                        else
                                        {
                                            // Lookup by exact URL string; a new client gets a
                                            // one-element service list holding that URL and is
                                            // kept for later requests.
                                            client = webServices.get(url);
                                            if (client == null)
                                            {
                                                String[] serviceList = new String[1];
                                                serviceList[0] = url;
                                                
                                                client = new NepWebClient(serviceList, 1, null, secureMode);
                                                webServices.put(url, client);
                                            }
                                            try
                                            {
                                                in = data.getBytes("ISO-8859-1");
                                            }
                                            catch (UnsupportedEncodingException exn)
                                            {
                                                in = data.getBytes();
                                            }
                                            try
                                            {
                                                // For example, TIMEOUT "5000" gives 5000 ms here,
                                                // and sendWithTimeout then waits at most 6000 ms for
                                                // the request thread.
                                                timeoutInt = Integer.parseInt(timeout);
                                            }
                                            catch (Exception exn2)
                                            {
                                                BufferingLogger.instance.severe("[Proxy] timeout " + timeout + " " + exn2);
                                            }
                                            try
                                            {
                                                //---- reinit lastActivity
                                                //---- as called procedure can wait
                                                lastActivityTime = System.currentTimeMillis();
                                                // Cleared before the call so the flag reflects only
                                                // this request.
                                                emptyResponse = false;
                                                // A RuntimeException from a failed request thread is
                                                // caught below, so the reply goes out with
                                                // GLOBAL_STATUS 4 and no data.
                                                out = sendWithTimeout(client, in, zla, timeoutInt);
                                                //---- reinit lastActivity
                                                //---- as called procedure can be lengthen
                                                lastActivityTime = System.currentTimeMillis();
                                                if (out != null)
                                                {
                                                    // A zero-length array also comes back when the
                                                    // request thread did not finish in time, so that
                                                    // case is answered with status 1 and empty data, and
                                                    // emptyResponse is flagged.
                                                    if ( out.length == 0 ) {
                                                        emptyResponse = true;
                                                    }
                                                    data = new String(out, "ISO-8859-1");
                                                    if (zla)
                                                    {
                                                        message.setField("DATA_ZLA", data);
                                                    }
                                                    else
                                                    {
                                                        message.setField("DATA", data);
                                                    }
                                                    value = "1";
                                                }
                                            }
                                            catch (Exception exn)
                                            {
                                                BufferingLogger.instance.severe("[Proxy] dealMessage() " + exn);
                                            }
                                        }
                                        message.setField("GLOBAL_STATUS", value);
                                        try
                                        {
                                            msg = message.data.getBytes("ISO-8859-1");
                                        }
                                        catch (UnsupportedEncodingException exn)
                                        {
                                            msg = message.data.getBytes();
                                        }
                                        
                                        //---- suspend inactivity tracking
                                        //---- while sending result
                                        lastActivityTime = 0;
                                        // Sent with the same (byte) 4 argument as every other text
                                        // message in this class; the raw body forwarded for a
                                        // WebRequest uses (byte) -1 instead.
                                        sender.send(msg, (byte) 4);
                                        //---- 
                                        lastActivityTime = System.currentTimeMillis();
                                    }
                                    else if ( messageName.contentEquals("WebRequest"))
                                    {
                                        // Only MESSAGE_TYPE HttpGet is acted on; any other type,
                                        // or a failed download, still gets a WebResponse, but with
                                        // GLOBAL_STATUS 4.
                                        String messageType = messRcv.getField("MESSAGE_TYPE");
                                        String timeoutString = messRcv.getField("TIMEOUT");
                                        String urlString =  messRcv.getField("URL");
                                        int result = -1;
                                        int webTimeout;
                                        
                                        
                                        NepMessage responseMessage;
                                        
                                        if ( messageType != null && messageType.contentEquals("HttpGet"))
                                        {
                                            try
                                            {
                                                // A missing or non-numeric TIMEOUT falls back to
                                                // 3000 ms, which then bounds both connecting and
                                                // each read of the download.
                                                webTimeout = Integer.parseInt(timeoutString);
                                            }catch(Exception e){
                                                webTimeout = 3000;
                                            }
                                            
                                    
                                            //---- suspend inactivity tracking
                                            //---- as called procedure can be lengthen
                                            lastActivityTime = 0;
                                            ConnectStatus connStatus;
                                            ByteArrayOutputStream content = new ByteArrayOutputStream();
                                            
                                            // Starts as WRONG_URL, so a null or empty URL is
                                            // reported without trying a connection.
                                            connStatus = ConnectStatus.WRONG_URL;
                                            if ( urlString != null && !urlString.isEmpty()) {
                                                connStatus = downloadHttpFile(urlString, webTimeout, content
                                                                                , null );
                                            }
                                            switch(connStatus)
                                            {
                                                case SUCCEEDED:
                                                    // The downloaded body goes out raw as its own frame
                                                    // before the WebResponse; result keeps the send
                                                    // return value, and a value of 0 or more makes the
                                                    // WebResponse status 1.
                                                    result = sender.send(content.toByteArray(), (byte) -1);
                                                    break;
                                                case WRONG_URL:
                                                case CONNECTION_FAILED:
                                                case CANCELLED:
                                                    BufferingLogger.instance.severe("[Proxy] dealMessage() Failed to download file: " + connStatus.name());
                                                    break;
                                            }
                                        
                                            //---- reinit lastActivity
                                            //---- as called procedure has been lengthen
                                            lastActivityTime = System.currentTimeMillis();

                                            try
                                            {
                                            // Closing a ByteArrayOutputStream leaves its data
                                            // intact; the IOException branch only prints the
                                            // trace.
                                            content.close();
                                            }
                                            catch(IOException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        else
                                        {
                                            //---- Unknown MESSAGE_TYPE
                                            BufferingLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_TYPE: " + messageType);
                                        }
                                        
                                        // Sent in every WebRequest case, after the raw content
                                        // frame when there was one.
                                        responseMessage = new NepMessage();
                                        responseMessage.setField("MESSAGE_NAME", "WebResponse");
                                        responseMessage.setField("MESSAGE_TYPE", messageType);
                                        if ( result >= 0 )
                                        {
                                            responseMessage.setField("GLOBAL_STATUS", "1");
                                        }
                                        else
                                        {
                                            responseMessage.setField("GLOBAL_STATUS", "4");
                                        }
                                        
                                        //---- encode response message
                                        try
                                        {
                                            msg = responseMessage.data.getBytes("ISO-8859-1");
                                        }
                                        catch (UnsupportedEncodingException exn)
                                        {
                                            msg = responseMessage.data.getBytes();
                                        }
                                        
                                        
                                        //---- Send response message
                                        sender.send(msg, (byte) 4);
                                    }
                                    else
                                    {
                                        //---- Unknown MESSAGE_NAME
                                        BufferingLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_NAME: " + messageName);
                                    }
                                    
                                    BufferingLogger.instance.info("[Proxy] run() message handled");
                                }
                            }
                        }
                    }
                }
                finally
                {
                    messageLock.unlock();
                }
                // Runs after the lock is released, so send() and stop() can take messageLock
                // between passes.
                HexCodec.sleep(1);

            }
            while (stopRequested == false);

            BufferingLogger.instance.severe("[Proxy] run() Stopped");
        }
        catch (Exception exn)
        {
            // Outside the loop, so any exception reaching here ends the worker thread for good;
            // nothing restarts it.
            BufferingLogger.instance.severe("[Proxy] " + exn);
        }

        // Cleared so a later stop() skips the join.
        worker = null;
        
    }

    /**
     * Builds the NspProtocol on the given transport and starts the worker immediately, so frames
     * may be read before the constructor returns.
     */
    public InactivityMonitor(NetworkInterface transport, boolean hostMode)
    {
        this.sender = new NspProtocol(transport);
        this.transport = transport;
        secureMode       = false;
        stopRequested = false;

        worker = new Thread(this);
        worker.start();
    }

    /**
     * Shutdown order: flag the loop, then join the worker so it no longer touches the link. Next,
     * drop sender under messageLock so no send() is mid-call. Last, discard queued messages,
     * logging each one.
     */
    public final void stop()
    {
        if ( worker != null )
        {
            stopRequested = true;
            try
            {
                // Blocks until the current pass ends; a pass handling a web call can last the
                // request timeout plus one second.
                worker.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            worker = null;
        }
        
        messageLock.lock();
        if ( sender != null )
        {
            sender = null;
        }
        messageLock.unlock();

        clearPending();
    }

    /**
     * Runs stop() when the object is collected, then the superclass finalizer; any Throwable from
     * the latter is only logged.
     */
    @Override
    public final void finalize()
    {
        stop();
        try
        {
            super.finalize();
        }
        catch (Throwable ex)
        {
            BufferingLogger.instance.severe("[Proxy] finalize() " + ex);
        }
    }

    /**
     * Logs each still-queued message before emptying the queue, since those entries will no longer
     * reach receive().
     */
    private void clearPending()
    {
        for (NepMessage message : pendingMessages)
        {
            BufferingLogger.instance.severe("[Proxy] clearMessageVector() this message will never be read " + message.data);
        }
        pendingMessages.clear();
    }
    
    /**
     * Sends a caller's message. It returns the link's send result, 0 when an acknowledgement fails
     * or times out, or -1 when MESSAGE_NAME is missing or empty. Only a PosRequest waits for
     * acknowledgement; other names return right after the send.
     */
    public final int send(NepMessage message)
    {
        byte msg_rcv[], msg[];
        String value;

        int ret_code = 0;

        try
        {
            messageLock.lock();

            boolean payment = false;
            value = message.getField("MESSAGE_NAME");
            if (value != null && !value.isEmpty()) {
                if (value.contentEquals("PosRequest"))
                {
                    payment = true;
                    // A new PosRequest discards any queued responses, so receive() afterwards only
                    // returns traffic that arrives later.
                    clearPending();

                    // Changes the caller's message object, which still carries PROXY_V=1 after the
                    // call.
                    message.setField("PROXY_V", "1");  //  add PROXY_V=1 in the message
                }

                try
                {
                    msg = message.data.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException exn)
                {
                    msg = message.data.getBytes();
                }
                ret_code = sender.send(msg, (byte) 4);

                // Runs while the last send returned a positive value and no PosStatus has arrived.
                // Each read waits up to TIMEOUT_MS, and a null read sets ret_code to 0, which ends
                // the loop. The worker is locked out meanwhile, so every frame received here is
                // handled here.
                while ((ret_code > 0) && (payment == true))  // wait ack on payment
                {

                    msg_rcv = sender.receive(TIMEOUT_MS);
                    if (msg_rcv == null)
                    {
                        ret_code = 0;
                    }
                    else
                    {
                        NepMessage messRcv = new NepMessage();
                        try
                        {
                            messRcv.data = new String(msg_rcv, "ISO-8859-1");
                        }
                        catch (UnsupportedEncodingException exn)
                        {
                            messRcv.data = new String(msg_rcv);
                        }
                        value = messRcv.getField("MESSAGE_NAME");

                        // A PosStatus ends the wait: GLOBAL_STATUS "1" keeps the positive ret_code
                        // and refreshes lastActivityTime, while anything else returns 0.
                        if (value != null && value.contentEquals("PosStatus"))
                        {
                            payment = false;
                            value = messRcv.getField("GLOBAL_STATUS");
                            if (value != null && value.contentEquals("1"))
                            {
                                if (BufferingLogger.instance.isLoggable(Level.FINE))
                                {
                                    BufferingLogger.instance.fine("[Proxy] send() Message acknowledged");
                                }
                                lastActivityTime = System.currentTimeMillis();
                            }
                            else
                            {
                                ret_code = 0;
                                BufferingLogger.instance.severe("[Proxy] send() Message has not been acknowledged");
                            }

                        }
                        else if (value != null && value.contentEquals("PosResponse"))
                        {
                            // This PosResponse belongs to an earlier request and is acknowledged
                            // the same way the worker does. If its status was "1", the new request
                            // is dropped with 0, since the earlier one already succeeded.
                            // Otherwise the request is sent again and the loop keeps waiting with
                            // the new send result.
                            BufferingLogger.instance.severe("[Proxy] send() We received a response of an old request");
                            NepMessage msg_send = new NepMessage();
                            msg_send.setField("MESSAGE_NAME", "PosStatus");
                            msg_send.setField("MESSAGE_TYPE", messRcv.getField("MESSAGE_TYPE"));
                            msg_send.setField("MESSAGE_ID", messRcv.getField("MESSAGE_ID"));
                            msg_send.setField("GLOBAL_STATUS", "1");

                            try
                            {
                                sender.send(msg_send.data.getBytes("ISO-8859-1"), (byte) 4);
                            }
                            catch (UnsupportedEncodingException exn)
                            {
                                sender.send(msg_send.data.getBytes(), (byte) 4);
                            }
                            value = messRcv.getField("GLOBAL_STATUS");
                            if (value != null && value.contentEquals("1"))
                            {
                                BufferingLogger.instance.severe("[Proxy] send() The request was successful there is a doublon possibility");
                                ret_code = 0;
                            }
                            else
                            {
                                try
                                {
                                    ret_code = sender.send(message.data.getBytes("ISO-8859-1"), (byte) 4);

                                }
                                catch (UnsupportedEncodingException exn)
                                {
                                    ret_code = sender.send(message.data.getBytes(), (byte) 4);

                                }
                            }

                        }
                        else
                        {
                            // Any other frame is logged and dropped, not queued, and the loop
                            // waits again for a fresh TIMEOUT_MS.
                            BufferingLogger.instance.severe("[Proxy] send() wrong message received while waiting status. This message is lost forever...");
                        }

                    }

                }

            }
            else
            {
                BufferingLogger.instance.severe("[Proxy] send() wrong message as MESSAGE_NAME is mandatory");
                ret_code = -1;
            }
        }
        finally
        {
            messageLock.unlock();
        }
        return ret_code;
    }

    /**
     * Polls the queue until a message is found or HexCodec.hasElapsed(starTime, timeout) reports
     * the time is up. It returns 1 after copying the head's data into the caller's message, or 0
     * with the message untouched. A timeout of 0 skips the pause between polls.
     */
    public final int receive(NepMessage message, int timeout)
    {
        int ret_code = 0;

        long starTime = System.currentTimeMillis();

        do
        {
            pendingLock.lock();

            if (!pendingMessages.isEmpty())
            {
                // Takes the oldest entry, matching the order in which the worker appended them.
                NepMessage newMessage = pendingMessages.get(0);

                pendingMessages.remove(0);

                // Only data is copied; the caller supplies the NepMessage to fill.
                message.data = newMessage.data;

                ret_code = 1;
            }

            pendingLock.unlock();

            if ((ret_code == 0) && (timeout != 0))
                HexCodec.sleep(1);

        }
        while ((ret_code == 0) && HexCodec.hasElapsed(starTime, timeout) == false);

        return ret_code;

    }

    /**
     * Same dispatch as the worker loop's inline body, but for an already decoded message and with
     * the link passed in as sender2. It refreshes lastActivityTime on entry and does not itself
     * take messageLock or check stopRequested.
     */
    private void dealMessage(NspProtocol sender2, NepMessage message )
    {
        String value;
        byte msg[];
        String dataString;

        boolean zla;
        String url;
        String timeout;
        String data;
        int timeoutInt;
        NepWebClient client;
        byte[] in, out;
        
        //---- reinit lastActivity
        //---- if called from an EFT_REQUEST it allow keep alive lifetime
        lastActivityTime = System.currentTimeMillis();

        // get attributes
        String messageName = message.getField("MESSAGE_NAME");
        if ( messageName == null)
        {
            BufferingLogger.instance.severe("[Proxy] dealMessage() No MESSAGE_NAME !");
        }
        else if (messageName.contentEquals("PosStatus"))
        {
            BufferingLogger.instance.severe("[Proxy] dealMessage() PosStatus received by the proxy...");
        }
        else if (messageName.contentEquals("PosResponse") || messageName.contentEquals("EftRequest"))
        {
            // As in run(), a PosResponse is acknowledged with an echoed PosStatus before being
            // queued, while an EftRequest is only queued.
            if (messageName.contentEquals("PosResponse"))
            {
                // send PosStatus

                NepMessage posStatus = new NepMessage();

                posStatus.setField("MESSAGE_NAME", "PosStatus");

                posStatus.setField("MESSAGE_TYPE",  message.getField("MESSAGE_TYPE"));
                posStatus.setField("MESSAGE_ID",  message.getField("MESSAGE_ID"));
                posStatus.setField("GLOBAL_STATUS", "1");

                try
                {
                    msg = posStatus.data.getBytes("ISO-8859-1");
                }
                catch (UnsupportedEncodingException exn)
                {
                    msg = posStatus.data.getBytes();
                }
                sender2.send(msg, (byte) 4);

            }
            NepMessage copy = new NepMessage();

            copy.data = message.data;

            pendingLock.lock();
            pendingMessages.add(copy);
            pendingLock.unlock();
        }
        else if (messageName.contentEquals("SrvRequest"))
        {
            // Same payload rule as in run(): DATA takes precedence, and zla is set only when the
            // payload came from DATA_ZLA.
            zla = false;
            timeoutInt = TerminalConstants.DefaultTimeoutInMS;

            dataString = message.getField("MESSAGE_TYPE");
            url = message.getField("WEB_SERVICE_URL");
            timeout = message.getField("TIMEOUT");
            data = message.getField("DATA");
            if (data == null)
            {
                data = message.getField("DATA_ZLA");
                if (data != null) {
                    zla = true;
                }
            }
            srvMessageType = message.getField("SRV_MESSAGE_TYPE");
            if ( srvMessageType != null )
            {
                srvSubMessageType = message.getField("SRV_SUB_MESSAGE_TYPE");
                srvTrsStatus = message.getField("SRV_TRS_STATUS");
            }
            
            // Stays "4" unless the web call returns a non-null array.
            value = "4";
            NepMessage posServiceResponse = new NepMessage();

            posServiceResponse.setField("MESSAGE_NAME", "SrvResponse");
            posServiceResponse.setField("MESSAGE_TYPE", dataString);

            //---- if no messageType or bad messageType
            if ( (dataString == null) || !dataString.contentEquals("CallWS") )
            {
                BufferingLogger.instance.severe("[Proxy] dealMessage() bad MESSAGE_TYPE " + dataString);
            }
            else if ((url == null) || (timeout == null) || (data == null) )
            {
                BufferingLogger.instance.severe("[Proxy] dealMessage() mandatory parameter missing");
            }
            else
            {
                client = webServices.get(url);
                if (client == null)
                {
                    String[] serviceList = new String[1];
                    serviceList[0] = url;
                    
                    client = new NepWebClient(serviceList, 1, null, secureMode);
                    webServices.put(url, client);
                }
                try
                {
                    in = data.getBytes("ISO-8859-1");
                }
                catch (UnsupportedEncodingException exn)
                {
                    in = data.getBytes();
                }
                try
                {
                    // An unparsable TIMEOUT is logged and the default from TerminalConstants is
                    // kept.
                    timeoutInt = Integer.parseInt(timeout);
                }
                catch (Exception exn2)
                {
                    BufferingLogger.instance.severe("[Proxy] timeout " + timeout + " " + exn2);
                }
                try
                {
                    //---- reinit lastActivity
                    //---- as called procedure can wait
                    lastActivityTime = System.currentTimeMillis();
                    emptyResponse = false;
                    // A RuntimeException from the request thread falls to the catch below and
                    // leaves status 4; an empty array from an unfinished thread gives status 1
                    // with empty data.
                    out = sendWithTimeout(client, in, zla, timeoutInt);
                    //---- reinit lastActivity
                    //---- as called procedure can be lengthen
                    lastActivityTime = System.currentTimeMillis();
                    if (out != null)
                    {
                        if ( out.length == 0 ) {
                            emptyResponse = true;
                        }
                        data = new String(out, "ISO-8859-1");
                        if (zla)
                        {
                            posServiceResponse.setField("DATA_ZLA", data);
                        }
                        else
                        {
                            posServiceResponse.setField("DATA", data);
                        }
                        value = "1";
                    }
                }
                catch (Exception exn)
                {
                    BufferingLogger.instance.severe("[Proxy] dealMessage() " + exn);
                }
            }
            posServiceResponse.setField("GLOBAL_STATUS", value);
            try
            {
                msg = posServiceResponse.data.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException exn)
            {
                msg = posServiceResponse.data.getBytes();
            }
            
            //---- suspend inactivity tracking
            //---- while sending result
            lastActivityTime = 0;
            sender2.send(msg, (byte) 4);
            //---- 
            lastActivityTime = System.currentTimeMillis();
        }
        else if ( messageName.contentEquals("WebRequest"))
        {
            String messageType = message.getField("MESSAGE_TYPE");
            String timeoutString = message.getField("TIMEOUT");
            String urlString =  message.getField("URL");
            int result = -1;
            int webTimeout;
            
            
            NepMessage responseMessage;
            
            // Only HttpGet triggers a download; other types go straight to a WebResponse with
            // GLOBAL_STATUS 4.
            if ( messageType.contentEquals("HttpGet"))
            {
                try
                {
                    webTimeout = Integer.parseInt(timeoutString);
                }catch(Exception e){
                    // Same 3000 ms fallback as the worker loop.
                    webTimeout = 3000;
                }
                
        
                //---- suspend inactivity tracking
                //---- as called procedure can be lengthen
                lastActivityTime = 0;
                ConnectStatus connStatus;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                
                connStatus = ConnectStatus.WRONG_URL;
                if ( urlString != null && !urlString.isEmpty()) {
                    connStatus = downloadHttpFile(urlString, webTimeout, content
                                                    , null );
                }
                switch(connStatus)
                {
                    case SUCCEEDED:
                        // Raw body forwarded with (byte) -1, as in run(); a result of 0 or more
                        // turns the WebResponse status to 1.
                        result = sender2.send(content.toByteArray(), (byte) -1);
                        break;
                    case WRONG_URL:
                    case CONNECTION_FAILED:
                    case CANCELLED:
                        BufferingLogger.instance.severe("[Proxy] dealMessage() Failed to download file: " + connStatus.name());
                        break;
                }
            
                //---- reinit lastActivity
                //---- as called procedure has been lengthen
                lastActivityTime = System.currentTimeMillis();

                try
                {
                content.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                //---- Unknown MESSAGE_TYPE
                BufferingLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_TYPE: " + messageType);
            }
            
            responseMessage = new NepMessage();
            responseMessage.setField("MESSAGE_NAME", "WebResponse");
            responseMessage.setField("MESSAGE_TYPE", messageType);
            if ( result >= 0 )
            {
                responseMessage.setField("GLOBAL_STATUS", "1");
            }
            else
            {
                responseMessage.setField("GLOBAL_STATUS", "4");
            }
            
            //---- encode response message
            try
            {
                msg = responseMessage.data.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException exn)
            {
                msg = responseMessage.data.getBytes();
            }
            
            
            //---- Send response message
            sender2.send(msg, (byte) 4);
        }
        else
        {
            //---- Unknown MESSAGE_NAME
            BufferingLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_NAME: " + messageName);
        }
    }
    
    /**
     * Runs the web call on a RequestThread and waits at most timeout plus 1000 ms for it; for
     * timeout 2000 the join waits up to 3000 ms. A recorded error is rethrown wrapped in
     * RuntimeException. An unfinished thread is interrupted without waiting and an empty array is
     * returned. Otherwise the thread's response field is returned as is.
     */
    private byte[] sendWithTimeout(NepWebClient client, byte[] in, boolean zla, int timeout)
    {
        RequestThread t = new RequestThread(this, client, in, zla, timeout);

        t.start();
        try
        {
            t.join(timeout + 1000); // add a delta of 1 second
        }
        catch (InterruptedException exn)
        {
            // An interrupt only ends the wait early; the checks below still decide the result.
            BufferingLogger.instance.severe("send() Interrupted" + exn);
        }

        // The error check comes first, so a recorded error wins over both the finished and the
        // unfinished state.
        if (t.error != null)
        {
            BufferingLogger.instance.severe("send() Exception during sendWithTimeout " + t.error);
            throw new RuntimeException(t.error);
        }

        if (t.finished == false)
        {
            BufferingLogger.instance.severe("send() sending thread is blocked ? " + t.error);
            // blocked thread, we don't have any other choice than stopping it... 
            t.interrupt(); // we don't wait for the blocked thread
            return new byte[0];
        }

        return t.response;
    }
        
        /**
         * Chunk size for copying the HTTP body into the output stream.
         */
        private static final int BUFFER_SIZE = 4096;
    /** Progress listener of downloadHttpFile; every caller passes null. */
    interface DownloadListener<T> { }
    /**
     * Downloads urlStr into file, using timeout for both connecting and reading, and maps the
     * outcome to a ConnectStatus. It gives SUCCEEDED after the whole body is copied, WRONG_URL for
     * a malformed URL, and CONNECTION_FAILED for any I/O error or an HTTP status of 400 or above.
     * The finally block disconnects and closes the stream on every exit.
     */
    private static ConnectStatus downloadHttpFile(String urlStr, int timeout, ByteArrayOutputStream file,
                                                    @SuppressWarnings("rawtypes") DownloadListener listener)
    {
        BufferingLogger.instance.info("downloadHttpFile() url: " + urlStr + ";timeout: " + timeout);

        URL url;
        HttpURLConnection conn = null;
        InputStream in = null;
        ConnectStatus res;
        
        try
        {
            url = new URL(urlStr);

            if ( urlStr.toUpperCase().startsWith("HTTPS")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
            }else{

                conn = (HttpURLConnection) url.openConnection();
            }
            // For example, 3000 means a connect or a read that stalls for 3 s fails with an
            // IOException, which is reported as CONNECTION_FAILED.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.connect();
            
            // Statuses of 400 and up become an IOException so they share the CONNECTION_FAILED
            // path; lower codes fall through to reading the body.
            if(conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
            {
                throw new IOException();
            }
            else
            {
                BufferingLogger.instance.info("downloadHttpFile() Save reply into expected file");
                in = conn.getInputStream();
                
                int bufferSize = BUFFER_SIZE;
                byte[] buffer = new byte[bufferSize ];
                int i;
                
                // Copies until read returns -1; bytes written before a failure stay in file, but
                // the status is then CONNECTION_FAILED.
                while ((i = in.read(buffer)) != -1)
                {
                    file.write(buffer, 0, i);
                }
                
                // Returning here still runs the finally block.
                return ConnectStatus.SUCCEEDED;
            }
        } 
        catch (MalformedURLException e)
        {
            BufferingLogger.instance.severe("downloadHttpFile() Wrong web service URL: " + e.getMessage());
            res = ConnectStatus.WRONG_URL;
        } 
        catch (IOException e)
        {
            BufferingLogger.instance.severe("downloadHttpFile() Failed to connect to web service: " + e.getMessage());
            res = ConnectStatus.CONNECTION_FAILED;
        } 
        finally
        {
            // The connection is dropped before the stream is closed; a failure to close is only
            // logged.
            if(conn != null) conn.disconnect();
            try
            {
                if(in != null) in.close();
            }
            catch (IOException e)
            {
                BufferingLogger.instance.severe("downloadHttpFile() Failed to close IO streams");
            }
            
        }
        // Reached only from the catch blocks, each of which assigned res.
        return res;
    }
}// end of InactivityMonitor class
