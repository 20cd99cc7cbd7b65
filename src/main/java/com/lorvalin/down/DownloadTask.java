/*
 * Runs one background download-and-install job for a DownloadRequest. doInBackground asks
 * UpdateQuery for update info, then fetches either a delta patch or the full package. The delta
 * patch is chosen when DeltaPatcher is ready, a patch URL exists and the target file is already
 * present. Each path downloads over HttpURLConnection with manual redirect handling and checks an
 * MD5. It then unzips or patches into request.tempPath and renames that over request.targetPath.
 * Progress runs 0–90 while downloading and 90–100 while unzipping, and every outcome is reported
 * through the TaskListener and EventReporter, never through the task's return value.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadTask extends AsyncTask<Object, Object, Object> {
	private static final int MAX_REDIRECTS = 20;
	/**
	 * Internal outcome codes shared by the download and post-processing steps; RESULT_NONE is the
	 * initial value and falls through the final switch with no callback.
	 */
	private static final int RESULT_NONE = 0;
	private static final int RESULT_SUCCESS = 1;
	private static final int RESULT_CANCELLED = 2;
	private static final int RESULT_FAILED = 3;
	private static final int RESULT_ABORTED = 4;
	/** 文件每读取一次缓存字节 */
	private static final int BUFFER_SIZE = 32 * 1024;
	/**
	 * The two weights add up to 100: downloading fills 0–90 and unzipping adds up to 10 more.
	 */
	private static final int PROGRESS_DOWNLOAD_MAX = 90;
	private static final int PROGRESS_EXTRACT_WEIGHT = 10;

	/**
	 * The copy loops both write this request (downloadedSize) and poll it (cancelled) on every
	 * buffer, so the request object is the channel for progress state and cancellation.
	 */
	private DownloadRequest request;
	private Context context;
	private TaskManager.TaskListener listener;

	public DownloadTask(Context context, DownloadRequest request, TaskManager.TaskListener listener) {
		this.context = context;
		this.listener = listener;
		this.request = request;
	}

	@Override
	protected Object doInBackground(Object... params) {
		

		// The server's answer decides everything that follows: the patch or full URLs, the
		// expected MD5s and the package size all come from info.
		UpdateQuery.UpdateInfo info = UpdateQuery.queryUpdate(
				context, 
				request.url, 
				request.fileMd5, 
				request.appKey, 
				request.versionCode, 
				request.channel);
		
		// Without info or a resource name there is nothing to fetch, so the request is reported as
		// failed and completed(false) right away.
		if(info == null || TextUtils.isEmpty(info.resName)){
			listener.onFailed(request,info);
			this.listener.onCompleted(request, false);
			return null;
		}
		
		// Downloads are saved as dirPath + file name, so the directory must exist before any
		// FileOutputStream is opened there.
		File dir = new File(request.dirPath); 
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		this.listener.onFailed(request,info);
		
		File instFile = new File(request.targetPath);
		boolean deltaPatch = false;
		// A delta patch needs the currently installed file as its base, so the patch route is
		// taken only when targetPath already exists; otherwise the full package is downloaded.
		if(DeltaPatcher.isInited() && !TextUtils.isEmpty(info.patchUrl)){
			//判断原始文件是否存在
			if(instFile.exists()){
				deltaPatch = true;
			}
		}
		
		if(deltaPatch){
			this.downloadAndVerify(info.patchUrl, info.sourceMd5, info.patchMd5);
		}
		else{
			this.downloadPackage(info.downloadUrl, info.size, info.md5);
		}

		return null;
	}

	/**
	 * Downloads the patch archive, checks its MD5 against patchMd5, rebuilds the package from it
	 * and checks the rebuilt file's MD5 against the second parameter before moving it into place.
	 */
	private void downloadAndVerify(String downloadUrl, String size/*source md5*/, String patchMd5 ){

		int result = 0;
		String filename = FileUtils.getFileName(downloadUrl);
		String filepath = request.dirPath + filename;

		// The patch is always fetched from byte 0; no resume is attempted on this path.
		result = this.downloadPatch(downloadUrl, filepath);
		if (result == DownloadTask.RESULT_SUCCESS) {
			File outputPackage = new File(filepath);
			String md5 = "";
			if (outputPackage.exists()) {
				md5 = FileUtils.fileMd5(context, filepath);
			}

			// A missing file, or an MD5 that fails to hash or differs, turns a finished download
			// into a failure and removes the bad file.
			if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(patchMd5)) {
				outputPackage.delete();
				result = DownloadTask.RESULT_FAILED;
			}
		} else if (result == DownloadTask.RESULT_CANCELLED) {
			// For a resumable request, cancelling deletes the partial file and reports ABORTED
			// (onRemoved) instead of CANCELLED; if the delete fails, or the request is not
			// resumable, it stays CANCELLED and the file is kept.
			if (this.request.resumable) {
				File package_ = new File(filepath);
				if (package_.exists()) {
					if (package_.length() > 0) {
						if (package_.delete()) {
							result = DownloadTask.RESULT_ABORTED;
						}
					}
				}
			}
		}

		boolean success = false;
		switch (result) {
		case DownloadTask.RESULT_SUCCESS: {
			// unzip the package
			
			boolean patched = this.extractAndApplyPatch(filepath);
			if(patched){
				//计算md5
				String md5 = FileUtils.fileMd5(context, request.tempPath);
				//确实安装包md5与服务器一致
				if(!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(size)){
					File tempFile = new File(request.tempPath);
					File targetFile = new File(request.targetPath);
					// The listener is told to pause before the existing target is deleted, and
					// only after that is the temp file renamed into its place.
					if(targetFile.exists()){
						this.listener.onPaused(request);
						FileUtils.deleteRecursive(targetFile);
					}
					boolean rn = tempFile.renameTo(targetFile);
					if(rn){
						success = true;
					}
				}
			}
			
			// The downloaded patch archive is removed whether or not patching and the rename
			// succeeded.
			File packageTmp = new File(filepath);
			packageTmp.delete();
			this.listener.onCompleted(request, success);
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", String.valueOf(success));
			
			break;
		}
		case DownloadTask.RESULT_CANCELLED: {
			this.listener.onCanceled(request);
			break;
		}
		case DownloadTask.RESULT_FAILED: {
			this.listener.onCompleted(request, false);
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", "false");
			break;
		}
		case DownloadTask.RESULT_ABORTED: {
			this.listener.onRemoved(request);
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", "abort");
			break;
		}
		case DownloadTask.RESULT_NONE:
		default:
			break;
		}
	}
	
	

	/**
	 * Downloads the full package, resuming from request.downloadedSize when the partial file on
	 * disk supports it. It then verifies the MD5, unzips into tempPath and renames that over
	 * targetPath.
	 */
	private void downloadPackage(String downloadUrl, int size, String md5) {

		int result = 0;
		String filename = FileUtils.getFileName(downloadUrl);
		String filepath = request.dirPath + filename;

		long startPoint = 0;
		File package_ = new File(filepath);
		if (package_.exists()) {
			startPoint = package_.length();
		}

		// Resume rule, e.g. downloadedSize=5000: a 6000-byte file with size 10000 resumes at byte
		// 5000, a 10000-byte file counts as already complete, and a 3000-byte file restarts from
		// 0.
		if (request.downloadedSize > 0) {
			if (startPoint >= request.downloadedSize) {
				if (startPoint == size) {
					result = DownloadTask.RESULT_SUCCESS;
				} else {
					result = this.downloadRange(downloadUrl, filepath, request.downloadedSize);
				}
			} else {
				result = this.downloadRange(downloadUrl, filepath, 0);
			}
		} else {
			result = this.downloadRange(downloadUrl, filepath, 0);
		}

		// Both a null or empty hash and a mismatched hash delete the package and turn the result
		// into FAILED.
		if (result == DownloadTask.RESULT_SUCCESS) {
			String md5tmp = "";
			if (package_.exists()) {
				md5tmp = FileUtils.fileMd5(context, filepath);
			}
			if (TextUtils.isEmpty(md5tmp)) {
				package_.delete();
				result = DownloadTask.RESULT_FAILED;
			} else if (!md5tmp.equalsIgnoreCase(md5)) {
				package_.delete();
				result = DownloadTask.RESULT_FAILED;
			}
		} else if (result == DownloadTask.RESULT_CANCELLED) {
			if (this.request.resumable) {
				if (package_.exists()) {
					if (package_.length() > 0) {
						if (package_.delete()) {
							result = DownloadTask.RESULT_ABORTED;
						}
					}
				}
			}
		}

		boolean success = false;
		switch (result) {
		case DownloadTask.RESULT_SUCCESS: {
			// unzip the package
			success = this.unzipPackage(filepath, request.tempPath);
			package_.delete();
			if (success) {
				File tempFile = new File(request.tempPath);
				File targetFile = new File(request.targetPath);
				if (targetFile.exists()) {
					this.listener.onPaused(request);
					FileUtils.deleteRecursive(targetFile);
				}
				boolean rn = tempFile.renameTo(targetFile);
				success = rn;
			}
			this.listener.onCompleted(request, success);
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", String.valueOf(success));
			break;
		}
		case DownloadTask.RESULT_CANCELLED: {
			this.listener.onCanceled(request);
			break;
		}
		case DownloadTask.RESULT_FAILED: {
			this.listener.onCompleted(request, false);
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", "false");
			break;
		}
		case DownloadTask.RESULT_ABORTED: {
			this.listener.onRemoved(request);
			// dont raise completed event
			EventReporter.onEventWithKey(context, "kkdown_download_package_result", "download_package_key", "abort");
			break;
		}
		case DownloadTask.RESULT_NONE:
		default:
			break;
		}
	}

	/**
	 * Performs the HTTP GET for the full package, writing from byte range onward when range > 0.
	 * Returns one of the RESULT codes, and any exception becomes RESULT_FAILED.
	 */
	private int downloadRange(String downloadUrl, String filepath, long range) {
		int result = 0;
		URL url = null;
		int retries = 0;

		try {
			do {
				url = new URL(downloadUrl);
				// Redirects are followed by hand: automatic following is off, and each 301/302
				// Location is requested again with a new connection.
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				http.setRequestProperty("Host", new URL(downloadUrl).getHost());
				http.setRequestMethod("GET");

				if (range > 0) {
					http.setRequestProperty("Range", "bytes=" + range + "-");
				}
				http.setConnectTimeout(30000);
				http.setInstanceFollowRedirects(false);
				int code = http.getResponseCode();
				String downloadUrlTemp = http.getHeaderField("Location");
				retries++;
				if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
					EventReporter.onEventWithKey(context, "kkdown_download_package_30x", "download_location_url", downloadUrlTemp);
				}

				// retries counts requests, so at most 19 redirects are followed; a 20th 301/302
				// reply falls to the else branch and fails as a non-200/206 code.
				if (retries < MAX_REDIRECTS && (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP)) {
					downloadUrl = downloadUrlTemp;
					continue;
				} else {
					EventReporter.onEventWithKey(context, "kkdown_download_package_request", "download_request_key", String.valueOf(code));

					if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
						// A 200 carries the whole body even when Range was sent, so it is written from byte 0.
						if (code == HttpURLConnection.HTTP_OK) {
							range = 0;
						}
						InputStream inputStream = http.getInputStream();
						FileOutputStream outputStream = null;
						RandomAccessFile rOutputStream = null;
						// With range 0 the file is truncated and rewritten; otherwise the
						// RandomAccessFile is positioned at range and the bytes before it are
						// kept.
						if (range == 0) {
							outputStream = new FileOutputStream(filepath);
						} else {
							rOutputStream = FileUtils.openRandomAccessFileAt(context, filepath, range);
						}
						byte[] buff = new byte[BUFFER_SIZE];

						// For a 206 reply the content length is the remaining byte count, so the
						// full size is fileSize + range.
						int fileSize = http.getContentLength();
						if (fileSize > 0) {
							// The result stays FAILED unless the byte count reaches the expected
							// total exactly; a stream that ends early leaves it failed.
							result = DownloadTask.RESULT_FAILED;
							long loadSize = range;
							while (true) {
								int length = inputStream.read(buff);
								if (length == -1) {
									break;
								}

								if (this.request.cancelled) {
									result = DownloadTask.RESULT_CANCELLED;
									break;
								} else {
									if (range == 0) {
										outputStream.write(buff, 0, length);
									} else {
										rOutputStream.write(buff, 0, length);
									}
								}

								loadSize += length;
								if (loadSize == (fileSize + range)) {
									result = DownloadTask.RESULT_SUCCESS;
								}

								if (!this.request.cancelled) {
									// Example: range=1000, fileSize=3000, after 1500 new bytes
									// loadSize=2500, so pr = 90*2500/4000 = 56.
									int pr = (int) ((PROGRESS_DOWNLOAD_MAX * loadSize) / (fileSize + range));
									// downloadedSize holds the absolute offset, including range,
									// which is what downloadPackage resumes from next time.
									this.request.downloadedSize = (int) (loadSize);
									this.listener.onProgress(request, pr);
								} else {
									result = DownloadTask.RESULT_CANCELLED;
								}
							}
						} else {
							result = DownloadTask.RESULT_FAILED;
						}
						if (range == 0) {
							outputStream.flush();
							outputStream.close();
						} else {
							rOutputStream.close();
						}
						inputStream.close();
					} else {
						result = DownloadTask.RESULT_FAILED;
					}
					break;
				}
			} while (true);
		} catch (Exception e) {
			// Frame 0 of a fresh Throwable is this method, so the report carries this file and
			// line together with the exception text.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
			result = DownloadTask.RESULT_FAILED;
		}

		return result;
	}
	
	/**
	 * 下载增量包
	 * @param filepath 保存为
	 */
	private int downloadPatch(String downloadUrl, String filepath) {
		int result = 0;
		URL url = null;
		int retries = 0;

		// Same request and copy logic as downloadRange without a Range header, except that an
		// exception here breaks out of the loop explicitly.
		for (;;) {
			try {
				url = new URL(downloadUrl);
				HttpURLConnection http = (HttpURLConnection) url.openConnection();
				http.setRequestProperty("Host", new URL(downloadUrl).getHost());
				http.setRequestMethod("GET");

				http.setConnectTimeout(30000);
				http.setInstanceFollowRedirects(false);
				int code = http.getResponseCode();
				String downloadUrlTemp = http.getHeaderField("Location");
				retries++;
				if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
					EventReporter.onEventWithKey(context, "kkdown_download_patch_30x", "download_location_url", downloadUrlTemp);
				}

				if (retries < MAX_REDIRECTS && (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP)) {
					downloadUrl = downloadUrlTemp;
					continue;
				} else {
					EventReporter.onEventWithKey(context, "kkdown_download_patch_request", "download_request_key", String.valueOf(code));

					if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
						InputStream inputStream = http.getInputStream();
						// Always truncates, matching the from-zero-only download of patches.
						FileOutputStream outputStream = new FileOutputStream(filepath);
						byte[] buff = new byte[BUFFER_SIZE];

						int fileSize = http.getContentLength();
						if (fileSize > 0) {
							result = DownloadTask.RESULT_FAILED;
							long loadSize = 0;
							while (true) {
								int length = inputStream.read(buff);
								if (length == -1) {
									break;
								}

								if (this.request.cancelled) {
									result = DownloadTask.RESULT_CANCELLED;
									break;
								} else {
									outputStream.write(buff, 0, length);
								}

								loadSize += length;
								// A patch succeeds only when exactly Content-Length bytes have
								// been read.
								if (loadSize == (fileSize)) {
									result = DownloadTask.RESULT_SUCCESS;
								}

								if (!this.request.cancelled) {
									int pr = (int) ((PROGRESS_DOWNLOAD_MAX * loadSize) / (fileSize));
									this.request.downloadedSize = (int) (loadSize);
									this.listener.onProgress(request, pr);
								} else {
									result = DownloadTask.RESULT_CANCELLED;
								}
							}
						} else {
							result = DownloadTask.RESULT_FAILED;
						}
						outputStream.flush();
						outputStream.close();
						inputStream.close();
					} else {
						result = DownloadTask.RESULT_FAILED;
					}
					break;
				}
			} catch (Exception e) {
				StackTraceElement ste = new Throwable().getStackTrace()[0];
				EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
				result = DownloadTask.RESULT_FAILED;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Extracts every file entry of the zip at filepath into the single file tempPath, reporting
	 * progress from 90 to 100 by uncompressed bytes written. Returns false on any exception.
	 */
	private boolean unzipPackage(String filepath, String tempPath) {

		byte buffer[] = new byte[BUFFER_SIZE];

		try {
			ZipFile zip = new ZipFile(filepath);
			long totalZipSize = totalUncompressedSize(zip);
			Enumeration<?> iterator = zip.entries();
			long totalReadSize = 0;
			int lastProgress = 0;

			while (iterator.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) iterator.nextElement();
				if (entry.isDirectory()) {
				} else {

					File file = new File(tempPath);
					if (file.exists()) {
						file.delete();
					}
					OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
					InputStream inputStream = new BufferedInputStream(zip.getInputStream(entry));

					int length = 0;
					while ((length = (inputStream.read(buffer))) != -1) {
						outputStream.write(buffer, 0, length);
						totalReadSize += length;
						// Example: 1000 uncompressed bytes in total, 500 written, gives
						// 500*10/1000 + 90 = 95.
						int progress = (int) ((totalReadSize * PROGRESS_EXTRACT_WEIGHT) / totalZipSize) + PROGRESS_DOWNLOAD_MAX;
						// Only increases are reported, so the listener gets at most one call per
						// percentage point instead of one per buffer.
						if (progress > lastProgress) {
							this.listener.onProgress(this.request, progress);
							lastProgress = progress;
						}
					}

					inputStream.close();
					outputStream.flush();
					outputStream.close();
				}
			}

			zip.close();

			return true;
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(this.context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
			return false;
		}
	}
	
	/**
	 * Extracts only the first file entry of the patch zip into dirPath, then hands it to
	 * DeltaPatcher with targetPath and tempPath. Returns true only when applyPatch returns 0.
	 */
	private boolean extractAndApplyPatch(String filepath) {
		boolean result = false;

		byte buffer[] = new byte[BUFFER_SIZE];
		String sourcePatchFilePath = "";

		try {
			ZipFile zip = new ZipFile(filepath);
			Enumeration<?> iterator = zip.entries();

			while (iterator.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) iterator.nextElement();
				if (entry.isDirectory()) {
				} else {
					// 只解压第一个差异文件
					sourcePatchFilePath = this.request.dirPath + entry.getName();
					File file = new File(sourcePatchFilePath);
					// The entry name comes from the archive, so a name such as ../x could resolve
					// outside dirPath; such entries abort the extraction with an IOException.
					if (!isInsideDir(this.request.dirPath, file)) {
						throw new IOException("Zip entry outside target directory: " + entry.getName());
					}
					if (file.exists()) {
						file.delete();
					}
					OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
					InputStream inputStream = new BufferedInputStream(zip.getInputStream(entry));

					int length = 0;
					while ((length = (inputStream.read(buffer))) != -1) {
						outputStream.write(buffer, 0, length);
					}

					inputStream.close();
					outputStream.flush();
					outputStream.close();
					break;
				}
			}

			zip.close();
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(this.context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
			return false;
		}
		try{
			// A non-zero patch code is logged as an event but otherwise simply leaves result
			// false.
			int patchRes = DeltaPatcher.applyPatch(request.targetPath, request.tempPath, sourcePatchFilePath);
			
			if(0 == patchRes){
				result = true;
			}
			
			EventReporter.onEventWithKey(this.context, "kkdown_patch_result", "patch_result_key", String.valueOf(patchRes));
		}catch(Exception e){
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(this.context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
		}
		
		// The extracted patch file is removed whether patching worked or threw.
		File d = new File(sourcePatchFilePath);
		d.delete();
		
		return result;
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so for base /data/d the path
	 * /data/dx/f is rejected while /data/d/f is accepted.
	 */
	private static boolean isInsideDir(String dirPath, File file) throws IOException {
		String base = new File(dirPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Sums getSize() over file entries only; it is the denominator for unzip progress.
	 */
	private long totalUncompressedSize(ZipFile zip) {
		long totalSize = 0;
		Enumeration<?> e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			if (entry.isDirectory())
				continue;
			totalSize += entry.getSize();
		}
		return totalSize;
	}

	/**
	 * Mutable job description shared between the caller and the task.
	 */
	public static class DownloadRequest {

		public Object tag;
		/**
		 * 保存文件的目录
		 */
		public String dirPath;
		public String url;
		public int versionCode;
		public String appKey;
		public int channel;
		public String fileMd5;
		public String targetPath;
		public String tempPath;
		/**
		 * Absolute byte offset reached by the last package download, written during copying and
		 * read to decide on resume.
		 */
		public int downloadedSize;
		/**
		 * When true, a cancelled transfer deletes its partial file and is reported as removed
		 * rather than cancelled.
		 */
		public boolean resumable;
		/**
		 * Polled on every buffer read; setting it stops the copy loop after the current read.
		 */
		public boolean cancelled;
	}
}
