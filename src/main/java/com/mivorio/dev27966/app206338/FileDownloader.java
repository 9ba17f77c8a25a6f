/*
 * As an IntentService, onHandleIntent serves queued requests one at a time on a worker thread,
 * while onStartCommand runs as each intent arrives. So a CANCEL puts its uri in the shared
 * cancelled set at once, the read loop of a running download checks that set between buffers, and
 * the CANCEL clears its mark when its own turn in the queue comes. Every outcome goes out as a
 * broadcast built by result(), which copies the request's source uri, target path and autoplay
 * flag.
 */
package com.mivorio.dev27966.app206338;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a uri over HTTP into a file, one request at a time, broadcasting DOWNLOADING with the
 * percent done as it reads, then DOWNLOADED, CANCELLED or ERROR with a message. The body goes to a
 * ".part" file that takes the target's place only once it is complete.
 */
public class FileDownloader extends IntentService {

	/**
	 * Uris whose download is to stop. A CANCEL adds its uri as soon as it arrives and removes it once
	 * it comes through the queue, after the download it was sent for.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a download that is already reading sees the
		// flag on its next loop pass.
		if ("com.mivorio.dev27966.app206338.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String uri = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI");
		if ("com.mivorio.dev27966.app206338.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// The mark is cleared only after the downloads queued ahead of this CANCEL have run,
			// so a later request for the same uri downloads normally.
			cancelled.remove(uri);
			return;
		}

		final File file = new File(intent.getStringExtra("com.mivorio.dev27966.app206338.extra.TO_PATH"));
		if (!intent.getBooleanExtra("com.mivorio.dev27966.app206338.extra.OVERWRITE", false) && file.exists()) {
			// Without OVERWRITE a file already at the target is kept as the download.
			sendBroadcast(result("DOWNLOADED", intent));
			return;
		}

		// The body goes into a sibling .part file, so an existing target stays intact until a
		// complete body can replace it.
		final File part = new File(file.getPath() + ".part");
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			try {
				connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev27966.app206338.extra.ACCEPT_HEADER"));
				final int code = connection.getResponseCode();
				// Any status other than 200 becomes an IOException, so the catch below deletes the
				// part file and broadcasts ERROR with this message.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				final String type = connection.getContentType();
				// The UNACCEPTABLE_MIME_TYPES extra must be present, since the loop would throw on
				// a null list. The test is a prefix match, so a listed "text/" rejects "text/html;
				// charset=utf-8".
				for (String unacceptable : intent.getStringArrayListExtra("com.mivorio.dev27966.app206338.extra.UNACCEPTABLE_MIME_TYPES")) {
					if (type != null && type.startsWith(unacceptable)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}

				// This is -1 when the server sends no length; progress then stays at the single 0
				// broadcast below.
				final long length = connection.getContentLengthLong();
				long done = 0;
				int percent = 0;
				sendBroadcast(result("DOWNLOADING", intent).putExtra("com.mivorio.dev27966.app206338.extra.PROGRESS", percent));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					final byte[] buffer = new byte[8192];
					int count;
					// Cancellation is checked before each read, so at most one more buffer is
					// written after the uri is marked.
					while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						done += count;
						// A broadcast is sent only when the whole percent changes. With length
						// 1,000,000 and 8192-byte reads, 8192 bytes gives 0 and 16384 gives 1, so
						// there is roughly one broadcast per percent, not one per buffer.
						if (length > 0 && done * 100 / length != percent) {
							percent = (int) (done * 100 / length);
							sendBroadcast(result("DOWNLOADING", intent).putExtra("com.mivorio.dev27966.app206338.extra.PROGRESS", percent));
						}
					}
				}

				// The uri is left in the set here; only the handling of the CANCEL intent removes
				// it.
				if (cancelled.contains(uri)) {
					part.delete();
					sendBroadcast(result("CANCELLED", intent));
				}
				else if (part.renameTo(file)) {
					sendBroadcast(result("DOWNLOADED", intent));
				}
				else {
					// When the rename fails, the part file is still deleted and ERROR is broadcast
					// by the catch below.
					throw new IOException("Unable to write " + file);
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// This is also reached when the URL is malformed or the connection cannot be opened,
			// since both raise IOExceptions.
			part.delete();
			sendBroadcast(result("ERROR", intent).putExtra("com.mivorio.dev27966.app206338.extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	/**
	 * The action is the fixed broadcast prefix plus the outcome name, for example one ending in
	 * broadcast.DOWNLOADED, and every result carries CATEGORY_DEFAULT.
	 */
	private Intent result(String action, Intent request) {
		final Intent result = new Intent("com.mivorio.dev27966.app206338.FileDownloader.broadcast." + action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev27966.app206338.extra.FROM_URI", request.getStringExtra("com.mivorio.dev27966.app206338.extra.FROM_URI"));
		result.putExtra("com.mivorio.dev27966.app206338.extra.TO_PATH", request.getStringExtra("com.mivorio.dev27966.app206338.extra.TO_PATH"));
		result.putExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", request.getBooleanExtra("com.mivorio.dev27966.app206338.extra.AUTOPLAY", false));
		return result;
	}

}
