/*
 * Serves one accepted socket on its own thread: it sets a read timeout, creates a SyncroProtocol
 * with the configured credentials, sends the greeting produced by processInput(null), then reads
 * lines and writes replies. The loop ends when the client closes the stream or the protocol
 * answers "Bye", and the socket is then closed. A read timeout or any other IOException also ends
 * the session, with the socket closed, and the optional StatusListener is told of each outcome.
 */
package it.pelnovex.passwordid.syncro;

import it.pelnovex.common.logger.LogFacade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/*
 * Classe che gestisce il lato server del protocollo di sincronizzazione
 */
public final class SyncroServerThread extends Thread {

	private Socket socket = null;
	private StatusListener callback = null;
	private String username = "demo";
	private String password = "password";
	/**
	 * Read timeout in milliseconds; the constructor always replaces this default.
	 */
	private int timeout = 5000;
	
	/**
	 * Costruttore
	 * @param socket
	 * @param callback
	 * @param username
	 * @param password
	 * @param timeoutComunicazione
	 */
	public SyncroServerThread(Socket socket,
							StatusListener callback,
							String username, 
							String password,
							int timeoutComunicazione
							) 
		{
		super("SyncroMultiServerThread");
		LogFacade.info("SyncroMultiServerThread:SyncroMultiServerThread timeoutComunicazione = "+timeoutComunicazione);
		this.socket = socket;
		this.callback = callback;
		this.username = username;
		this.password = password;
		this.timeout = timeoutComunicazione;
    }
     
     
	/**
	 * Metodo eseguito dalla classe Thread
	 */
    @Override
    public final void run() {
    	LogFacade.info("SyncroMultiServerThread::run");
    	//imposto un timeout  
    	try {
    		
    		// Each readLine blocks for at most this long; expiry throws SocketTimeoutException,
    		// handled in the first catch.
    		socket.setSoTimeout(this.timeout);
    		
    		SocketAddress sa = socket.getRemoteSocketAddress();
    		LogFacade.info("Connessione instaurata per la sincronizzazione con "+sa.toString());
    		if(this.callback!=null)
    			callback.emitInfo("Connessione instaurata per la sincronizzazione con "+sa.toString());
   			// Autoflush makes each println send at once, so the client sees every reply before its
   			// next line is read.
   			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        	BufferedReader in = new BufferedReader(
                	new InputStreamReader(
                	socket.getInputStream()));
        	String inputLine;
        	String outputLine;
        	SyncroProtocol protocol = new SyncroProtocol(this.username,this.password);
        	// The null first input gets the state-0 prompt, so the server speaks first.
        	outputLine = protocol.processInput(null,callback);
        	out.println(outputLine);
        	out.flush();
        	while ((inputLine = in.readLine()) != null) {
            	outputLine = protocol.processInput(inputLine,callback);
            	// Null replies, as for lines collected during a put, send nothing back.
            	if(outputLine!=null){
            		out.println(outputLine);
		        	// Only a reply exactly equal to "Bye" ends the loop.
		        	if (outputLine.equals("Bye")){
		        		LogFacade.info("SyncroMultiServerThread chiudo socket");
		            	break;
		        	}
            	}
        	}
        	// Also reached when readLine returns null because the client closed its side.
        	out.close();
        	in.close();
        	socket.close();
        	LogFacade.info("Connessione chiusa con "+sa.toString());
        	if(this.callback!=null)
        		callback.emitError("Sincronizzazione conclusa con "+sa.toString());
     
    	} catch (SocketTimeoutException e) {
        	LogFacade.warn("Sincronizzazione conclusa con errore timeout");
        	if(this.callback!=null)
        		callback.emitError("Sincronizzazione conclusa con errore timeout");
            try {
        		// Errors while closing after a failure are ignored so that the thread can end.
        		socket.close();
        	} catch (IOException ecp) {
        	}
		}catch (IOException e) {
			if(this.callback!=null)
        		callback.emitError("Sincronizzazione conclusa con errore ");
        	LogFacade.errorDefault(e.getMessage());
			try {
        		socket.close();
        	} catch (Exception ecp) {
        	}
        }
    }
}
