/*
 * Moves data between the device and an HTTP server, optionally signing each request with an "OSS
 * <id>:<signature>" Authorization header built from HMAC-SHA1. The three transfer methods follow
 * one pattern. Each builds the URL from host plus filePath, or filePath alone when ifOss is false.
 * When signing, it builds a string from the verb, an empty MD5 line, the content type,
 * getHttpDate() and "/bucket/filePath", and passes it to ossAuthorization. It then streams data in
 * 102400-byte chunks, reporting to a ProgressListener that can cancel. The Date header and the
 * signed date come from one getHttpDate() call, so they match. Bad URLs become
 * InvalidParameterException, failures before a stream opens become NetworkErrorException, and
 * later failures become IOException.
 */
package com.lorsalix.petlove.util;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssTransfer {
	/**
	 * Formats the current instant as an RFC 822 style date in GMT; Locale.US keeps day and month
	 * names in English whatever the device locale, and a new formatter per call means no
	 * SimpleDateFormat instance is shared between threads.
	 */
	public static String getHttpDate() {
		Calendar cd = Calendar.getInstance();
		
		final String DATE_FORMAT_RFC822 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_RFC822, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		return sdf.format(cd.getTime());
	}
	
	/**
	 * Hashes the UTF-8 bytes of value with the UTF-8 bytes of key; the 20-byte digest becomes 28
	 * Base64 characters, and NO_WRAP keeps out line breaks that would corrupt an HTTP header
	 * value.
	 */
	static private String hmacSha1Base64(String value, String key) throws Exception {  
        Mac crypto = Mac.getInstance("HmacSHA1");  
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");  
        crypto.init(keySpec);  
        byte[] byteHMAC = crypto.doFinal(value.getBytes("UTF-8"));

        return Base64.encodeToString(byteHMAC, Base64.NO_WRAP);  
    } 
 
	/**
	 * Any exception from signing is logged and yields an empty string instead of propagating, so
	 * callers then send an empty Authorization header.
	 */
	public static String ossAuthorization(String AccessKeyId, String AccessKeySecret, String SigStr) {  
		String result = "";  
		try {
			result = "OSS " + AccessKeyId + ":" + hmacSha1Base64(SigStr, AccessKeySecret);  
		}
		catch (Exception e) {  
			Log.e("OSSException", "HmacSHA1Encrypt failed!");  
		}  
		
		return result;  
	}
		
	/**
	 * Called after each chunk by all three transfers; returning false makes the transfer throw
	 * InterruptedException, which is not an IOException, so it leaves the method unchanged once
	 * the finally blocks close the streams.
	 */
	public static abstract class ProgressListener {
		public ProgressListener() {}
		/*
		 * bytesReaded:		已经下载的数据量
		 * bytesTotal:		总的数据量，若未知则为-1
		 * 返回:			true：继续下载数据；false：停止下载数据
		 */	
		public abstract boolean onProgress(long bytesReaded, long bytesTotal);
	}
	
	/*下载Url数据到本地文件
	 * @throws NetworkErrorException
	 * @throws IOException
	 * @throws NullPointerException
	 * @throws InvalidParameterException
	 * @throws InterruptedException
	 */
	public static void downloadUrlToFile(String host, String bucket,
			String accessKeyId, String accessKeySecret, String filePath,
			boolean ifOss, String fileName, ProgressListener listener)
			throws NetworkErrorException, IOException, NullPointerException,
			InvalidParameterException, InterruptedException {
		FileOutputStream fos = null;
		InputStream bis = null;
		HttpURLConnection httpConn = null;
		try {
			if (filePath == null) {
				throw new NullPointerException(
						"CleanMaster.Cmn.downloadUrlToFile: url is null");
			}

			if (fileName == null) {
				throw new NullPointerException(
						"CleanMaster.Cmn.downloadUrlToFile: file name is null");
			}
			URL url = null;

			try {
				// Without OSS, host is cleared, so filePath must hold the full URL; with OSS,
				// filePath is both the path appended to host and the object name in the signed
				// resource.
				if (!ifOss) {
					host = "";
				}
				url = new URL(host + filePath);
				httpConn = (HttpURLConnection) url.openConnection();

				// 设置连接方式：get
				httpConn.setRequestMethod("GET");

				// For bucket "pets" and filePath "img/a.png", the signed string is "GET\n\n\n" +
				// date + "\n/pets/img/a.png"; the two empty lines match the Content-MD5 and
				// Content-Type headers this GET does not send.
				if (ifOss) {
					String date = OssTransfer.getHttpDate();
					String signature = "";
					String SigStr = "";

					// construct signature string
					SigStr += "GET" + "\n";
					// content_md5
					SigStr += "" + "\n";
					// content-type
					SigStr += "" + "\n";
					// date
					SigStr += date + "\n";

					// resource: /bucket/
					SigStr += "/" + bucket + "/";

					// file name
					SigStr +=filePath ;

					try {
						signature = OssTransfer.ossAuthorization(accessKeyId,
								accessKeySecret, SigStr);
					} catch (Exception e) {
						Log.e("OSSException", "Get OSS signature failed!");
					}
					// 设置请求参数
					httpConn.setRequestProperty("Date", date);
					httpConn.setRequestProperty("Authorization", signature);
				}

				// 链接网络
				httpConn.connect();

				// 获取服务器返回的数据输入流
				bis = httpConn.getInputStream();

				// 本地文件写入流
				fos = new FileOutputStream(fileName);
				// getContentLength() gives -1 when the length is unknown or too large for an int,
				// and that -1 is passed on to the listener as the total.
				int totalSize = httpConn.getContentLength();
				int size = 0;
				int rdSize = 0;
				byte[] buffer = new byte[1024 * 100];
				// The listener sees the running count only after each chunk is written, so on
				// cancel the file keeps everything up to and including that chunk.
				while ((rdSize = bis.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, rdSize);

					size += rdSize;

					// 回调更新下载进度
					if (listener != null && !listener.onProgress(size, totalSize)) {
						throw new InterruptedException(
								"CleanMaster.Cmn.downloadUrlToFile: downloading is interrupted");
					}
				}
				fos.flush();

			} catch (MalformedURLException e) {
				throw new InvalidParameterException(
						"CleanMaster.Cmn.downloadUrlToFile: bad url format");
			} catch (IOException e) {
				// Whether bis was opened decides the type: errors while connecting, or an error
				// status that makes getInputStream() throw, become NetworkErrorException; errors
				// after that, including opening the output file, become IOException.
				if (bis != null) {
					throw new IOException(
							"CleanMaster.Cmn.downloadUrlToFile: error occured while downloading");
				} else {
					throw new NetworkErrorException(
							"CleanMaster.Cmn.downloadUrlToFile: can not connect to url:"
									+ filePath);
				}
			}
		} finally {
			// 关闭数据输入流和本地写入流
			if (bis != null) {
				bis.close();
				bis = null;
			}

			if (fos != null) {
				fos.close();
				fos = null;
			}
		}
	}
	/*下载Url数据
	 * @return 数据缓存ByteBuffer
	 * @throws NetworkErrorException
	 * @throws NullPointerException
	 * @throws InvalidParameterException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static ByteBuffer downloadUrlToByteBuffer(String host,String bucket,String accessKeyId, String accessKeySecret,String filePath,boolean ifOss,ProgressListener listener) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException{
		// Unlike the file variant, only filePath is checked, because the data stays in memory.
		if( filePath==null )
		{
			throw new NullPointerException("CleanMaster.Cmn.downloadUrlToByteBuffer: url is null");
		}
		ByteBuffer buffer = null;
		InputStream bis = null;
		try 
		{
			URL url = null;
			
			try {
				
				if(!ifOss){
					host = "";
				}
				url = new URL(host+filePath);
				HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
				
				// 设置连接方式：get
				httpConn.setRequestMethod("GET");
				if(ifOss){
					String date=com.lorsalix.petlove.util.OssTransfer.getHttpDate();
					String signature = "";
					String SigStr = "";
					
					// construct signature string
					SigStr += "GET" + "\n"; 
					//content_md5
					SigStr += "" + "\n";
					//content-type
					SigStr += "" + "\n";
					//date
					SigStr += date + "\n";
					
					//resource: /bucket/
					SigStr += "/" + bucket + "/";
					
					//file name
					SigStr += filePath ;
					
					try {						
						signature = com.lorsalix.petlove.util.OssTransfer.ossAuthorization(accessKeyId, accessKeySecret, SigStr);
					}
					catch (Exception e) {  
						Log.e("OSSException", "Get OSS signature failed!");  
					}
					// 设置请求参数
					httpConn.setRequestProperty("Date", date);
					httpConn.setRequestProperty("Authorization", signature);	
				} 

				
				//链接网络
				httpConn.connect();

				//获取服务器返回的数据输入流
	            bis = httpConn.getInputStream();
	            
	            
	     		int totalSize = httpConn.getContentLength();
	     		
	     		//文件缓存
	     		int size = 0;
	     		// With a known length, exactly that many bytes are allocated; otherwise the buffer
	     		// starts at 1048576 bytes and relies on the growth step below.
	     		if( totalSize < 0 ) size = 1024 * 1024;
	     		else size = totalSize;
	     		
	     		buffer = ByteBuffer.allocate(size);        

	            //循环读取数据，写入文件缓存
	            int rdSize = 0;
	            byte[] bytes = new byte[1024 * 100];
	            int rValue;
	            while((rValue = bis.read(bytes, 0, bytes.length)) != -1) 
	            {
	            	// Growth at least doubles the capacity. With capacity 1048576, position
	            	// 1048000 and a 102400-byte read, remaining 576 is too small, so the new
	            	// capacity is max(2097152, 1150400) = 2097152. The bytes so far are copied
	            	// across from the backing array.
	            	if (buffer.remaining() < rValue)
	            	{
	            		ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + rValue));
	            		grown.put(buffer.array(), 0, buffer.position());
	            		buffer = grown;
	            	}
	            	buffer.put(bytes, 0, rValue);
	                rdSize += rValue;
	                
	                //回调更新下载进度
	                if (listener != null && !listener.onProgress(rdSize, totalSize))
					{
						throw new InterruptedException("CleanMaster.Cmn.downloadUrlToByteBuffer: downloading is interrupted");
					}
	            }
	            
	            // Only when the length was unknown is the buffer trimmed: 300000 bytes read into a
	            // 1048576-byte buffer are copied into a 300000-byte one.
	            if( totalSize < 0 )
	            {
	            	ByteBuffer buf = ByteBuffer.allocate(buffer.position());
	            	buf.put(buffer.array(), 0, buffer.position());
	            	buffer = buf;	
	            }
			}
			catch (MalformedURLException e) 
			{
				throw new InvalidParameterException("CleanMaster.Cmn.downloadUrlToByteBuffer: bad url format");
			} 
			catch (IOException e) 
			{
				if( bis != null )
				{
					throw new IOException("CleanMaster.Cmn.downloadUrlToByteBuffer: error occured while downloading");
				}
				else
				{
					throw new NetworkErrorException("CleanMaster.Cmn.downloadUrlToByteBuffer: can not connect to url:" + filePath);
				}
			}
		}
		finally
		{
			//关闭数据输入流
			if( bis != null )
			{
				bis.close();
			}
		}
		
		//返回文件缓存
		buffer.rewind();
		// After the rewind, the caller reads from position 0. The limit stays at capacity, which
		// equals the announced Content-Length when one was given.
		return buffer;
	}
	
	/*上传本地文件到Url
	 * @throws NetworkErrorException
	 * @throws NullPointerException
	 * @throws InvalidParameterException
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static void uploadFileToUrl(String host,String bucket,String accessKeyId, String accessKeySecret,String filePath,boolean ifOss,String fileName,ProgressListener listener) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException
	{
		if( filePath == null )
		{
			throw new NullPointerException("OSS.uploadFileToUrl: url is null");
		}
		
		if( fileName == null )
		{
			throw new NullPointerException("OSS.uploadFileToUrl: file name is null");
		}
		
		System.currentTimeMillis();
		
		OutputStream bos = null;
		FileInputStream fis = null;
		try 
		{
			try 
			{
				// The local file is opened before any network work, so a missing file fails at
				// once; the inner handler rethrows its FileNotFoundException and the outer one
				// replaces it with a "file does not exist" message.
				File file = new File(fileName);
				fis = new FileInputStream(file);
				try 
				{
					URL url = new URL((ifOss ? host : "")+filePath);
					
					// This sets a JVM-wide system property that the JDK HTTP client checks before
					// allowing restricted headers such as the Content-Length set below.
					System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
					
			    	HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
					
					//设置连接方式：put
					httpConn.setRequestMethod("PUT");
						
					// setDoOutput(true) is needed before getOutputStream() can be used to send the
					// PUT body.
					httpConn.setDoOutput(true);
					
					//设置请求参数
					httpConn.setRequestProperty("Content-Type", "application/octet-stream");					
					httpConn.setRequestProperty("Content-Length", String.valueOf(file.length()));
					// The signed content-type line must equal the Content-Type header set above,
					// so the two must change together. For bucket "pets" and filePath "u/1.jpg",
					// the string is "PUT\n\napplication/octet-stream\n" + date +
					// "\n/pets/u/1.jpg".
					if(ifOss){
						String date=com.lorsalix.petlove.util.OssTransfer.getHttpDate();
						String signature = "";
						String SigStr = "";
								
						// construct signature string
						SigStr += "PUT" + "\n"; 
						//content_md5
						SigStr += "" + "\n";
						//content-type
						SigStr += "application/octet-stream" + "\n";
						//date
						SigStr += date + "\n";
						
						//resource: /bucket/
						SigStr += "/" + bucket + "/";
						
						//file name
						SigStr += filePath;
						
						try {						
							signature = com.lorsalix.petlove.util.OssTransfer.ossAuthorization(accessKeyId, accessKeySecret, SigStr);
						}
						catch (Exception e) {  
							Log.e("OSSException", "Get OSS signature failed!");  
						}
						// 设置请求参数
						httpConn.setRequestProperty("Date", date);
						httpConn.setRequestProperty("Authorization", signature);	
					}
					
		            //获取服务器输出流
		            bos = httpConn.getOutputStream();
		            
		            //文件大小
		            long length = file.length();
		            
		            //循环读取文件，写入数据输出流
		            int size = 0;
		            int wrSize = 0;
		            byte[] bytes = new byte[1024 * 100];
		            while((wrSize = fis.read(bytes, 0, bytes.length)) != -1) 
		            {
		            	bos.write(bytes, 0, wrSize);
		                size += wrSize;
		                
		                //回调更新上传进度
		                if (listener != null && !listener.onProgress(size, length))
						{
							throw new InterruptedException("OSS.uploadFileToUrl: uploading is interrupted");
						}
		            }
		            bos.flush();
		            
		            // Only 200 counts as success. Any other code has its error body read and
		            // logged, and then NetworkErrorException is thrown; that type is not an
		            // IOException, so it passes the handlers below unchanged.
		            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
		            	BufferedReader reader = null;
		            	try
		                {
		            	  reader = new BufferedReader(new InputStreamReader(httpConn.getErrorStream()));
		            	  StringBuffer buffer = new StringBuffer();
		            	  String str;
		            	  while((str = reader.readLine()) != null){
		            	    buffer.append(str); 
		            	  }
		            	  String msg = "" + httpConn.getResponseCode() + " ";
		            	  msg += "error: " + buffer.toString();
		            	  Log.e("OSSException", "code:"
								+ msg);
		                } 
		                catch (Throwable e) 
		                {
		                	// This is reached when the error body cannot be read, for example when
		                	// getErrorStream() returns null and the InputStreamReader constructor
		                	// throws; the caller gets the same exception as after a successful
		                	// log.
		                	throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
		                }
		                finally
		                {
		                	if (reader != null)
		                	{
		                		try { reader.close(); } catch (IOException e) { }
		                	}
		                }
		                throw new NetworkErrorException("OSS.uploadFileToUrl: uploading failed");
					}
				} 
				catch (MalformedURLException e) 
				{
					throw new InvalidParameterException("OSS.uploadFileToUrl: bad url format");
				} 
				catch (FileNotFoundException e) 
				{
					throw e;
				} 
				catch (IOException e) 
				{
					// getOutputStream() is where the connection is made, so bos is still null if
					// connecting failed; that case becomes NetworkErrorException, while failures
					// during the write become IOException.
					if( bos != null )
					{
						throw new IOException("OSS.uploadFileToUrl: error occurred while uploading");
					}
					else
					{
						throw new NetworkErrorException("OSS.uploadFileToUrl: can not connect to url:" + host + filePath);	
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				throw new FileNotFoundException("OSS.uploadFileToUrl: file does not exist");
			} 
		} 
		finally 
		{
			//关闭数据输出流和文件输入流
			if( bos != null )
			{
				bos.close();
			}
			
			if( fis != null )
			{
				fis.close();
			}
		}	
	}
}
