package com.zenvevia.amp.lib.radio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.zenvevia.amp.lib.http.HttpClientHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a stream with MediaPlayer. It is started and bound by AudioPlayerActivity, so it keeps
 * playing after the activity is gone. A ".pls" play list is read for the stream it names. For a
 * stream, the Shoutcast/ICY title (StreamTitle='artist~title~album';) is read now and then and
 * handed to the activity, as are player errors and a play list or stream that can't be had.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "PlaybackService";

	private static final int TIMEOUT_MS = 30000;
	private static final int METADATA_INTERVAL_MS = 20000;

	private final IBinder binder = new ListenBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private volatile boolean playWhenPrepared;
	private MetadataThread metadataThread;

	private volatile AudioPlayerActivity activity;
	private PlaylistEntry current;

	public class ListenBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The activity is gone; playback goes on without anyone to report to.
		activity = null;
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}

	public void setActivity(AudioPlayerActivity activity) {
		this.activity = activity;
	}

	public void setCurrent(PlaylistEntry entry) {
		this.current = entry;
	}

	/**
	 * Starts playing the URL as soon as the player is prepared. Runs on a background thread: a play
	 * list is downloaded first.
	 */
	public void listen(String url, boolean isStream) throws IOException {
		try {
			String streamUrl = url;
			if (url.contains(".pls")) {
				streamUrl = readPlaylist(url);
			}
			Log.d(TAG, "listen to " + streamUrl);

			synchronized (this) {
				release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setDataSource(streamUrl);
				playWhenPrepared = true;
				mediaPlayer.prepareAsync();

				if (isStream) {
					metadataThread = new MetadataThread(streamUrl);
					metadataThread.start();
				}
			}
		} catch (IOException e) {
			// The play list or the stream can't be had: the activity tells the user.
			reportError();
			throw e;
		}
	}

	public synchronized void play() {
		playWhenPrepared = true;
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
	}

	public synchronized void pause() {
		playWhenPrepared = false;
		if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Ends playback and the service; it goes once the activity has unbound.
	 */
	public synchronized void stop() {
		release();
		stopSelf();
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp != mediaPlayer) {
			return;
		}
		prepared = true;
		if (playWhenPrepared) {
			mp.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "player error " + what + "/" + extra);
		synchronized (this) {
			if (mp == mediaPlayer) {
				release();
			}
		}
		reportError();
		return true;
	}

	/**
	 * Hands an error to the activity on the main thread, where it shows its alert.
	 */
	private void reportError() {
		final AudioPlayerActivity target = activity;
		if (target != null) {
			handler.post(new Runnable() {
				public void run() {
					target.onError();
				}
			});
		}
	}

	private synchronized void release() {
		if (metadataThread != null) {
			metadataThread.interrupt();
			metadataThread = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}

	/**
	 * The first FileN= entry of a .pls play list.
	 */
	private String readPlaylist(String url) throws IOException {
		String playlist = HttpClientHelper.callHttpGET(url);
		for (String line : playlist.split("\\r?\\n")) {
			line = line.trim();
			if (line.startsWith("File") && line.indexOf('=') > 0) {
				return line.substring(line.indexOf('=') + 1).trim();
			}
		}
		throw new IOException("no stream in play list " + url);
	}

	/**
	 * Opens the stream asking for ICY metadata and reads the first metadata block: after
	 * icy-metaint bytes of audio, one length byte (times 16) and the text, padded with NULs. Null
	 * when the server sends no metadata.
	 */
	private static String readMetadata(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestProperty("Icy-MetaData", "1");
		try {
			int metaInt = conn.getHeaderFieldInt("icy-metaint", 0);
			if (metaInt <= 0) {
				return null;
			}
			InputStream in = new BufferedInputStream(conn.getInputStream());
			try {
				readFully(in, new byte[metaInt]);
				int length = in.read();
				if (length < 0) {
					throw new IOException("stream ended");
				}
				byte[] block = new byte[length * 16];
				readFully(in, block);
				return new String(block, "UTF-8").trim();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int read = in.read(buffer, offset, buffer.length - offset);
			if (read < 0) {
				throw new IOException("stream ended");
			}
			offset += read;
		}
	}

	/**
	 * Reads the stream title while playing and reports each new one to the activity.
	 */
	private class MetadataThread extends Thread {
		private final String url;
		private String lastTitle;

		MetadataThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				if (playWhenPrepared) {
					try {
						String metadata = readMetadata(url);
						if (metadata == null) {
							Log.d(TAG, "no metadata in " + url);
							return;
						}
						// Only the StreamTitle='...'; part; a block may also carry StreamUrl.
						int start = metadata.indexOf("StreamTitle='");
						int end = metadata.indexOf("';", start);
						if (start >= 0 && end > start) {
							String title = metadata.substring(start, end + 2);
							if (!title.equals(lastTitle)) {
								lastTitle = title;
								AudioPlayerActivity target = activity;
								if (target != null && !isInterrupted()) {
									target.onMetadataChange(title);
								}
							}
						}
					} catch (IOException e) {
						Log.e(TAG, "could not read metadata", e);
					}
				}
				try {
					sleep(METADATA_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
