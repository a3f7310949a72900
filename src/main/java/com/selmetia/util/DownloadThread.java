/*
 * Downloads one URL to a file on its own thread. After the whole body is written, it passes the
 * file path to the listener's onImageSelected. The file is created if missing and then overwritten
 * in 1 KB chunks. The callback runs on this background thread, so any UI work in it must be posted
 * to the main thread.
 */
package com.selmetia.util;

import com.selmetia.fragments.PictureDialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

class DownloadThread extends Thread
{
	private final String filePath;
	private final String sourceUrl;
	private final PictureDialogListener listener;
	
	DownloadThread(String filePath,String source,PictureDialogListener listener)
	{
		super();
		this.filePath = filePath;
		this.sourceUrl = source;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		super.run();
		
		File file = new File(filePath);
		InputStream inputStream;
		
		try
		{
			if(!file.exists())
			{
				file.createNewFile();
			}
			inputStream = BitmapUtils.openUrlStream(sourceUrl);
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);
			
			byte[] buffer = new byte[1024];
			int len = 0;
			
			while ((len = inputStream.read(buffer)) != -1)
			{
				fileOutputStream.write(buffer,0,len);
				fileOutputStream.flush();
			}
			
			fileOutputStream.close();
			inputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// a failed download is not handed on as a picture
			return;
		}
		
		if(listener!=null)
		{
			listener.onImageSelected(filePath);
		}
	}
}
