package com.dorlerio.hostime;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;

@SuppressLint("NewApi")
public class ClipboardManager
{
	private static ClipboardManagerApi11 sClipboardManagerApi11;

	/**
	 * Definition of a callback that is invoked when the clipboard contents
	 * change. For example, this allows Activities to update the state of a copy
	 * UI component.
	 */
	public interface OnPrimaryClipChangedListener
	{
		public void onPrimaryClipChanged();
	}

	public static void init(Context context)
	{
		sClipboardManagerApi11 = new ClipboardManagerApi11(context);
	}

	public ClipboardManager()
	{
	}

	/**
	 * Returns the text of every item in the clipboard.
	 * 
	 * @return the item texts, or an empty array if the clipboard is empty or
	 *         not initialized
	 */
	public static CharSequence[] getText()
	{
		if (sClipboardManagerApi11 != null)
		{
			return sClipboardManagerApi11.getText();
		}
		return new String[0];
	}

	/**
	 * Replace the current clipboard contents with the given text.
	 * 
	 * @param text
	 *            The text you would like to place in the clipboard.
	 */
	public static boolean setText(String text)
	{
		if (sClipboardManagerApi11 != null)
		{
			return sClipboardManagerApi11.setText(text);
		}
		return false;
	}

	/**
	 * Start listening for clipboard contents changed fired events.
	 * 
	 * @param listener
	 *            A {@link OnPrimaryClipChangedListener} instance that will be
	 *            executed whenever the clipboard contents change.
	 */
	public static void startClipChangedMonitor(OnPrimaryClipChangedListener listener)
	{
		if (sClipboardManagerApi11 != null)
		{
			sClipboardManagerApi11.addPrimaryClipChangedListener(listener);
		}
	}

	/**
	 * Remove a prior listener added through startClipChangedMonitor.
	 */
	public static void stopClipChangedMonitor()
	{
		if (sClipboardManagerApi11 != null)
		{
			sClipboardManagerApi11.removePrimaryClipChangedListener();
		}
	}

	private static class ClipboardManagerApi11
	{
		private final android.content.ClipboardManager mClipboardManager;
		android.content.ClipboardManager.OnPrimaryClipChangedListener mListener;

		private ClipboardManagerApi11(Context context)
		{
			// 从系统服务中获取剪切板管理类
			mClipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		/**
		 * Returns the text of every item in the clipboard.
		 * 
		 * @return the item texts, or an empty array if there is no clip
		 */
		private CharSequence[] getText()
		{
			CharSequence[] strings = null;
			if (mClipboardManager.hasPrimaryClip())
			{
				// 通过getPrimaryClip方法取到ClipData对象
				ClipData clipData = mClipboardManager.getPrimaryClip();
				if (clipData != null)
				{
					int itemCount = clipData.getItemCount();
					if (itemCount > 0)
					{
						strings = new CharSequence[itemCount];
						for (int i = 0; i < itemCount; i++)
						{
							// 从ClipData对象中取出内容
							strings[i] = clipData.getItemAt(i).getText();
						}
						return strings;
					}
				}
			}
			return new String[0];
		}

		/**
		 * Replace the current clipboard contents with the given text.
		 * 
		 * @param text
		 *            The text you would like to place in the clipboard.
		 */
		private boolean setText(String text)
		{
			// 创建剪贴对象
			ClipData clipData = ClipData.newPlainText("zylabel", text);
			// 添加剪贴数据到系统剪贴板中
			mClipboardManager.setPrimaryClip(clipData);
			return true;
		}

		/**
		 * 添加剪切板的数据变化监听
		 * 
		 * @param listener
		 */
		private void addPrimaryClipChangedListener(final OnPrimaryClipChangedListener listener)
		{
			if (listener != null)
			{
				mListener = new android.content.ClipboardManager.OnPrimaryClipChangedListener()
				{

					@Override
					public void onPrimaryClipChanged()
					{
						if (listener != null)
						{
							listener.onPrimaryClipChanged();
						}
					}
				};
				mClipboardManager.addPrimaryClipChangedListener(mListener);
			}
		}

		/**
		 * 移除剪切板数据变化监听
		 */
		private void removePrimaryClipChangedListener()
		{
			if (mListener != null)
			{
				mClipboardManager.removePrimaryClipChangedListener(mListener);
				mListener = null;
			}
		}
	}

}
