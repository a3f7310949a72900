/*
 * Decodes, downsamples and JPEG-compresses local images, builds Universal Image Loader display
 * options for each ImageType, and starts URL downloads. compressBitmap first asks
 * calculateSampleSize for a divisor based on the file's bounds, then decodes and compresses,
 * doubling the divisor after each OutOfMemoryError. decodeSampledBitmap does the same for a file
 * or a resource, using computeSampleSize. getThumbnailBase64 chains compressBitmap with Base64 to
 * produce a small inline thumbnail. downloadFile hands the work to DownloadThread, which reads
 * through openUrlStream and reports the saved path to the listener.
 */
package com.selmetia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selmetia.HowfarApplication;
import com.selmetia.R;
import com.selmetia.fragments.PictureDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.util.Base64;

public class BitmapUtils
{
	/**
	 * Avatars are cached in memory and on disk, thumbnails only in memory, and chat images only on
	 * disk with no placeholder (resource id 0). Any other type, including TYPE_POST and null, goes
	 * in both caches. One placeholder serves for an empty URI, for loading and for failure.
	 * RGB_565 uses less memory per pixel than ARGB_8888, and EXIF orientation is applied.
	 */
	public static DisplayImageOptions buildDisplayOptions(ImageType imageType)
	{
		boolean cacheInMemory = false;
		boolean cacheOnDisk = false;
		int imageResourceId = 0;
		if(imageType==ImageType.TYPE_AVATAR)
		{
			imageResourceId = R.drawable.dummy;
			cacheInMemory = true;
			cacheOnDisk = true;
		}
		else if(imageType==ImageType.TYPE_THUMBNAIL)
		{
			imageResourceId = R.drawable.dummy_post; 
			cacheInMemory = true;
		}
		else if(imageType==ImageType.TYPE_CHAT)
		{
			cacheInMemory = false;
			cacheOnDisk = true;
		}
		else
		{
			imageResourceId = R.drawable.dummy_post; 
			cacheInMemory = true;
			cacheOnDisk = true;
		}
		return new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(cacheInMemory)
		.cacheOnDisk(cacheOnDisk)
		.considerExifParams(true)
		.showImageForEmptyUri(imageResourceId)
		.showImageOnLoading(imageResourceId)
		.showImageOnFail(imageResourceId)
		.build();
	}
	
	/**
	 * Returns JPEG bytes of the image at imagePath. For avatars, sampleSize is the maximum side in
	 * pixels, not a divisor, and 0 or -1 means 200. Quality is 10 for thumbnails, 60 for avatars
	 * and 90 otherwise. An Exception, such as decodeFile returning null so the width read fails,
	 * ends the loop and returns whatever the stream holds, usually an empty array.
	 */
	public static byte[] compressBitmap(Context context,String imagePath,ImageType imageType,int sampleSize)
	{
		Bitmap bitmap = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		boolean retry = true;
		
		sampleSize = calculateSampleSize(context,imagePath,imageType,sampleSize);
		Logger.logInfo("using sample="+sampleSize);
		
		int quality = 90;
		if(imageType==ImageType.TYPE_THUMBNAIL)quality=10;
		else if(imageType==ImageType.TYPE_AVATAR)quality=60;
		
		while(retry)
		{
			try
			{
				bitmapFactoryOptions.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeFile(imagePath,bitmapFactoryOptions);
				
				Logger.logInfo("final image width/height:" + bitmap.getWidth() + "/" + bitmap.getHeight());
				
				bitmap.compress(Bitmap.CompressFormat.JPEG,quality,byteArrayOutputStream);
				bitmap.recycle();
				retry = false;
			}
			catch(Exception e)
			{
				retry = false;
			}
			catch(OutOfMemoryError e)
			{
				// On OutOfMemoryError the divisor doubles and decoding repeats. Starting at 3, the
				// tries run 3, 6, 12, 24, 48, and an error at 48 (at least 32) ends the retries.
				System.gc();
				if(sampleSize>=32)retry = false;
				// retry with a smaller image
				sampleSize *= 2;
			}
		}
		
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Decodes the file when filePath is non-empty, otherwise the resource, scaled so its longer
	 * side roughly fits width by height. Returns null when neither is given. The first pass only
	 * fills outWidth and outHeight, so the bitmap it returns is discarded.
	 */
	public static Bitmap decodeSampledBitmap(String filePath,int resourceId,int width,int height) {
		if((filePath==null||filePath.length()==0)&&resourceId<1)return null;
		Bitmap bitmap = null;
		boolean isFile = !(filePath==null||filePath.length()==0);
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    if(isFile)
	    	bitmap = BitmapFactory.decodeFile(filePath,options);
	    else
	    	bitmap = BitmapFactory.decodeResource(HowfarApplication.appContext.getResources(),resourceId,options);
	    options.inJustDecodeBounds = false;
	    // Calculate inSampleSize
	    int sampleSize = computeSampleSize(options, width, height);

	    boolean retry = true;
	    bitmap = null;
	    
	    while(retry)
	    {
		    try
		    {
		    	Logger.logInfo("using sample:"+sampleSize);
		    	options.inSampleSize = sampleSize;
		    	if(isFile)
		    		bitmap = BitmapFactory.decodeFile(filePath, options);
		    	else
		    		bitmap = BitmapFactory.decodeResource(HowfarApplication.appContext.getResources(),resourceId,options);
		    	retry = false;
		    }
		    catch (Exception e)
			{
		    	
			}
			catch (OutOfMemoryError t)
			{
				System.gc();
				// This is the same doubling retry as compressBitmap, but it gives up once an error
				// occurs at a divisor of 16 or more.
				if(sampleSize>=16)retry = false;
				sampleSize *= 2;
			}
	    }
	    return bitmap;
	}
	
	/**
	 * Divides the longer side by the matching target, using integer division. A 4000x3000 image
	 * with width 1000 gives 4000/1000 = 4. A side already within its target gives 1, and -1 in
	 * either target turns scaling off.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int width,int height)
	{
		int sampleSize = 1;
	    final int actualHeight = options.outHeight;
	    final int actualWidth = options.outWidth;
	    
	    if(width==-1||height==-1)return 1;

        if (actualHeight > actualWidth)
        {
            // Image is taller than it is wide
            if (actualHeight > height)
            {
                sampleSize = actualHeight / height;
            }
        }
        else if (actualWidth > actualHeight)
        {
            // Image is wider than it is tall
            if (actualWidth > width)
            {
                sampleSize = actualWidth / width;
            }
        }
        else
        {
            // Image is equal height and width
            if (actualHeight > height)
            {
                sampleSize = actualHeight / height;
            }
        }
	    return sampleSize;
	}
	
	/**
	 * Chooses the divisor from the file bounds and a maximum side: 768 for posts, 200 for
	 * thumbnails and chat, and for avatars the caller's sampleSize unless it is 0 or -1. A
	 * 3000x2000 post gives 3000/768 = 3. Any failure leaves the divisor at 1.
	 */
	private static int calculateSampleSize(Context context,String imagePath,ImageType imageType,int sampleSize)
	{
		int inSampleSize = 1;
        int maxDimension = 200;
        
        if(imageType==ImageType.TYPE_AVATAR)
        {
        	if(sampleSize!=0&&sampleSize!=-1)
        	{
        		maxDimension = sampleSize;
        	}
        }
        else if(imageType==ImageType.TYPE_POST)
        {
        	maxDimension = 768;
        }
        
        try
        {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imagePath,options);
	        int width = options.outWidth;
	        int height = options.outHeight;
	        
	        Logger.logInfo("Image Width/Height="+width+"/"+height);
	        
            if (width >= height && width > maxDimension)
            {
            	inSampleSize = width / maxDimension;
            }
            else if(height >= width && height > maxDimension)
            {
               inSampleSize = height / maxDimension;
            }
        }
        catch(Exception e)
        {
        	
        }
		return inSampleSize;
	}
	
	public static String getDefaultImagePath()
	{
		return StorageUtil.getFilesDir()+File.separator+"dp.jpg";
	}
	
	public static void downloadFile(PictureDialogListener listener,String source,String filePath)
	{
		new DownloadThread(filePath,source,listener).start();
	}
	
	/**
	 * Blocks until the response arrives. The caller owns the returned stream and must close it.
	 */
	static InputStream openUrlStream(String url) throws IOException
	{
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		return entity.getContent();
	}
	
	public static ImageLoadingListener createLoadingListener(FrameLayout loadingLayout)
	{
		return new ImageLoadingVisibilityListener(loadingLayout);
	}
	
	/**
	 * Thumbnail settings cap the longer side near 200 pixels and set JPEG quality to 10, which
	 * keeps the Base64 text short.
	 */
	public static String getThumbnailBase64(String imagePath)
	{
		return Base64.encodeBytes(BitmapUtils.compressBitmap(HowfarApplication.appContext,imagePath,ImageType.TYPE_THUMBNAIL,0));
	}
}
