/*
 * Bridges a host and the on-device input method by receiving newline-separated text commands,
 * either from a native channel or from UDP port 6020, and turning them into broadcasts or
 * clipboard writes. In UDP mode it also sends clipboard changes and input start/finish events back
 * to the host on UDP port 6022. The broadcast receiver and clipboard listener set static flags and
 * fields under lockObject and notify, and ClientThread waits on that lock and sends one batch per
 * wakeup. onCreate reads usePipe to choose which threads and monitors start.
 */
package com.dorlerio.hostime;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class DorlerioService extends Service{
	
	private static String LOG_TAG="dorlerio_hostime";
	private BroadcastReceiver mBroadReceiver;
	/**
	 * Set true under lockObject by the broadcast receiver and the clipboard listener; ClientThread
	 * waits for it and clears it, so it signals input events as well as clipboard changes.
	 */
	private static boolean s_clipboardchange=false;
	private static boolean s_bStartInput=false;
	private static boolean s_bFinishInput=false;
	/**
	 * Last text received from the host; the clipboard listener compares against it so text the
	 * host just set is not sent back to it.
	 */
	private static String s_ClipboardRecv="";
	private static String s_ClipboardSend="";
	/**
	 * Collects PART payloads until an END command joins them and resets it.
	 */
	private static String s_ClipboardPart="";
	private Handler handler;
	private static Object lockObject=new Object();
	InetAddress clientaddr;
	private DatagramSocket clientSocket;
	/**
	 * Shared receive buffer for both the native read and the UDP packet, so one message is limited
	 * to 4096 bytes.
	 */
	public byte[] buf_recv = new byte[4096];
	//check switch , use pipe or udp
	private boolean usePipe = true;
	
	static{
		try{			
			System.loadLibrary("hostime_jni");
		}catch(Exception err){
			Log.e(LOG_TAG, "failed to load native lib");
		}
	}
	
	//declare native function
    private native int nativeStartChannel();
    private native void nativeCloseChannel();
    private native boolean nativeWaitChannel();
    private native int nativeReadChannel(byte[] buf_recv);
    
	/**
	 * In UDP mode, startSocketServer fills the socket fields before starting the thread; pipe mode
	 * reads only through the native methods.
	 */
	class ServerThread implements Runnable {
		public InetAddress serverAddr;
		public DatagramSocket serverSocket;
		public DatagramPacket serverPacket;
		
		@Override
		public void run() {
			
			try {			
				// Runs until an exception escapes, which ends receiving for the life of the
				// service.
				while(true){
					
					String message = null;
					
					if(usePipe){
						// If the wait fails or the read returns 0 or less, message stays null and
						// the isEmpty check below skips it.
						boolean ret = nativeWaitChannel();
						if(ret){
							int len = nativeReadChannel(buf_recv);
							if(len > 0){
								message = new String(buf_recv, 0, len);
							}
						}
					}else{
						
						serverSocket.receive(serverPacket);
						
						message = new String(serverPacket.getData(), 0, serverPacket.getLength());
					}
					
					Log.d(LOG_TAG, "send packet string to IME serivce : " + message);

					if (!TextUtils.isEmpty(message)) {
						
						// Seeded with 1 so the loop runs at least once. For "A\nB", the first pass
						// handles "A" and leaves "B"; the second pass finds no newline (index -1),
						// handles "B" and exits. A newline at position 0 also gives index 0, so
						// the rest is handled as one line.
						int index = 1;
						
						// handle each newline-separated command
						while(index > 0){
							
							String msgline = message;
							index = message.indexOf('\n');
							if(index > 0){
								msgline = message.substring(0, index);
								message = message.substring(index + 1);
							}
														
							processMessage(msgline);
														
							// A trailing newline leaves an empty remainder, which must not be
							// dispatched as a command.
							if(message.isEmpty()){
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "UDP Server: Error!");
			} catch (Throwable e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "UDP Server: Error! 2");
			}
		}

	}
	    
	/**
	 * Single consumer of the shared flags; each wakeup sends either an input event command or the
	 * current clipboard text.
	 */
	class ClientThread implements Runnable{

		@Override
		public void run() {

			while(true)
			{
				String command="";
				byte[] buf_send;
				synchronized(lockObject){
					// The loop guards against spurious wakeups; an interrupt is logged and the
					// thread keeps waiting.
					while(!s_clipboardchange){
						try{
							lockObject.wait();
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
					s_clipboardchange=false;
				// If an input event flag is set, that wakeup sends only the event command, and
				// pending clipboard text is not sent then.
				if(!(s_bFinishInput||s_bStartInput)){
					try{
						// long clipboard text is sent in parts, the last one marked END
						if((s_ClipboardSend.length()+"RET_SET_CLIPBOARD_DATA:".length())>512)
						{
							ArrayList<String> arraylst=new ArrayList<String>();
							int nlen=s_ClipboardSend.length();
							int length="RET_SET_CLIPBOARD_DATA_PART:".length();
							int nSublen=512-length;
							do{
								String subInfo;
									if(nSublen > s_ClipboardSend.length())
									{
										nSublen=s_ClipboardSend.length();
										subInfo="RET_SET_CLIPBOARD_DATA_PART:"+s_ClipboardSend;
									}
									else
									{
										subInfo="RET_SET_CLIPBOARD_DATA_PART:"+s_ClipboardSend.substring(0,nSublen);
									}
									arraylst.add(subInfo);
									nlen=nlen-nSublen;
									if(nlen >0){
										// Shortens s_ClipboardSend to the unsent remainder, so
										// after the loop it holds only the last chunk.
										s_ClipboardSend=s_ClipboardSend.substring(nSublen,s_ClipboardSend.length());
									}
							}while(nlen>0);
							for(int j=0;j<arraylst.size();j++){
								command = arraylst.get(j);
								if(j==(arraylst.size()-1)){
									// The prefix contains no regex metacharacters, so replaceFirst
									// swaps only the leading label and marks the final chunk.
									command=command.replaceFirst("RET_SET_CLIPBOARD_DATA_PART:", "RET_SET_CLIPBOARD_DATA_END:");
								}
								buf_send = command.getBytes();
								Log.d(LOG_TAG,"UDP Client: Sending..."+command+"buflength = "+buf_send.length);
								// clientaddr is read at send time, so a later CMD_SET_HOST_IP
								// redirects this thread's packets.
								DatagramPacket clientPacket = new DatagramPacket(buf_send, buf_send.length, clientaddr, 6022);
								clientSocket.send(clientPacket);
							}	
						}
						else
						{
							command="RET_SET_CLIPBOARD_DATA:"+s_ClipboardSend;
							buf_send = command.getBytes();
							Log.d(LOG_TAG,"UDP Client: Sending..."+command+"buflength = "+buf_send.length);
							DatagramPacket clientPacket = new DatagramPacket(buf_send, buf_send.length, clientaddr, 6022);
							clientSocket.send(clientPacket);
						}
					}catch(IOException e){
						e.printStackTrace();
					}
				
				}
			    else {
					// If both flags are set, finish wins. Both are cleared, so one wakeup sends a
					// single command.
					if(s_bFinishInput){
						command ="CMD_FINISH_INPUT";
					}
					else{
						command ="CMD_START_INPUT";
					}
					s_bFinishInput=false;
		    		s_bStartInput=false;
		    		buf_send = command.getBytes();
					Log.d(LOG_TAG,"UDP Client: Sending..."+command+"buflength = "+buf_send.length);
					try {
						DatagramPacket clientPacket = new DatagramPacket(buf_send, buf_send.length, clientaddr, 6022);
						clientSocket.send(clientPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				}
			}
		}

	}
	private ServerThread serverThread=new ServerThread();
	private ClientThread clientThread=new ClientThread();

	@Override
	public IBinder onBind(Intent arg0) {
		// Started, not bound; callers get no binder.
		return null;
	}
	
	@Override
	public void onCreate(){
	    super.onCreate();
	    ClipboardManager.init(this);
	    
	    // Pipe mode starts only the receive thread. The client socket and its thread start here
	    // only in UDP mode, or later through CMD_SET_HOST_IP.
	    if(usePipe){
		    int ret = nativeStartChannel();
		    // A return value of 0 from the native start is treated as success.
		    if(ret == 0){
		        new Thread(serverThread).start();
		    }else{
				Log.d(LOG_TAG, "failed to create channel");	    	
		    }
	    }else{
			startSocketServer();
			startSocketClient();
			startMonitorClipboard();
	    }

	    //register receiver for input start/finish broadcasts
	    mBroadReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {	
	         // Holding the same lock as ClientThread keeps the flag writes and notifyAll
	         // consistent with its wait loop.
	         synchronized(lockObject){
	       	 if("com.dorlerio.hostime.action.INPUT_FINISH".equalsIgnoreCase(intent.getAction()))
	       	 {
	       		 s_bFinishInput=true;
	       	 }else if("com.dorlerio.hostime.action.INPUT_START".equalsIgnoreCase(intent.getAction()))
	       	 {
	       		 s_bStartInput=true;
	       	 }
	   	 	Log.e("dorlerio","s_bStartInput:"+s_bStartInput+" s_bFinishInput:"+s_bFinishInput);
	   	 	// Wakes the consumer only when one of the two listed actions set a flag.
	   	 	if(s_bStartInput||s_bFinishInput){
				s_clipboardchange=true;
				lockObject.notifyAll();
	   	 	}
	         }
	        }
	   };
	   IntentFilter filter=new IntentFilter();
	   filter.addAction("com.dorlerio.hostime.action.INPUT_FINISH");
	   filter.addAction("com.dorlerio.hostime.action.INPUT_START");
	   registerReceiver(mBroadReceiver, filter);
	   
	   handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onDestroy(){
		
		// Closing the native channel makes the blocked native wait in ServerThread return.
		if(usePipe){
			nativeCloseChannel();
		}
	    
	    ClipboardManager.stopClipChangedMonitor();
	    unregisterReceiver(mBroadReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void startMonitorClipboard(){
	     //monitor clip data
		Log.d(LOG_TAG, "clipboard data startClipChangedMonitor.");
	     ClipboardManager.startClipChangedMonitor(new ClipboardManager.OnPrimaryClipChangedListener() {
	         @Override
	         public void onPrimaryClipChanged() {
	        	 	String clipboardSend = "";
					Log.d(LOG_TAG, "clipboard data change.");
		        	 
	        	 	try {
	        	 		
						CharSequence[] clipboardContents = ClipboardManager.getText();
						
						// Takes the first non-empty item of the clip.
						if( clipboardContents != null && clipboardContents.length > 0){
							for(CharSequence chars : clipboardContents ){
								
								if(!TextUtils.isEmpty(chars)){
									clipboardSend = chars.toString();
								    break;
								}
							}
					    }
				        
						// Skips empty text and text equal to the last value from the host, so a
						// host-set clipboard does not loop back.
						if(!clipboardSend.equals("") && !clipboardSend.equals(s_ClipboardRecv))
						{
							synchronized(lockObject){
								s_ClipboardSend = clipboardSend;
								s_clipboardchange=true;
								lockObject.notifyAll();
							}
						}
						Log.d(LOG_TAG,"clipboard send ="+clipboardSend+"clipboard recv ="+s_ClipboardRecv);
	        	 	} catch (Exception e) {
	        	 		e.printStackTrace();
	        	 	}
				}	         
	     });
	}	
	
	//start socket client
	public void startSocketClient(){

		try {
			clientaddr = InetAddress.getByName(Constant.CLIENTIP);
			
			if(clientaddr == null){
				Log.d(LOG_TAG, "initialize client socket failed.");
				return;
			}
			
			// Creates at most one socket and thread; repeat calls only update clientaddr above.
			if(clientSocket != null){
				return;
			}
			
			clientSocket = new DatagramSocket();
			Log.d(LOG_TAG,"Client socket inited...");
			new Thread(clientThread).start();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// start socket server 
	public void startSocketServer(){
		
		try {
			// The wildcard address binds port 6020 on every interface.
			serverThread.serverAddr = InetAddress.getByName("0.0.0.0");
			
			if(serverThread.serverAddr == null){
				Log.d(LOG_TAG, "initialize server socket failed.");
				return;
			}
		
			Log.d(LOG_TAG, "init local ip addr: " + serverThread.serverAddr.toString());
		
			serverThread.serverSocket = new DatagramSocket(6020,serverThread.serverAddr);
			// Wraps buf_recv; receive() resets the packet length each time, and a longer datagram
			// is truncated to 4096 bytes.
			serverThread.serverPacket = new DatagramPacket(buf_recv, buf_recv.length);
			
			Log.d(LOG_TAG, "Server socket inited...");
			new Thread(serverThread).start();
		} catch (SocketException e) {
				e.printStackTrace();
		} catch (Throwable e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Splits at the first colon only: "CMD_SIMULATE_KEY:a:b" gives "CMD_SIMULATE_KEY", and a
	 * string without a colon is returned whole.
	 */
	public String getASCIICommandText(String value)
	{
		String retValue = null;
		
		try{
			retValue = value.split(":",2)[0];
			
		}catch(Exception err){ 
			err.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Returns everything after the first colon, including later colons ("K:a:b" gives "a:b"), or
	 * null when there is no colon.
	 */
	public String getASCIICommandArgText(String value)
	{
		String retValue = null;
		
		try{
			String[] cmdArray = value.split(":",2);
			
			if(cmdArray.length > 1){
				retValue = cmdArray[1];
			}
			
		}catch(Exception err){ 
			err.printStackTrace();
		}
		
		return retValue;
	}
	
	/**
	 * Commands are matched case-insensitively; an unknown command sends the whole line as input
	 * text.
	 */
	void processMessage(final String message){

		String cmd = getASCIICommandText(message);
		// LEFT and RIGHT build the same broadcast with only the argument, so receivers cannot tell
		// them apart by command.
		if("CMD_SIMULATE_LEFT".equalsIgnoreCase(cmd)){
			Intent localIntent = new Intent();
			localIntent.setAction("com.dorlerio.hostime.action.LEFT_RIGHT");
			localIntent.putExtra("input_content", getASCIICommandArgText(message));

			// Only receivers holding Constant.PERMISSION_INPUT get these broadcasts.
			sendBroadcast(localIntent, Constant.PERMISSION_INPUT);
		}else if("CMD_SIMULATE_RIGHT".equalsIgnoreCase(cmd)){
			Intent localIntent = new Intent();
			localIntent.setAction("com.dorlerio.hostime.action.LEFT_RIGHT");
			localIntent.putExtra("input_content", getASCIICommandArgText(message));

			sendBroadcast(localIntent, Constant.PERMISSION_INPUT);
		}else if("CMD_SET_CLIPBOARD_DATA".equalsIgnoreCase(cmd)){
			// s_ClipboardRecv is set before setText, so the clipboard listener sees equal text and
			// does not send it back.
			s_ClipboardRecv = getASCIICommandArgText(message);
			Log.d(LOG_TAG,"mClipboardRecv = " + s_ClipboardRecv);
			if(!s_ClipboardRecv.equals(""))
		    	{
		    		ClipboardManager.setText(s_ClipboardRecv);
		    	}
		}else if("CMD_SET_CLIPBOARD_DATA_PART".equalsIgnoreCase(cmd)){
				Log.d(LOG_TAG,"mClipboardRecv sub = " + getASCIICommandArgText(message));
				s_ClipboardPart += getASCIICommandArgText(message);
		}else if("CMD_SET_CLIPBOARD_DATA_END".equalsIgnoreCase(cmd)){
			// Joins the stored parts with the final payload and resets the buffer for the next
			// multi-part transfer.
			s_ClipboardRecv = s_ClipboardPart + getASCIICommandArgText(message);
			s_ClipboardPart = "";
			Log.d(LOG_TAG,"mClipboardRecv = " + s_ClipboardRecv);
			if(!s_ClipboardRecv.equals(""))
		    	{
		    		ClipboardManager.setText(s_ClipboardRecv);
		    	}
		}else if("CMD_SIMULATE_KEY".equalsIgnoreCase(cmd)){
			String key = getASCIICommandArgText(message);
			Intent localIntent = new Intent();
			localIntent.setAction("com.dorlerio.hostime.action.INPUT");
			localIntent.putExtra("input_content", key);
			sendBroadcast(localIntent, Constant.PERMISSION_INPUT);
		}else if("CMD_SET_HOST_IP".equalsIgnoreCase(cmd)){
			// Trims the argument, stores it in Constant.CLIENTIP for startSocketClient, and starts
			// the client if it is not running yet.
			String targetip = getASCIICommandArgText(message).trim();
			Constant.CLIENTIP = targetip;
			startSocketClient();
		}else{
			Intent localIntent = new Intent();
			localIntent.setAction("com.dorlerio.hostime.action.INPUT");
			localIntent.putExtra("input_content", message);
		       
			sendBroadcast(localIntent, Constant.PERMISSION_INPUT);
		}
	}
}
