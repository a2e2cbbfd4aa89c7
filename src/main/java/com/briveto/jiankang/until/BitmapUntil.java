/*
 * Shrinks an image, given as a content Uri or as a file path, into a JPEG in the application's
 * image cache folder, and returns the new file's path. Each compessImage overload works in two
 * passes. The first decodes only the bounds to learn the raw size. calculateInSampleSize then
 * picks a power-of-two step against a fixed 480 by 800 target. The second pass decodes at that
 * step and compresses into the new file. Any failure along the way turns the returned path into
 * null, and the output stream is closed in every case through close.
 */
package com.briveto.jiankang.until;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.briveto.jiankang2.JKSH2Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUntil {
	
	   /**
	    * Returns 1 when the image already fits both limits. For a 3000 wide by 4000 high source
	    * with 480 by 800 requested, the halves are 1500 and 2000; the loop passes at 1 and 2 and
	    * stops at 4 because 2000/4=500 is not above 800, so it returns 4.
	    */
	   public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {  
	        // Raw height and width of image  
	        final int height = options.outHeight;  
	        final int width = options.outWidth;  
	        int inSampleSize = 1;  
	  
	        if (height > reqHeight || width > reqWidth) {  
	  
	            final int heightRatio = height / 2;  
	            final int widthRatio = width / 2;  
	  
	            // Keep doubling while both halved sides stay above the requested size
	            while ((heightRatio / inSampleSize) > reqHeight  
	                    && (widthRatio / inSampleSize) > reqWidth) {  
	                inSampleSize *= 2;
	            }  
	        }  
	  
	        return inSampleSize;  
	    } 
	    /**
	     * Writes a JPEG at quality 60 into the image cache folder under a timestamped name and
	     * returns that path. A source that can't be read or decoded, a failed write or an
	     * OutOfMemoryError returns null.
	     */
	    public  static String compessImage(Context context,Uri filePath){
	    	// The millisecond timestamp keeps successive calls from reusing one file name.
	    	String path=JKSH2Application.imageCacheFolder+File.separator+"compress_photo_temp_"+System.currentTimeMillis()+".jpg";
			//图片压缩
	    	File photo=new File(path);
	    	FileOutputStream fOut=null;
			try {
				photo.createNewFile();
				fOut =new FileOutputStream(photo);
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				InputStream in=context.getContentResolver().openInputStream(filePath);
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				LLog.e("bitmap ", "src h ->"+options.outHeight+"src w ->"+options.outWidth);
				int width=480;int height=800;
				// The 480 goes in as the requested width and the 800 as the requested height.
				options.inSampleSize = calculateInSampleSize(options, width, height);
				LLog.e("bitmap ", "inSampleSize->"+options.inSampleSize);
				options.inJustDecodeBounds = false;
				// The bounds pass has already consumed the first stream, so a fresh stream is
				// opened for the real decode.
				in=context.getContentResolver().openInputStream(filePath);
				Bitmap bm = BitmapFactory.decodeStream(in, null, options);
				in.close();
	            // The stream is flushed only when a bitmap exists and compression succeeds;
	            // otherwise no compressed file was produced.
	            if (bm != null&&bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut)) {
	                fOut.flush();
	            }else{
	            	path=null;
	            }
	            if (bm != null) {
	                bm.recycle();
	            }
	            // Runs after recycle so the freed bitmap memory can be reclaimed before the caller
	            // goes on.
	            System.gc();
			} catch (IOException e) {
				path=null;
				e.printStackTrace();
			}catch (OutOfMemoryError e){
				path=null;
				e.printStackTrace();
			}finally{
				close(fOut);
			}
	            
	    	return path;
	    }
	    /**
	     * Same two-pass flow as the Uri overload, but BitmapFactory reads the path itself, so no
	     * streams are opened or reopened.
	     */
	    public  static String compessImage(Context context,String filePath){
	    	String path=JKSH2Application.imageCacheFolder+File.separator+"compress_photo_temp_"+System.currentTimeMillis()+".jpg";
			//图片压缩
	    	File photo=new File(path);
	    	FileOutputStream fOut=null;
			try {
				photo.createNewFile();
				fOut =new FileOutputStream(photo);
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(filePath, options);
				LLog.e("bitmap ", "src h ->"+options.outHeight+"src w ->"+options.outWidth);
				int width=480;int height=800;
				options.inSampleSize = calculateInSampleSize(options, width, height);
				LLog.e("bitmap ", "inSampleSize->"+options.inSampleSize);
				options.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(filePath, options);
	            if (bm != null&&bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut)) {
	                fOut.flush();
	            }else{
	            	path=null;
	            }
	            if (bm != null) {
	                bm.recycle();
	            }
	            System.gc();
			} catch (IOException e) {
				path=null;
				e.printStackTrace();
			}catch (OutOfMemoryError e){
				path=null;
				e.printStackTrace();
			}finally{
				close(fOut);
			}
	            
	    	return path;
	    }

	    /**
	     * Swallows the close failure so the finally blocks that call it never throw.
	     */
	    private static void close(FileOutputStream fOut){
	    	if(fOut!=null){
	    		try {
	    			fOut.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }

}
