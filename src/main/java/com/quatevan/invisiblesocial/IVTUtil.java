/*
 * Static helpers shared across the app: a sleep that a global override can shorten, folder and
 * file creation and deletion, clock and time-zone conversions between the "yyyy-MM-dd HH:mm:ss"
 * text form and epoch milliseconds, lenient number parsing that yields 0 on bad input, URL
 * encoding, and shrinking of images into files for upload. The date helpers chain together:
 * get_mills_seconds parses server text, trans_readtime shifts the result by the offset from
 * get_Current_timezone_offset, and get_date formats it back. The only shared state is m_time,
 * which set_sleep_time writes and Sleep reads.
 */
package com.quatevan.invisiblesocial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class IVTUtil
{
	private static final String TAG = "IVTUtil";
	/**
	 * Sleep override in milliseconds, shared by every caller of Sleep; 0 means no override.
	 */
	private static long m_time;
	
	static {
		m_time = 0;
	}
	public static void set_sleep_time(long i_time) {
		m_time = i_time;
	}

	/**
	 * Sleeps for lTime ms unless an override is set. With no override the wait is split into 100
	 * ms slices plus the remainder, so a later set_sleep_time call cuts it short. For example,
	 * lTime 250 gives two 100 ms slices and then 50 ms. If m_time turns non-zero before the second
	 * slice, the loop stops and sleeps only 1 ms. An interrupt ends the wait and restores the
	 * thread's interrupt flag.
	 */
	public static void Sleep(long lTime)
	{
		try
		{
			if( m_time == 0)
			{
				long q=lTime/100;
	    		long r=lTime%100;
	    		for(int i=0;i<q;i++)
	    		{
	    			if( m_time != 0) {
	    				r = 1;
	    				break;
	    			}
	    			Thread.sleep(100);
	    		}
	    		
	    		if(r!=0)
	    			Thread.sleep(r);
			}
			else
			{
				// With an override set, lTime is ignored.
				Thread.sleep(m_time);
			}
		}
		catch(InterruptedException e){ Thread.currentThread().interrupt(); }
	}
	
	/**
	 * Returns true if the directory already exists or mkdirs created it along with any missing
	 * parents. Otherwise it returns false, and any exception is logged rather than thrown.
	 */
	public static boolean createFolder(String mkdir)
	{
		try
		{
			File dir = new File(mkdir);
			return dir.exists() || dir.mkdirs();
		}
		catch (Exception e)
		{
			IVTAPP.LOGD(TAG, "ERROR[" + "\ud3f4\ub354\uc0dd\uc131\uc2e4\ud328" + "] : " + e.toString());
			return false;
		}
	}
	
	/**
	 * Deletes a directory tree depth-first, children before parents, because File.delete removes
	 * only an empty directory. A path that is not a directory, including a plain file, is left
	 * untouched. A failure on one child is logged and the walk goes on.
	 */
	public static void deleteFolder(String path)
	{
		File f = new File(path);
		
		if (!f.isDirectory())
		{
			return;
		}
		
		File[] files = f.listFiles();
		// listFiles returns null on an I/O error, and the folder is then left as it is.
		if (files == null)
		{
			return;
		}
		
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				if (files[i].isDirectory())
				{
					deleteFolder(files[i].getAbsolutePath());
				}
				else
				{
					files[i].delete();
				}
			}
			catch (Exception e)
			{
				IVTAPP.LOGD(TAG, "\uc0ad\uc81c\uc2e4\ud328 : " + files[i].getAbsolutePath() + " / " + e);
			}
		}
		// The result is ignored, so a child that could not be removed silently keeps this folder
		// in place.
		f.delete();
	}
	
	/**
	 * Deletes a single file or empty directory if it exists; the result of delete is discarded.
	 */
	public static void deleteFile(String path)
	{
		File delf=new File(path);
		
		if(delf!=null && delf.exists())
			delf.delete();
	}
	
	public static long get_time()
	{
		return new Date().getTime();
	}
	
	public static String now_full()
	{
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	}
	
	public static long current_mills()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * Builds the device's current UTC offset, including daylight saving at this instant, as
	 * "+HH:MM" or "-HH:MM". Example: -19800000 ms gives hours abs(-5) = 05 and minutes abs(-330 %
	 * 60) = 30, so "-05:30".
	 */
	public static String get_Current_timezone_offset() {

		   TimeZone tz = TimeZone.getDefault();
		   Calendar cal = GregorianCalendar.getInstance(tz);
		   int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		   String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		   return (offsetInMillis >= 0 ? "+" : "-") + offset;
		 }

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default zone to epoch ms; text that does not parse
	 * yields 0 instead of an exception.
	 */
	public static long get_mills_seconds(String datetime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
		long current_mills = 0;
		
		
		try
		{
			Date date_time = formatter.parse(datetime);
			current_mills = date_time.getTime();
		}
		catch(ParseException e)
		{
			
		}
		
		return current_mills;
	}
	
	/**
	 * Inverse of get_mills_seconds: formats epoch ms in the default zone with the same pattern.
	 */
	public static String get_date(long old_mills)
	{
		SimpleDateFormat date_format = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
		return date_format.format(old_mills);
	}
	
	/**
	 * Reformats server text as a 12-hour time followed by the locale's AM/PM marker, so a time
	 * part of 14:05:00 gives 02:05 and then the PM marker. Unparseable text gives "".
	 */
	public static String get_chatlist_date(String datetime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
		String s = "";
		
		try
		{
			Date date_time = formatter.parse(datetime);
			SimpleDateFormat display_formatter =new SimpleDateFormat ("hh:mm a");
			s = display_formatter.format(date_time);
		}
		catch(ParseException e)
		{
			
		}

		
		return s;
	}

	
	
	/**
	 * Same as get_chatlist_date, but with the AM/PM marker placed before the time.
	 */
	public static String get_chatroom_date(String datetime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
		String date = "";
		
		
		try
		{
			Date date_time = formatter.parse(datetime);
			SimpleDateFormat display_formatter =new SimpleDateFormat ("a hh:mm");
			date = display_formatter.format(date_time);
		}
		catch(ParseException e)
		{
			
		}
		
		return date;
	}
	
	/**
	 * Formats as time, marker, day, month and year. Unparseable text gives "", as in the other
	 * display helpers.
	 */
	public static String setting_manage_date(String datetime)
	{
		SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
		String date = "";
		
		
		try
		{
			Date date_time = formatter.parse(datetime);
			SimpleDateFormat display_formatter =new SimpleDateFormat ("hh:mm a dd, MM.yyyy");
			date = display_formatter.format(date_time);
		}
		catch(ParseException e)
		{
			
		}
		
		return date;
	}
	
	/**
	 * Moves the clock shown in a server timestamp by the device offset and returns it in the same
	 * text form. Example: with offset "+09:00", a time of 10:00:00 comes back as 19:00:00; a
	 * negative offset subtracts instead.
	 */
	public static String trans_readtime(String server_time)
	{
		long trans_gmt = 0;
		String off_timezone = get_Current_timezone_offset();
		long trans_server_time = get_mills_seconds(server_time);
		// offset has the form "+HH:MM"
		String zone_hour = off_timezone.substring(1, 3);
		String zone_second = off_timezone.substring(4,6);

		// Offset size in ms. For example, "-05:30" gives 5*3600000 + 30*60000 = 19800000.
		long diff_time = Long.valueOf(zone_hour) * 60 * 60*1000 + Long.valueOf(zone_second)*60*1000;

		// A zero offset is formatted "+00:00", so it takes this branch and adds nothing.
		if(off_timezone.contains("+"))
		{
			trans_gmt = trans_server_time+diff_time;
		}
		else if(off_timezone.contains("-"))
		{
			trans_gmt = trans_server_time-diff_time;
		}
		return get_date(trans_gmt);
	}
	
	
	/**
	 * Whole seconds elapsed since oldTime (epoch ms), truncated toward zero. It is 0 when oldTime
	 * is not positive, and negative when oldTime lies in the future.
	 */
	public static long check_after_sec(long oldTime)
	{
		long ret = 0;
		long res = 0;
		
		if(oldTime > 0)
		{
			Date now = new Date();
			res = now.getTime() - oldTime;

		
			if(res != 0) {
				ret = res / 1000;
			}
		}

		return ret;
	}
	
	/**
	 * Same as check_after_sec but in whole minutes; for example, 150000 ms elapsed gives 2.
	 */
	public static long check_after_min(long oldTime)
	{
		long ret = 0;
		long res = 0;
		
		if(oldTime > 0)
		{
			Date now = new Date();
			res = now.getTime() - oldTime;

		
			if(res != 0) {
				ret = res / 1000 / 60;
			}
		}

		return ret;
	}
	
	/**
	 * True only when strictly more than time whole minutes have passed since src. With time 5, an
	 * elapsed 5 min 59 s gives 5 and false, while 6 min gives true. A non-positive src counts as 0
	 * minutes.
	 */
	public static boolean isTimeOut(long src, int time)
	{
		boolean ret = false;
		
		try
		{
			long check = check_after_min(src);

			if(check > time) {
				ret = true;
			}
		}
		catch (Exception e)
		{
			ret = false;
		}

		
		
		return ret;
	}
	
	/**
	 * Accepts a non-empty string made only of digits and dots, so "1.2.3" passes while "-5" and "
	 * 5" fail. Null or empty input gives false.
	 */
	public static boolean is_number(String number)
	{
		boolean ret = false;
		
		try
		{
			if (number != null && number.length()!= 0) {
				for(int i = 0; i < number.length(); i++) {
					if(!Character.isDigit(number.charAt(i)) && number.charAt(i)!= '.') {
						return false;
					}
				}
				return true;
			}
		}
		catch (Exception e)
		{
			ret = false;
		}
		
	    return ret;
	}
	
	/**
	 * Gives 0 for anything is_number rejects, and also for accepted strings that parseInt cannot
	 * read, such as "1.5" or a value beyond int range.
	 */
	public static int str_to_integer(String number)
	{
		int ret = 0;
		
		try
		{
			if(is_number(number)) {
				ret = Integer.parseInt(number);
			}
		} catch(Exception e) {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Here one dot parses, so "1.5" gives 1.5. Accepted strings such as "1.2.3" or "." throw
	 * inside parseDouble and give 0.
	 */
	public static double str_to_double(String number)
	{
		double ret = 0;
		
		try
		{
			if(is_number(number)) {
				ret = Double.parseDouble(number);
			}
		} catch(Exception e) {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Like str_to_integer but with long range, so "1.5" still gives 0.
	 */
	public static long str_to_long(String number)
	{
		 long ret = 0;
		
		try
		{
			if(is_number(number)) {
				ret = Long.parseLong(number);
			}
		} catch(Exception e) {
			ret = 0;
		}
		
		return ret;
	}
	
	/**
	 * Encodes as UTF-8 form data, where a space becomes "+". Null input or any encoding exception
	 * gives "".
	 */
	public static String utf8(String str)
	{
		String ret = "";

		try {
			ret = URLEncoder.encode(str,"utf-8");
		} catch (Exception e) {
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Decodes the image at path, downsampling large ones, and writes a JPEG at most 640 px wide
	 * into a new temp file in folder. It returns that file, or null if decoding or writing fails.
	 * The first decode reads only the bounds, which are used to pick inSampleSize.
	 */
	public static File make_upload_image_resize(String path, File folder) {
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			Bitmap image;
			// An outWidth of 0 means the bounds could not be read; a full decode is still tried,
			// and a null result is handled below. An image wider than 1024 px decodes at a quarter
			// of each side, so 4000×3000 becomes 1000×750.
			if ( options.outWidth == 0 ) {
				options.inJustDecodeBounds = false;
				image = BitmapFactory.decodeFile(path, options);
			} else if( options.outWidth > 1024 ) {
				options.inJustDecodeBounds = false;
				options.inSampleSize = 4;
				image = BitmapFactory.decodeFile(path, options);
			} else {
				options.inJustDecodeBounds = false;
				image = BitmapFactory.decodeFile(path, options);
			}
			
			if ( image == null ) {
				return null;
			}

			float image_original_width;
			int width, height, img_width, img_height;
			img_width = image.getWidth();
			img_height = image.getHeight();
			
			Bitmap resize;
			
			// Scales to width 640 while keeping the ratio. For 1000×750, the factor is 1000/640 =
			// 1.5625 and the height is 750/1.5625 = 480. The EXIF rotation is then applied, which
			// swaps the sides for 90 and 270 degrees.
			if ( img_width > 640 ) {
				width = 640;
				image_original_width = (float)img_width / (float)width;
				height = (int) (img_height / image_original_width);
				Matrix matrix = new Matrix();
				
				int exif = exif_to_degrees(path);
				if (exif > 0)
					matrix.preRotate(exif);
				
				image = Bitmap.createScaledBitmap(image, width, height, false);
				resize = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
			
			} else {
				// Narrower images are copied at their own size.
				width = image.getWidth();
				height = image.getHeight();
				resize = Bitmap.createScaledBitmap(image, width, height, true);
			}

			File temp = File.createTempFile("temp",".jpg",folder);
			FileOutputStream fos =new FileOutputStream(temp);
			try {
				resize.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			// deleteOnExit registers the file for removal when the VM exits normally.
			temp.deleteOnExit();
			resize.recycle();			
			image.recycle();			
			
			return temp;
			
		} catch (Exception e) {
			IVTAPP.LOGD(TAG, "RESIZE ERROR : " + e);
			return null;
		}
	}
	
	/**
	 * Decodes path at half resolution, scales it to 196 px wide, rotates it by EXIF, and writes
	 * PNG data to folder/my.jpg. It returns that file, or null on failure.
	 */
	public static File make_upload_profile_image_resize(String path, File folder) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 2;
			Bitmap image = BitmapFactory.decodeFile(path, options);

			int img_width, img_height, width, height;
			
			// 원본이미지(비율유지)
			img_width = image.getWidth();
			img_height = image.getHeight();

			width = 196;
			// Example: a decoded 980×1306 image gives a factor of 5.0 and a height of 261.
			float image_original_width = (float)img_width / (float)width;
			height = (int)(img_height / image_original_width );
			Matrix matrix = new Matrix();
			
			int exif = exif_to_degrees(path);
			if (exif > 0)
				matrix.preRotate(exif);
			
			image = Bitmap.createScaledBitmap(image, width, height, false);
			Bitmap resize = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
			
			// The fixed name makes each call replace the last output. Deleting the file first lets
			// createNewFile succeed; if that call still returns false, nothing is written but the
			// file is returned anyway.
			File temp = new File(folder, "my.jpg");
			if(temp.exists())
				temp.delete();

			if(true == temp.createNewFile()){
				FileOutputStream fos = new FileOutputStream(temp);
				try {
					resize.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush(); 
				} finally {
					fos.close();
				}
			}
			
			resize.recycle();
			image.recycle();
			return temp;
		} catch(Exception e) {
			IVTAPP.LOGD("IMAGE", "ERROR : " + e);
			return null;
		}
	}
	
	/**
	 * Reads only the header bounds, so no pixel memory is allocated, and returns whatever outWidth
	 * that pass reports.
	 */
	public static int get_bitmap_width( String path )
	{
		int width = 0;

		try {
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
	
		    width = options.outWidth;
		} catch(Exception e) {
		    
		}

	    return width;
	}
	
	public static int get_bitmap_height( String path )
	{
		int height = 0;

		try {
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(path, options);
	
		    height = options.outHeight;
		} catch(Exception e) {
		    
		}

	    return height;
	}
	
	/**
	 * Maps the EXIF orientation of the image at this path to 90, 180 or 270 degrees of rotation.
	 * Normal, mirrored or missing orientation, and any read failure, give 0.
	 */
	public static int exif_to_degrees(String exif) {
		try {
			ExifInterface exifInterface = new ExifInterface(exif);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

}
