/*
 * List adapter over named sounds that also plays them; each sound comes from either a content Uri
 * or a raw resource id. Each entry owns at most one MediaPlayer. play releases the previous
 * player, gets a new prepared one on the ring stream from getMediaPlayer, and starts it. Playback
 * methods and adapter methods both address entries by list position, and getView shows each name
 * in a TextView inflated from the item layout.
 */
package cmn;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A simple store for mp3 / other sounds.
 */
public class SoundStore extends BaseAdapter {
	/**
	 * An entry built from a Uri leaves resid at 0, and one built from a resource id leaves uri
	 * null; getMediaPlayer picks its source by testing uri.
	 */
	static class SoundEntry {
		String name;
		Uri uri;
		int resid;
		MediaPlayer mp;

		public SoundEntry(final String pName, final Uri pUri) {
			super();
			name = pName;
			uri = pUri;
		}

		public SoundEntry(final String pName, final int pResid) {
			super();
			resid = pResid;
			name = pName;
		}

		public void play(final Context context, final boolean pLoop) {
			// Stopping first means replaying the same entry never leaves an earlier player
			// running.
			stop();
			mp = getMediaPlayer(context, this);
			if (!pLoop) {
				// A one-shot player releases itself when it finishes, but mp still refers to it; a
				// later stop then falls into the catch in stop.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(final MediaPlayer pMp) {
						pMp.release();
					}
				});
			}
			mp.setLooping(pLoop);
			mp.start();
		}

		public void stop() {
			try {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					mp.release();
					mp = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Bad media player state
			}
		}

	}

	/**
	 * Errors from setDataSource or prepare are only printed, so callers always get a player,
	 * though it may not be prepared.
	 */
	protected static final MediaPlayer getMediaPlayer(final Context context, final SoundEntry pEntry) {
		if (pEntry.uri != null) {
			MediaPlayer pl = new MediaPlayer();
			pl.setAudioStreamType(AudioManager.STREAM_RING);
			try {
				pl.setDataSource(context, pEntry.uri);
				pl.prepare();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return pl;
		} else {
			MediaPlayer mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_RING);

			try {
				AssetFileDescriptor afd = context.getResources().openRawResourceFd(pEntry.resid);
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

				mp.prepare();
				// The descriptor is closed once prepare has loaded the data.
				afd.close();
			} catch (Exception pEx) {
				pEx.printStackTrace();
			}
			return mp;
		}
	}

	private ArrayList<SoundEntry> entries = new ArrayList<SoundStore.SoundEntry>();
	private int itemLayoutID;
	private Context context;

	public SoundStore(final int pItemLayoutID, final Context pContext) {
		itemLayoutID = pItemLayoutID;
		context = pContext;
	}

	public void addSound(final String pId, final Uri pResource) {
		SoundEntry entry = new SoundEntry(pId, pResource);
		entries.add(entry);
		notifyDataSetChanged();
	}

	public void addSound(final String pId, final int pResource) {
		SoundEntry entry = new SoundEntry(pId, pResource);
		entries.add(entry);
		notifyDataSetChanged();
	}

	/**
	 * Builds and prepares a player, then releases it at once.
	 */
	public void preload(final int pSound) {
		// getMediaPlayer prepares the sound; the player is not kept
		getMediaPlayer(context, entries.get(pSound)).release();
	}

	public void playSound(final int pSound) {
		playSound(pSound, false);
	}

	/**
	 * Returns 0 for entries added by Uri.
	 */
	public int getSoundResource(final int pSound) {
		return entries.get(pSound).resid;
	}

	public String getSoundTitle(final int pSound) {
		return entries.get(pSound).name;
	}

	public void playSound(final int pSound, final boolean pLoop) {
		SoundEntry entry = entries.get(pSound);
		entry.play(context, pLoop);
	}

	public void stop(final int pSound) {
		SoundEntry entry = entries.get(pSound);
		entry.stop();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(final int position) {
		return entries.get(position).name;
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// convertView is not reused; each call inflates a new row.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		TextView list = (TextView) inflater.inflate(itemLayoutID, parent, false);
		list.setText(entries.get(position).name);
		return list;
	}

}
