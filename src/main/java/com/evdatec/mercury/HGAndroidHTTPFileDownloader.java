package com.evdatec.mercury;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Runs twice. First it runs on its own thread to download, then again on the GL thread through
 * Mercury.queueRunnableOnGLThread. On that second pass m_isComplete is set and the result goes to
 * native code.
 */
public class HGAndroidHTTPFileDownloader implements Runnable {
	
	
	private long		m_pointerToCaller = 0;				// Pointer to the calling class
	private String		m_URLString = null;					// URL to download data from 
	private int			m_timeoutInterval = 60000;			// Timeout interval in milliseconds for connection and read timeouts
	private boolean		m_saveToFile = false;				// Save the data to a temporary filename at the file system path indicated by m_saveToFilename
	private String		m_saveToFilename = null;			// If saving to a file then this is the path to save\read to/from
	private String		m_saveToPartFilename = null;		// If saving to a file then this is the part filename to save\read to/from
	private boolean		m_forceRestart = false;				// Force the download to restart even if it has a partial download stored
	private boolean		m_onlyIfModified = true;			// Only download the file if it has been modified on the server since it was last downloaded
	private boolean     m_appendExtensionToFileName = false; // If this is set, the extension from the URL filename path will be appended to the filename (default false)
	private long		m_totalProgress = 0;				// The expected total size (content length + previous bytes if this is a resumed download)
	private long		m_currentProgress = 0;				// The progress of the current network download
	private boolean		m_isComplete = false;				// Has the transfer completed yet?
	private boolean		m_wasSuccessful = false;			// Was the data retrieved successfully?
	private int			m_responseCode = -1;				// The HTTP response code
	private byte []		m_responseData = null;				// The raw data that was retrieved from the server
	private volatile boolean m_cancelled = false;				// Is the download cancelled?
	private boolean		m_removeFile = false;				// If the download is cancelled, should the temp file be removed?
	private String		m_errorMessage = "";				// Trace of the last download step reached, for error reporting
	private long		m_errorCode = AssetErrorCode.AssetErrorCode_None.ordinal();			// An error code
	
	/**
	 * Ordinals reach native code as m_errorCode, so None is 0 and DiskSpaceFull is 2. Reordering
	 * the entries changes the codes the caller sees.
	 */
	enum AssetErrorCode {									// asset error codes
		AssetErrorCode_None, 
		AssetErrorCode_FailedToDownloadIndex,
		AssetErrorCode_DiskSpaceFull,
		AssetErrorCode_WriteFailure,
		AssetErrorCode_UnknownError
	}
	
	private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";		// Date format for HTTP date headers
	
	private static final String TAG = "HGAndroidHTTPFileDownloader";
	
	// HGAndroidHTTPFileDownloader constructor; Initialize the values
	public HGAndroidHTTPFileDownloader(long pointer_in) {
		
		m_pointerToCaller = pointer_in;
		
	}
	
	// Calling class may set this
	public void setURL(String URLString) {
		m_URLString = URLString;
	}

	// Calling class may set this
	public void setSaveToFilename(String filename_in) {
		// A null name switches to in-memory download. Otherwise data goes to "<name>.part" first,
		// e.g. "a.bin" becomes "a.bin.part".
		m_saveToFilename = filename_in;
		if (m_saveToFilename == null) {
			m_saveToFile = false;
		} else {
			m_saveToFile = true;
			m_saveToPartFilename = m_saveToFilename + ".part";
		}
	}
	
	// Calling class may set this
	public void setForceRestart(boolean restart_in) {
		m_forceRestart = restart_in;
	}

	// Calling class may set this
	public void setOnlyIfModified(boolean ifmod_in) {
		m_onlyIfModified = ifmod_in;
	}
	
	// Calling class may set this
	public void setAppendExtensionToFileName(boolean append_in){
		m_appendExtensionToFileName = append_in;
	}

	// Calling class may set this
	public void setTimeoutInterval(int interval_in) {
		m_timeoutInterval = interval_in;
	}
	
	// Calling class may get this
	public long getCurrentProgress() {
		return m_currentProgress;
	}
	
	// Calling class may get this
	public long getTotalProgress() {
		return m_totalProgress;
	}
	
	// Calling class may get this
	public float getPercentComplete() {
		// Returns a fraction, not a percentage: 250 of 1000 bytes gives 0.25. It stays 0 while the
		// total is unknown.
		float returnpct = 0.0f;
		if (m_totalProgress > 0) {
			returnpct = (float) m_currentProgress / m_totalProgress;
		}
		return returnpct;
	}
	
	// This implements Runnable
	public void run() {
		
		// Second pass, on the GL thread. The callback is skipped for a cancelled download or a
		// zero caller pointer.
		if (m_isComplete == true) {
			if (m_pointerToCaller != 0 && m_cancelled == false) {
				handleDownloadComplete(m_pointerToCaller, m_wasSuccessful, m_responseData, m_errorMessage, m_errorCode);
			}
			// Remove the partial file of a cancelled download if requested
			if (m_cancelled && m_removeFile && m_saveToFile) {
				HGAndroidFileSystem.deleteItemAtPath(m_saveToPartFilename);
			}
			return;
		}
		
		boolean loop_keepgoing = true;
		// m_URLString must be set before start. A null here throws outside the try, so no
		// completion is ever queued.
		String location = new String(m_URLString);
		// Allows one initial request plus at most two redirects; a third redirect response fails
		// at step 13.
		int redirectAttempts = 3;
		
		while (redirectAttempts > 0 && loop_keepgoing == true) {
			redirectAttempts--;
			// Reset on each attempt. The finally block appends the last step, so a failure while
			// reading gives ".ae16" and a success gives ".a27".
			m_errorMessage = ".a";
			int step = 0;		// Last step reached, appended to m_errorMessage when leaving the attempt
			HttpURLConnection con = null;
			OutputStream out = null;
			try {
				loop_keepgoing = false;
				if (m_cancelled) {
					// Returning here skips queuing the GL-thread pass, so neither the callback nor
					// part-file removal happens.
					return;
				}
				// Read once per attempt, so setter calls made during the attempt don't change it
				// midway.
				boolean forceRestart = m_forceRestart;
				boolean onlyIfMod    = m_onlyIfModified;

				// Used for formatting the local file date in the If-Range header when resuming a download.
				SimpleDateFormat	format = new SimpleDateFormat(PATTERN_RFC1123, Locale.US);
				// HTTP dates use English day and month names in GMT.
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				step = 1;
				con = (HttpURLConnection) new URL(location).openConnection();
				step = 2;
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setAllowUserInteraction(false);
				
				// This is a static, process-wide setting. Redirects the connection does not follow
				// itself come back as 301 or 302 and are handled by this loop.
				HttpURLConnection.setFollowRedirects(true);

				step = 3;
				// Make sure the directory for the part file exists
				if (m_saveToPartFilename != null) {
					File _file = new File(m_saveToPartFilename);
					if(_file.getParent()!=null){
						_file = new File(_file.getParent());
					}
					if(!_file.exists()){
						HGAndroidFileSystem.createDirectoryAtPath(_file.toString(), true);
					}
				}

				step = 4;
				// Progress restarts from zero on every attempt, including after a redirect.
				m_totalProgress = 0;
				m_currentProgress = 0;
				updateDownloadProgress(0);
				long	downloaded = 0L;		// Zero if doing a new download, otherwise it's downloaded so far
				// If downloading to a file, either start over or set the HTTP headers so
				// we resume the download in the appropriate place.
				if (m_saveToFile == true) {
					if (forceRestart) {
						step = 6;
						HGAndroidFileSystem.deleteItemAtPath(m_saveToFilename);
						HGAndroidFileSystem.deleteItemAtPath(m_saveToPartFilename);
					} else {
						step = 7;
						if (HGAndroidFileSystem.doesFileExist(m_saveToPartFilename) == true) {
							step = 8;
							File		downloadfile = new File(m_saveToPartFilename);
							
							long		filemod      = downloadfile.lastModified();		// Last modified
							// The server honours the Range only if the file is unchanged since
							// this date. Otherwise it sends 200 with the whole body, which
							// discards the part file below. Step 20 stamps the part file with the
							// server's Last-Modified, so the two match.
							con.setRequestProperty("If-Range", format.format(new Date(filemod)));
			
							downloaded = downloadfile.length();						// How much we already downloaded										
							// Resumes after the bytes already on disk: 1000 bytes stored gives
							// "bytes=1000-".
							con.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
						} else if ( (HGAndroidFileSystem.doesFileExist(m_saveToFilename) == true) && (onlyIfMod == true) ) {
							// The file exists and we only want to download this file if it is newer than the local version
							step = 9;
							File localFile = new File(m_saveToFilename);
							// Step 24 stamps the final file with the server's Last-Modified, so a
							// 304 means the copy on disk is current.
							con.setIfModifiedSince(localFile.lastModified());
						}
					}
				}

				step = 10;
				con.setRequestMethod("GET");
				con.setConnectTimeout(m_timeoutInterval);
				// The read timeout is twice the connect timeout: 60000 ms gives 120000 ms.
				con.setReadTimeout(m_timeoutInterval * 2);
				con.connect();

				boolean fileExists = false;
				boolean doDownload = true;
				step = 11;
				m_responseCode = con.getResponseCode();

				step = 12;
				// A 200 carries the whole body even if a Range was sent. Any stale final or part
				// file is dropped, and the part file is rewritten from the start.
				if (m_responseCode == HttpURLConnection.HTTP_OK) {
					// Everything worked out fine
					HGAndroidFileSystem.deleteItemAtPath(m_saveToFilename);
					HGAndroidFileSystem.deleteItemAtPath(m_saveToPartFilename);
					
					fileExists = false;
					doDownload = true;
					
					System.out.println("Got HTTP_OK");
				} else if (m_responseCode == HttpURLConnection.HTTP_PARTIAL) {
					// Only downloading part of a file
					m_totalProgress += downloaded;
					updateDownloadProgress(downloaded);
					
					fileExists = true;
					doDownload = true;
					
					System.out.println("Got Partial, attempting to resume");

				} else if (m_responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					// We have a permanent new URL
					loop_keepgoing = true;
					fileExists = false;
					doDownload = true;
					
					System.out.println("Got Permanent Move");

				} else if (m_responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					// We have a temporary new URL
					loop_keepgoing = true;
					fileExists = false;
					doDownload = true;
					
					System.out.println("Got Temporary Move");
					
				} else if (m_responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// No need to download the file again as it hasn't been modified since we last downloaded it...
					fileExists = false;
					// A 304 reads no body but still counts as success, leaving the existing file
					// in place and the response data null.
					doDownload = false;
					
					System.out.println("Got not modified");

				} else {
					System.out.println("Got other http code: " + m_responseCode);
					// Any other status, including a refused range, fails through the generic
					// handler, which deletes the part file.
					throw new Exception("Unsupported HTTP status code "+m_responseCode+".");
				}

				if (loop_keepgoing) {
					step = 13;
					if (redirectAttempts == 0) {
						// We exhausted the number of redirects, but there's still one in the pipeline, so fail.
						throw new Exception("Maximum number of redirects reached.");
					}
					
					location = con.getHeaderField("Location");
					System.out.println("Attempting redirect to: " + location);
					con.disconnect();
					continue;
				}

				if (doDownload) {
					step = 14;
					InputStream in = con.getInputStream();
					if (!m_saveToFile) {
						// Not saving to file
						out = new ByteArrayOutputStream();
					} else {
						// Appends only after a 206, so resumed bytes follow those already stored.
						out = new FileOutputStream(m_saveToPartFilename, fileExists);
					}

					step = 15;
					byte[] buf = new byte[64*1024];
					int		part = con.getContentLength();
					// getContentLength returns -1 when the length is unknown, and the total then
					// excludes this body.
					if (part >= 0) {
						m_totalProgress += part;
					}
					long	bytesAppend = 0;
					while (true) {
						step = 16;
						int count = in.read(buf, 0, buf.length);
						// Cancellation is checked once per 64 KiB chunk. The bytes read so far
						// stay in the part file.
						if (count == -1 || m_cancelled == true) {
							break;
						}
						out.write(buf, 0, count);
						bytesAppend += count;
						updateDownloadProgress(count);
					}
					
					step = 17;
					con.disconnect();
					
					step = 18;
					out.flush();
					out.close();
					
					step = 19;
					// If we downloaded to save a disk file, then check that the file was downloaded properly and we have not been cancelled
					if (m_saveToFile == true) {
						step = 20;
						File srcFile = new File(m_saveToPartFilename);
						// Stamps the part file with the server's Last-Modified, even when
						// cancelled, so a later resume sends a matching If-Range.
						srcFile.setLastModified(con.getLastModified());
						
						step = 21;
						if (m_cancelled == false) {
							step = 22;
							// The final file name
							String filename = m_saveToFilename;
							// If the append extension flag is set, then append the extension from the URL path part of the URL to the filename
							if (m_appendExtensionToFileName == true) {
								// Get the file extension from the URL file path
								String pathName = con.getURL().getFile();
								if(pathName != null) { 
									int extBeginIndx = pathName.lastIndexOf(".");
									// A dot in a folder name, as in "/v1.2/clip", is no extension.
									if ( extBeginIndx > pathName.lastIndexOf("/") && pathName.length() > (extBeginIndx+1)) {
										// A name already ending in "." takes the extension without
										// its dot, so "/v/clip.ogv" on "movie." or on "movie" both
										// give "movie.ogv".
										boolean endsWithDot = ( filename != null && filename.length() > 0 && filename.charAt(filename.length() - 1) == '.');
										String extension = pathName.substring(extBeginIndx + (endsWithDot? 1 : 0));
										// Strip off anything after a question mark to remove any url parameters from the extension, e.g. 'ogv?session_id=ios_s6'
										int indxQuestionMark = extension.indexOf("?");
										if (indxQuestionMark > 0) {
											extension = extension.replace(extension.substring(indxQuestionMark), "");
										}
										filename += extension;
									}
								}
							}
							step = 23;
							// Rename the temporary file to the final filename
							if (!HGAndroidFileSystem.moveFile(m_saveToPartFilename, filename, true)) {
								throw new Exception("Failed to move file after successful download");
							}
							step = 24;
							File finalFile = new File(filename);
							finalFile.setLastModified(con.getLastModified());

							step = 25;
							//Make sure the file downloaded is the same size (file size and downloaded size both match)
							long filesize = finalFile.length();
							// Any of three sizes is accepted. 1000 resumed bytes plus a 500-byte
							// body matches 1500, either as the total or as bytesAppend +
							// downloaded. The latter also covers an unknown content length.
							if (filesize != m_totalProgress && filesize != bytesAppend && filesize != bytesAppend + downloaded) {
								throw new Exception("Download file is the wrong size!.  It's " + filesize + " but should be " + m_totalProgress);
							}
						}
					}
					
					step = 26;
					// In file mode the data lives on disk and the callback receives null.
					m_responseData = m_saveToFile ? null : ((ByteArrayOutputStream)out).toByteArray();					
				}
				
				step = 27;
				m_wasSuccessful = true;
				m_isComplete = true;

			} catch (IOException ex) {
				// Only this path sets an error code; other failures keep the code from before.
				Log.d(TAG, "IO Exception downloading file "+ m_saveToFilename);
				
				// Both files stay: the final file keeps the copy already on disk, and a later run
				// resumes from the part file.
				
				m_errorCode = AssetErrorCode.AssetErrorCode_UnknownError.ordinal();
				try {
					// Check free space: the smaller of the two partitions' counts. A download to memory
					// has none to check, so its failure is no full disk.
					long freeSpace = Long.MAX_VALUE;
					// Check free space in the partial file partition, if it is specified
					if(m_saveToPartFilename != null) {
						freeSpace = Math.min(freeSpace, HGAndroidFileSystem.getFreeSpaceOfDirectoryContainingFile(m_saveToPartFilename));
					}
					// Check free space in the final destination partition, if it is specified (may have the same free space as a partial file partition)
					if(m_saveToFilename != null) {
						freeSpace = Math.min(freeSpace, HGAndroidFileSystem.getFreeSpaceOfDirectoryContainingFile(m_saveToFilename));
					}
					// If the free space is less than 5 mb, treat it like no more free space
					if (freeSpace < 1024*1024*5) {
						Log.d(TAG, "Could not write file due to disk space full");
						m_errorCode = AssetErrorCode.AssetErrorCode_DiskSpaceFull.ordinal();
					}
				} catch (Exception ex2) {
					Log.d(TAG, "Exception checking for free space on HTTP File Download IO Exception. Exception:");
					ex2.printStackTrace();
					Log.d(TAG, "Original IOException:");
					ex.printStackTrace();
				}
				m_wasSuccessful = false;
				m_isComplete = true;
				m_errorMessage += "e";
			} catch (Exception ex) {
				Log.d(TAG, "Exception downloading file "+ m_saveToFilename);
				ex.printStackTrace();
				// If a temp file exists, then delete it. The final file goes only once this download
				// has replaced it (a wrong size at step 25); before that it holds the copy on disk.
				if (step > 23) {
					HGAndroidFileSystem.deleteItemAtPath(m_saveToFilename);
				}
				HGAndroidFileSystem.deleteItemAtPath(m_saveToPartFilename);
				m_wasSuccessful = false;
				
				m_isComplete = true;
				m_errorMessage += "e";
			} finally {
				// Runs on success, failure, redirect and early return alike, so every attempt ends
				// with a step number, and closes what a failed attempt left open.
				m_errorMessage += step;
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}
			if (m_wasSuccessful && m_isComplete) {
				Log.d(TAG, "Complete successful download of file "+ m_saveToFilename);
			}
		}
		// Hands this object to the GL thread, where run re-enters through the m_isComplete branch.
		Mercury.queueRunnableOnGLThread(this);
		
	}
	

	public void start() {
		// Each call starts a new thread.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Takes effect at the next cancel check. The part file is removed only on the GL-thread pass,
	 * and only if removeFile is true.
	 */
	public void cancelDownload(boolean removeFile) {
		m_cancelled   = true;
		m_removeFile  = removeFile;
	}
	
	
	// Update the current progress number
	private void updateDownloadProgress(long delta) {
		// The second argument is the progress before this delta, not the delta itself: 100 plus 50
		// sends 100, 150 and the total.
		m_currentProgress += delta;
		handleDownloadProgressChanged(m_pointerToCaller, m_currentProgress - delta, m_currentProgress, m_totalProgress);
	}
	
	// Native hooks to mercury
	public static native void handleDownloadComplete(long pointerToHandler, boolean wasSuccessful, byte [] responseData, String errorMessage, long errorCode);
	public static native void handleDownloadProgressChanged(long pointerToHandler, long previousProgress, long currentProgress, long totalProgress);
	
}
