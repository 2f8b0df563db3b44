/*
 * An input method that commits text and cursor moves received by broadcast into the focused field,
 * and announces input sessions by broadcast. onCreate registers a permission-guarded receiver,
 * starts DorlerioService and builds a main-looper handler. onStartInput and onShowInputRequested
 * broadcast IME_START with the field's input type, and onStartInput also arms a 400 ms delayed
 * message that later broadcasts INPUT_START or INPUT_FINISH. Hardware keys are turned into
 * characters using tracked meta state and committed directly.
 */
package com.dorlerio.hostime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class DorlerioIme extends InputMethodService {

	private static String LOG_TAG = "dorlerio_hostime";
	
	static DorlerioIme currentIME = null;
	
	private String inputContent = "";
	private String unKnowKey = "\\ufffd\\ufffd";
	private Handler mHandler = null;
	private boolean isInputTypeSend = true;
	private int inputType;
	
	public DorlerioIme()
	{
		super();
		Log.d(LOG_TAG, "DorlerioIme()...");
	}

	private BroadcastReceiver mBroadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(LOG_TAG, "DorlerioIme received ACTION_IME_INPUT bdcast");
			Log.d(LOG_TAG, "DorlerioIme received ACTION_IME_INPUT  " + intent.getStringExtra("input_content"));

			// A placeholder that each committing branch overwrites; when the intent has no extras,
			// nothing is committed.
			inputContent = "Dorlerio default code.";
			
			Bundle bundle = intent.getExtras();
			
			if (bundle != null)
			{
				String action = intent.getAction();
				
				if (!"com.dorlerio.hostime.action.INPUT_FINISH".equalsIgnoreCase(action)
						&& !"com.dorlerio.hostime.action.INPUT_START".equalsIgnoreCase(action))
				{
					// LEFT_RIGHT carries a key code string for setInputDir; every other action's
					// input_content is committed as text.
					if ("com.dorlerio.hostime.action.LEFT_RIGHT".equalsIgnoreCase(action))
					{
						inputContent = intent.getStringExtra("input_content");
						setInputDir(inputContent);
					} 
					else
					{
						inputContent = intent.getStringExtra("input_content");
						setInputText(inputContent);
					}
				}
			}
		}
	};

	protected void setInputDir(String dirString)
	{
		InputConnection inputConnection = getCurrentInputConnection();

		if (inputConnection == null)
		{
			Log.d(LOG_TAG, "this is an error pos");
		} 
		else if (dirString.equalsIgnoreCase("37"))  //LEFT
		{
			// The length of all text before the cursor is the cursor offset, e.g. "abc|" gives 3,
			// so the selection moves to 2; the length check stops a cursor at 0 going to -1.
			CharSequence charseq = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 1);
			if (charseq != null && charseq.length() > 0)
				inputConnection.setSelection(charseq.length() - 1, charseq.length() - 1);
		} 
		else if (dirString.equalsIgnoreCase("39"))  //RIGHT
		{
			// Moves the cursor one place past its current offset, e.g. from 3 to 4; codes other
			// than "37" and "39" do nothing.
			CharSequence charseq = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 1);

			if (charseq != null)
				inputConnection.setSelection(charseq.length() + 1, charseq.length() + 1);
		}
	}

	/**
	 * Reports the input type as a decimal string in the input_status extra.
	 */
	public void noticeInputStart(String type) {
		Intent intent = new Intent();
		intent.setAction("com.dorlerio.hostime.action.IME_START");
		intent.putExtra("input_status", type);
		Log.d(LOG_TAG, "noticeInputStart cmd:" + type);
		sendBroadcast(intent);
	}

	public void onBindInput() {
		super.onBindInput();
	}

	/**
	 * Main initialization of the input method component.
	 */
	@Override
	public void onCreate() 
	{
		Log.d(LOG_TAG, "DorlerioIme is created...");
		IntentFilter fil = new IntentFilter();
		fil.addAction("com.dorlerio.hostime.action.INPUT");
		fil.addAction("com.dorlerio.hostime.action.LEFT_RIGHT");
		// Only senders holding PERMISSION_INPUT have their broadcasts delivered to mBroadReceiver.
		registerReceiver(mBroadReceiver, fil, Constant.PERMISSION_INPUT, null);
		
		Intent intent = new Intent(DorlerioIme.this, DorlerioService.class);
        startService(intent);
        
		// The main looper makes handleMessage run on the same thread as the service callbacks that
		// share isInputTypeSend and inputType.
		mHandler = new MyHandler(getMainLooper());
		
		super.onCreate();
		
		currentIME = this;
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "DorlerioIme is destroyed....");
		
		// Matches the registration in onCreate so the receiver is not left registered after
		// destruction.
		unregisterReceiver(mBroadReceiver);
		
		currentIME = null;
		
		super.onDestroy();
	}

	/**
	 * Packed shift/alt state carried between key events by MetaKeyKeyListener; cleared in
	 * onStartInput unless the input is restarting.
	 */
	private long mMetaState;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Returning false leaves the back key to the system.
			return false;
		}
		
		if (event.isShiftPressed()) {
			Log.d(LOG_TAG, " Pressed");
		}
		
		// Records modifier presses so getUnicodeChar applies them, e.g. 'a' with shift gives 'A';
		// adjustMetaAfterKeypress then drops one-shot modifiers.
		mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, event);
        int meta = MetaKeyKeyListener.getMetaState(mMetaState);
        int code = event.getUnicodeChar(meta);

        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        
        InputConnection ic = getCurrentInputConnection();
        // Code 0 means a non-printing key; tab and enter are also passed to super so they arrive
        // as key events instead of committed characters.
        if(code != 0 && ic != null && keyCode != KeyEvent.KEYCODE_TAB && keyCode != KeyEvent.KEYCODE_ENTER)
        {
        	String str = String.valueOf((char)code);
        	getCurrentInputConnection().commitText(str, 1);
        }
        else
        {
        	if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)
        	{
        		// Shift keys are consumed here
        	}
        	else
        	{
        		
        		return super.onKeyDown(keyCode, event);
        	}
        }
        
        return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			return false;
		}
		
        mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState, keyCode, event);
        int meta = MetaKeyKeyListener.getMetaState(mMetaState);
        int code = event.getUnicodeChar(meta);
        
        InputConnection ic = getCurrentInputConnection();

        // Mirrors onKeyDown: keys committed as text and shift keys are consumed on release too, so
        // the editor never sees an unmatched key up.
        if (((code == 0) || ic == null || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)
                && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
        {
        	return super.onKeyUp(keyCode, event);
        }
        
        return true;
	}

	 @Override
	public boolean onShowInputRequested(int flags, boolean configChange) 
	 {
	 	noticeInputStart(Integer.toString(getCurrentInputEditorInfo().inputType));

	 	return super.onShowInputRequested(flags, configChange);
	 }
	
	 @Override
	 public void hideWindow() 
	 {
		 super.hideWindow();
		 
		 Log.d("dorlerio" ,"hideWindow");
		 
		 // Tells listeners the input session ended whenever the window hides.
		 Intent intent = new Intent();
		 intent.setAction("com.dorlerio.hostime.action.INPUT_FINISH");
		 sendBroadcast(intent);
	 }
 
	 @Override
	 public void onStartInput(EditorInfo attribute, boolean restarting) 
	 {	
		 noticeInputStart(Integer.toString(attribute.inputType));
		 
		 super.onStartInput(attribute, restarting);
		 
		 if (!restarting)
		 {
			 mMetaState = 0;
		 }
		 
		 inputType = attribute.inputType;
		 
		 // Debounce: only one delayed message is pending at a time, and later calls within 400 ms
		 // just update inputType, so two starts 100 ms apart give a single report using the second
		 // type.
		 if (isInputTypeSend == true)
		 {
			 isInputTypeSend = false;
			 mHandler.sendEmptyMessageDelayed(0, 400);
		 }
	 }
		
	public void setInputText(String inputStr)
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) 
		{
			Log.d(LOG_TAG, "this is an error pos");
		} 
		else 
		{
			// A cursor position of 1 places the cursor right after the committed text.
			ic.commitText(inputStr, 1);
		}
	}
	 
	class MyHandler extends Handler 
	{

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				// Re-arms the debounce so the next onStartInput schedules a new report.
				isInputTypeSend = true;
				Log.e("dorlerio", "inputType:" + inputType);
				// TYPE_NULL marks a field with no text editing, so INPUT_FINISH is sent instead of
				// INPUT_START.
				if (inputType == InputType.TYPE_NULL)
				{
					Intent intent = new Intent();
					intent.setAction("com.dorlerio.hostime.action.INPUT_FINISH");
					sendBroadcast(intent);
					break;
				}
				Intent intent1 = new Intent();
				intent1.setAction("com.dorlerio.hostime.action.INPUT_START");
				sendBroadcast(intent1);
				break;
			default:
				break;
			}
		}

	}
}
