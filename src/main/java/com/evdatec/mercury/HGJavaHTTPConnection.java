package com.evdatec.mercury;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * HGJavaHTTPConnection performs a single HTTP request on its own thread and
 * then hands the results back to the native caller on the GL thread.
 */
public class HGJavaHTTPConnection implements Runnable
{
	// SETTINGS HGJavaHTTPConnection operates with these values
	private String m_URLString;
	/**
	 * Opaque native handle passed back unchanged to handleConnectionComplete; zero means the
	 * results are never delivered.
	 */
	private long m_pointerToCaller = 0;
	private String m_methodString = "POST";
	private byte[] m_bodyData = null;
	private HashMap<String, String> m_headerFieldMap = new HashMap<String, String>();
	/**
	 * Only used as the connect timeout, in milliseconds; 60000 is one minute.
	 */
	private int m_timeoutInterval = 60000;

	// RESULTS HGJavaHTTPConnection will update these values on its private thread
	private boolean m_isComplete = false;
	/**
	 * Results are written on the request thread and read on the GL thread when run() executes a
	 * second time.
	 */
	private boolean m_wasSuccessful = false;
	private int m_responseCode = -1;
	private byte[] m_responseData = null;

	
	// CONSTANTS
	private int HTTPStatusCode_ServerError_Start = 500;
	/**
	 * Codes 500 through 599 inclusive are read from the error stream.
	 */
	private int HTTPStatusCode_ServerError_End = 599;
	

	public HGJavaHTTPConnection(long caller)
	{
		m_pointerToCaller = caller;
	}

	public void setURL(String urlString)
	{
		m_URLString = urlString;
	}
	
	public void setHTTPMethod(String method)
	{
		m_methodString = method;
	}
	
	public void setHTTPBody(byte[] data)
	{
		m_bodyData = data;
	}
	
	public void setTimeoutInterval(int interval)
	{
		m_timeoutInterval = interval;
	}
	
	/**
	 * Note the argument order: value first, then field. A later call with the same field replaces
	 * the earlier value.
	 */
	public void setValueForHTTPHeaderField(String value, String field)
	{
		m_headerFieldMap.put(field, value);
	}
	
	@Override
	public void run() 
	{
		// run() executes twice: first on the request thread with m_isComplete false, then on the
		// GL thread after queueRunnableOnGLThread delivers it.
		if (m_isComplete)
		{
			// We must be finished and that's our results we poke back into the native caller
			if (m_pointerToCaller != 0)
				HGJavaHTTPConnection.handleConnectionComplete(m_pointerToCaller, m_wasSuccessful, m_responseCode, m_responseData);
		}
		else
		{
	    	// Perform the HTTP request
			HttpURLConnection conn = null;
			try 
			{
				URL url = new URL(m_URLString);
				conn = (HttpURLConnection) url.openConnection();

				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);
				
				// Fixed-length streaming must be set before connecting. Content-Length becomes the
				// body length.
				if (m_bodyData != null)
					conn.setFixedLengthStreamingMode(m_bodyData.length);

			    // We always use this content type
			    conn.setRequestProperty("Content-type", "text/xml; charset=UTF-8");

			    //Accept gzip encoding for possible receipt of compressed data
			    conn.setRequestProperty("Accept-Encoding", "gzip");
				
			    // Alter request method and timeout interval to passed in values
			    conn.setRequestMethod(m_methodString);
				conn.setConnectTimeout(m_timeoutInterval);
			    
			    // Wire in all the extra parameters
			    if (m_headerFieldMap != null)
			    {
			    	// Custom headers go in after the defaults, so a header with the same name
			    	// replaces the default value.
			    	if (m_headerFieldMap.size() > 0)
					{
			    		Set<String> hdrKeys = m_headerFieldMap.keySet();
			    		Iterator<String> i = hdrKeys.iterator();
					    while (i.hasNext()) 
					    {
					       String k = i.next();
					       String v = m_headerFieldMap.get(k);
					       conn.setRequestProperty(k, v);
					    }
					}
			    }

			    if (m_bodyData != null)
				{
					// Send the body
					conn.setDoOutput(true);
				    // Writing the body opens the connection, so the connect() below then does
				    // nothing.
				    conn.getOutputStream().write(m_bodyData);
				}

			    // Make the request
				conn.connect();

				// Extract the response code, so the caller can know what happened
				m_responseCode = conn.getResponseCode();

				// Only 5xx responses count as failures here; 4xx responses take the branch below
				// and are reported as successful.
				if (m_responseCode >= HTTPStatusCode_ServerError_Start && m_responseCode <= HTTPStatusCode_ServerError_End)
				{
					// Server error, hand back whatever the error stream holds
					m_wasSuccessful = false;
					setResponseDataFromConnectionErrorStream(conn);
				}
				else
				{
					// Extract the response data, so the caller can process it

					// Some error responses make getInputStream throw FileNotFoundException;
					// treat that as a response without data
					InputStream stream = null;
					// Only FileNotFoundException is absorbed; any other IOException goes to the
					// outer catch.
					try
					{
						stream = conn.getInputStream();
					}
					catch(FileNotFoundException fileNotFound)
					{
						// The caller will be presented with no response data
					}
					
					ByteArrayOutputStream dataStream = null;
					if (stream != null)
					{
						// Check if the response data is gzip compressed data
						if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
							stream = new GZIPInputStream(stream);

						dataStream = new ByteArrayOutputStream();
						// Reads in 16 KB chunks, but the whole response is held in memory.
						byte[] srcBuffer = new byte[16 * 1024];
						for (;;) 
						{
							int bytesRead = stream.read(srcBuffer, 0, srcBuffer.length);
							if (bytesRead == -1)
								break;
							dataStream.write(srcBuffer, 0, bytesRead);
						}
					    dataStream.flush();
					}

				    // Turn the data stream into a bytes array, so it can be ferried back to the C++ side
					m_responseData = dataStream != null ? dataStream.toByteArray() : null;

					// Success
					m_wasSuccessful = true;
				}
			}
			catch (Exception ex) 
			{
				// For the cases where it threw an error but still gave us an error code to process, first grab a C++ compatible stream and set it
				try
				{
					// conn is null when URL parsing or openConnection threw; the code then stays
					// -1. If getResponseCode throws, that is swallowed and the code stays
					// unchanged.
					if (conn != null)
					{
						// resp needs to be before set response data
						m_responseCode = conn.getResponseCode();

						m_responseData = null;
						setResponseDataFromConnectionErrorStream(conn);
					}
				}
				catch (Exception ex2) 
				{
			    }
				
				// Failure
				m_wasSuccessful = false;		
			}
			finally 
			{
		        // The connection is closed before delivery, so all data must already be copied
		        // into byte arrays.
		        if (conn != null) 
		            conn.disconnect();
		    }

			// Don't forget to notify that we are done
			m_isComplete = true;
			
			// And we can also try to deliver the results
			Mercury.queueRunnableOnGLThread(this);
		}
	}

	/**
	 * m_responseData is replaced only when an error stream exists; otherwise it keeps its current
	 * value.
	 */
	private void setResponseDataFromConnectionErrorStream(HttpURLConnection conn) throws Exception
	{
		InputStream stream = conn.getErrorStream();
		if (stream != null)
		{
			// Check if the error data is gzip compressed data
			if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
				stream = new GZIPInputStream(stream);

			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			byte[] srcBuffer = new byte[1024];
			for (;;) 
			{
				int bytesRead = stream.read(srcBuffer, 0, srcBuffer.length);
				if (bytesRead == -1)
					break;
				dataStream.write(srcBuffer, 0, bytesRead);
			}
		    dataStream.flush();
			
		    m_responseData = dataStream.toByteArray();
		}
	}
	
	public void start()
	{
		// We've setup the sending of our HTTP request, launch it on a thread
		new Thread(this).start();
	}
	
	public void cancel()
	{
		// Nothing to cancel; the request runs to completion on its own thread
	}
	
	//------------
	// native
	//------------
	public static native void handleConnectionComplete( long pointer, boolean success, int code, byte[] data );
}
