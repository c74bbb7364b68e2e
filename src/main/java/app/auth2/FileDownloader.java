/*
 * Resolves a file under saveDir and either reports it at once if it already exists or queues an
 * authorized Retrofit download whose callback streams the body to that path. run sets filePath,
 * which the callback and discard read later, so run must come before either of them.
 */
package app.auth2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.welvilin.kyauth.AppStatus;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Saves one file into saveDir and reports to the handler. what=1 with obj=filePath means success:
 * arg1=1 when it was just downloaded, arg1=0 when it already existed. what=0 means the download
 * failed.
 */
public class FileDownloader implements Runnable {

	public Handler handler;
	public String remotePath;
	public String fileName;
	public String filePath;
	public String saveDir;
	public AppStatus appStatus;

	public Callback<ResponseBody> downloadCallback = new Callback<ResponseBody>() {

		@Override
		public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

			InputStream fis = null;
			FileOutputStream fos = null;

			// The body is copied in 1024-byte chunks. Any exception during the copy removes the
			// partial file and reports what=0.
			if (response.body() != null && response.isSuccessful()) {
				try {
					fis = response.body().source().inputStream();
					byte[] buffer = new byte[1024];
					fos = new FileOutputStream(filePath);
					int size = -1;
					while ((size = fis.read(buffer)) != -1) {
						fos.write(buffer, 0, size);
					}
					fis.close();
					fos.flush();
					fos.close();
				} catch (IOException e) {
					discard(fis, fos);
					syncFail();
					return;
				} catch (Exception e) {
					discard(fis, fos);
					syncFail();
					return;
				}

				// success
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 1;
				msg.obj = filePath;
				handler.sendMessage(msg);
			} else {
				syncFail();
			}
		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable t) {
			syncFail();
		}
	};

	public FileDownloader(String fileName, String saveDir, String remotePath, Handler handler, Context context) {
		this.fileName = fileName;
		this.saveDir = saveDir;
		this.handler = handler;
		this.remotePath = remotePath;
		appStatus = (AppStatus) context.getApplicationContext();
	}

	@Override
	public void run() {
		Message msg = new Message();

		// For example, saveDir "/data/x" and fileName "a.bin" give "/data/x/a.bin".
		filePath = saveDir + "/" + fileName;

		File f = new File(saveDir);
		// mkdir creates only the last level, so the parent of saveDir must already exist. If the
		// directory cannot be made, opening the output file fails and the callback reports what=0.
		if (!f.isDirectory())
			f.mkdir();

		f = new File(filePath);
		if (f.exists()) {
			msg.what = 1;
			msg.arg1 = 0;
			msg.obj = filePath;
			handler.sendMessage(msg);
		} else {

			Call<ResponseBody> call = null;
			String token = appStatus.getToken();
			// Any name containing "bin" anywhere, such as "a.bin" or "cabinet.txt", takes the bin
			// route. Other names pass the first segment of remotePath, so "abc/def" sends "abc"
			// and "/def" sends an empty string.
			if(fileName.contains("bin")) {
				call = appStatus.manager.downloadBinFile("Bearer " + token, fileName);
			} else {
				String[] paramStrings = remotePath.split("/");
				call = appStatus.manager.downloadRanFile("Bearer " + token, paramStrings[0], fileName);
			}
			call.enqueue(downloadCallback);
		}
	}

	// Closes the streams of a failed download and deletes its partial file, which run() would
	// otherwise take for a finished one.
	private void discard(InputStream fis, FileOutputStream fos) {
		try { if (fis != null) fis.close(); } catch (IOException e) { }
		try { if (fos != null) fos.close(); } catch (IOException e) { }
		new File(filePath).delete();
	}

	/**
	 * Failure messages carry no obj and no arg1.
	 */
	private void syncFail() {
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
	}
}
