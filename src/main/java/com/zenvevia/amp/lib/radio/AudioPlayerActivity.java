/*
 * Plays a radio stream through PlaybackService and shows the current track's artist, title, album
 * and album art. Each resume starts a background task that starts and binds the service when no
 * player is held yet. Once the service connects, its callback registers this activity and launches
 * ListenTask with the stream URL from the intent's "Content" extra. The isPlaying flag is shared
 * by the button handlers, the tasks and the connection callbacks, and it decides which play/pause
 * image is shown. Metadata strings are split into fields, album art is fetched over HTTP, and the
 * results are posted to the views.
 */
package com.zenvevia.amp.lib.radio;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.http.HttpAmpService;

import java.io.IOException;
import java.io.InputStream;

public class AudioPlayerActivity extends AMPActivity {
	/**
	 * Album art URLs are this prefix, then the album name with spaces turned into underscores,
	 * then ".gif".
	 */
	private final String ALBUM_ART_HOST = "http://www.radio-art.example/album_art/";

	private static final String TAG = "AudioPlayerActivity";

	private PlaybackService player;
	
	/**
	 * Created in attachToPlaybackService and kept so onDestroy can unbind the same connection that
	 * was bound.
	 */
	private ServiceConnection conn;
	
	ImageButton playPauseButton;
	
	/**
	 * Becomes true only when the play button is tapped or after player.listen returns without
	 * throwing; ListenTask writes it on a background thread.
	 */
	boolean isPlaying;
	
	/**
	 * Static, so the last metadata outlives this activity instance and updatePlayPauseUI can show
	 * it again on the next resume.
	 */
	static String rawMetadata;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_player);

        isPlaying = false;
        
        setupPlayPause();
        setupVolume();    
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Binding happens only while player is null, so a resume with a live connection does not
    	// bind again; listening starts later from onServiceConnected.
    	StartPlayerTask task = new StartPlayerTask();
    	task.execute();
    	
    	// Often still false at this point; ListenTask calls this again once listening has started.
    	updatePlayPauseUI();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// While playing, the back key is consumed and a dialog asks whether to keep playing.
			// "Yes" finishes and leaves the service running, while "No" pauses and stops the
			// player first.
			if (isPlaying) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("");
				builder.setMessage(getString(R.string.radio_keep_playing_message));
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PauseTask task = new PauseTask();
						task.execute();
						isPlaying = false;
						
						AudioPlayerActivity.this.finish();
					}
				});
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AudioPlayerActivity.this.finish();
					}
				});
				
				builder.create().show();
				return true;
			}
			else {
				// When nothing is playing, the player is paused and stopped in the background and
				// the default back handling runs.
				PauseTask task = new PauseTask();
				task.execute();
				
				isPlaying = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinds through the application context because the bind was made through that same
		// context.
		getApplicationContext().unbindService(conn);	
		isPlaying = false;
	}
	
	private void setupPlayPause() {
		playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until the service has connected and player is set.
				if (player != null) {
					Log.d(TAG, "is playing is " + isPlaying);
					if (isPlaying) {
						player.pause();
						playPauseButton.setImageResource(R.drawable.rskin_play_button_sel);
						isPlaying = false;
					}
					else {
						player.play();
						playPauseButton.setImageResource(R.drawable.rskin_pause_button_sel);
						isPlaying = true;
					}
				}
			}
		});
	}
	
	private void updatePlayPauseUI() {
		if (isPlaying) {
			Log.d(TAG, "is playing, rawMetadata is " + rawMetadata);
			playPauseButton.setImageResource(R.drawable.rskin_pause_button_sel);
			// Off the UI thread: onMetadataChange downloads the album art.
			new Thread(new Runnable() { public void run() { onMetadataChange(rawMetadata); } }).start();
		}
		else {
			Log.d(TAG, "is not playing");
			playPauseButton.setImageResource(R.drawable.rskin_play_button_sel);
		}
	}
	
	private void setupVolume() {
		ImageButton downBtn = (ImageButton) findViewById(R.id.volume_down_button);
		ImageButton upBtn = (ImageButton) findViewById(R.id.volume_up_button);
		
		downBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "volume down");
				AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
				audio.adjustVolume(AudioManager.ADJUST_LOWER, 0);
			}
			
		});
		
		upBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "volume up");
				AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
				audio.adjustVolume(AudioManager.ADJUST_RAISE, 0);
			}
			
		});
	}
	
	protected void listen() {
		if (player != null) {
			final String streamingUrl = this.getIntent().getStringExtra("Content");
			
			Log.d(TAG, "executing listen task");
			ListenTask task = new ListenTask();
			task.execute(streamingUrl);

		}
		else {
			Log.d(TAG, "player is null");
		}
	}

	class ListenTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set only for IllegalArgumentException and IllegalStateException, so onPostExecute shows
		 * the error alert only for those two.
		 */
		private boolean failed = false;
		
		public ListenTask() {
			
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if (params.length < 1) {
				Log.d(TAG, "params too short");
			}
			else {
				String streamingUrl = params[0];
				
				// Wraps the URL in an entry flagged as a stream; the other arguments are fixed
				// values.
				final PlaylistEntry playlistEntry = new PlaylistEntry(1L, streamingUrl, "Title", true, 1);
				
				player.setCurrent(playlistEntry);
			
				try {
					Log.d(TAG, "listening");
					player.listen(playlistEntry.url, playlistEntry.isStream);
					isPlaying = true;
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
					failed = true;
				}
				catch (IllegalStateException e) {
					e.printStackTrace();
					failed = true;
				}
				catch (IOException e) {
					// PlaybackService.listen has already reported this one through onError.
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			updatePlayPauseUI();
			// Skips the alert when the activity is already finishing.
			if (failed && !isFinishing()) {
				onError();
			}
			
			super.onPostExecute(result);
		}
	}
	
	class StartPlayerTask extends AsyncTask<Void, Void, Void> {
		public StartPlayerTask() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (player == null) {
				attachToPlaybackService();
			}
			return null;
		}
	}

	class PauseTask extends AsyncTask<Void, Void, Void> {
		public PauseTask() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (player != null) {
				player.pause();
				// Pauses and then stops, so playback ends rather than just halting.
				player.stop();
			}
			return null;
		}
	}
	
	void attachToPlaybackService() {
		Intent serviceIntent = new Intent(this, PlaybackService.class);
		
		conn = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.w(TAG, "DISCONNECT");
				player = null;
				isPlaying = false;
				updatePlayPauseUI();
				Log.d(TAG, "player is null");
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is expected to be PlaybackService.ListenBinder, which hands back the
				// running service.
				player = ((PlaybackService.ListenBinder)service).getService();
				player.setActivity(AudioPlayerActivity.this);
				Log.d(TAG, "just started service. is player null?" + (player == null));
				// Enables the play/pause button now that a player exists.
				playPauseButton.setClickable(true);
				
				listen();
			}
		};
		
		// bindService with flags 0 does not create the service, so startService creates it first
		// and keeps it running after this activity unbinds.
		getApplicationContext().startService(serviceIntent);
		getApplicationContext().bindService(serviceIntent, conn, 0);
	}

	public void onMetadataChange(String metadata) {
		if (metadata != null) {
			rawMetadata = metadata;

			// The fields sit between the first and last single quote. For example,
			// "x='Artist~Song~Album';" yields "Artist~Song~Album". With fewer than two quotes, end
			// is not greater than start, the string is empty, and the split gives a single
			// element.
			int start = metadata.indexOf("\'");
			int end = metadata.lastIndexOf("\'");
			
			String metadataSplitString = end > start ? metadata.substring(start + 1, end) : "";
			
			// Now we want to split the string by tildes. This metadata will give us artist, 
			// current track, and current album.
			String[] dataSplit = metadataSplitString.split("~");
			
			String artist = "";
			String title = "";
			String album = "";
			
			String requestString = null;
			
			// Fields are artist, title and album in that order. Fewer than three pieces leaves all
			// three empty and skips the album art request.
			if (dataSplit.length >= 3) {
				title = dataSplit[1];
				artist = dataSplit[0];
				album = dataSplit[2];
				
				requestString = dataSplit[2];
			}
			
			// Fetched on the calling thread because requestAlbumArt does network I/O;
			// updatePlayPauseUI calls this method from a new thread for that reason.
			Drawable albumArt = null;
			
			if (requestString != null) {
				albumArt = requestAlbumArt(requestString);
			}
			
			// Every view update is posted to its view, so it runs on the UI thread whatever thread
			// called this method.
			final TextView titleView = (TextView) this.findViewById(R.id.song_title);
			final TextView artistView = (TextView) this.findViewById(R.id.song_artist);
			final TextView albumView = (TextView) this.findViewById(R.id.song_album);

			final ImageView albumArtView = (ImageView) this.findViewById(R.id.album_art);

			
			final String titleText = title;
			titleView.post(new Runnable() {
				public void run() {
					titleView.setText(titleText);
				}
			});
			
			final String artistText = artist;
			artistView.post(new Runnable() {
				public void run() {
					artistView.setText(artistText);
				}
			});
			
			final String albumText = album;
			albumView.post(new Runnable() {
				public void run() {
					albumView.setText(albumText);
				}
			});
			
			// When no art was fetched, the image already shown stays in place.
			if (albumArt != null) {
				final Drawable albumArtDrawable = albumArt;
				albumArtView.post(new Runnable() {
					public void run() {
						albumArtView.setImageDrawable(albumArtDrawable);
					}
				});
			}
		}
	}
	
	// Given an album name, will request the album artwork from the album art host
	private Drawable requestAlbumArt(String album) {
		// For example, album "Blue Train" becomes the request "Blue_Train.gif" appended to
		// ALBUM_ART_HOST.
		String albumString = album.replace(" ", "_");
		
		String requestString = ALBUM_ART_HOST + 
				albumString + ".gif";
		
		Log.d(TAG, "request string is: " + requestString);
		
		HttpAmpService http = new HttpAmpService(requestString);
		// Blocking HTTP GET, so this method must not run on the UI thread.
		InputStream stream = http.get();
		
		Bitmap image;
		try {
			image = BitmapFactory.decodeStream(stream);
		}
		finally {
			// The finally block closes the stream whether decoding succeeds or throws.
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
   		Drawable albumArt = new BitmapDrawable(image);
   		
   		return albumArt;
	}
	
	public void onError() {
		// Shows one fixed message for every start failure.
		AlertService.presentAlert(this, "Error", "There was an error starting your radio.");
	}
}
