/*
 * Keeps one CacheItem per file URL in a hash map and reports status changes to a single listener.
 * Setters create a record on first use, while getters answer a fresh blank record for an unknown
 * URL without storing it. The map goes to and from a data stream and a Parcel in the same field
 * order: entry count, then per entry the key, downloaded flag, state name, path and progress. The
 * listener is not written, so a copy read back has none until setListener is called.
 */
package com.mivorio.dev658380.app648075;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map: a CacheItem per file URL. Handed to AudioCacheSaver
 * and back from AudioCacheLoader as a Parcelable; status changes go to its
 * listener.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Creates and stores a blank record on first use, so every setter writes into the map; getters
	 * never call it.
	 */
	private CacheItem item(String file) {
		CacheItem item = items.get(file);
		if (item == null) {
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String file) {
		// A missing key gives a new blank record that is not kept, so reading never adds entries
		// and hasItem stays false.
		CacheItem item = items.get(file);
		return item != null ? item : CacheItem.empty();
	}

	/** The app's own folder on external storage, where Context.getExternalCacheDir() lies. */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev658380.app648075/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String file, int progress) {
		item(file).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String file, int progress, CacheItem.CacheState status) {
		setProgress(file, progress);
		setStatus(file, status);
	}

	@Override
	public void setStatus(String file, CacheItem.CacheState status) {
		CacheItem item = item(file);
		// Only a real change reaches the listener; setting the same state twice notifies once.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChange(file, status);
			}
		}
	}

	@Override
	public void setPath(String file, String path) {
		item(file).path = path;
	}

	@Override
	public void setDownloaded(String file, boolean downloaded) {
		item(file).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String file) {
		return items.containsKey(file);
	}

	@Override
	public boolean isDownloaded(String file) {
		return getItem(file).downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String file) {
		return getItem(file).state;
	}

	@Override
	public String getPath(String file) {
		return getItem(file).path;
	}

	@Override
	public String getFileName(String file) {
		// For an address ending in song.mp3 the name is the address's hash in hex, an underscore,
		// then song.mp3; with no path segment it is the hash and an underscore alone.
		String name = Uri.parse(file).getLastPathSegment();
		// Addresses may end in the same name, so the address's hash keeps their files apart.
		return Integer.toHexString(file.hashCode()) + "_" + (name != null ? name : "");
	}

	@Override
	public String generatePath(String file) {
		return new File(getCacheDirectory(), getFileName(file)).getPath();
	}

	void write(DataOutputStream out) throws IOException {
		// The order written here must match read exactly, field by field.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count gives an empty map; a repeated key reuses the earlier record,
		// so the later values win.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.item(in.readUTF());
			item.downloaded = in.readBoolean();
			// An unknown state name throws IllegalArgumentException, which AudioCacheLoader
			// answers with ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			// The flag goes as 1 or 0, and createFromParcel reads any non-zero value as true.
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
		}
	}

	/**
	 * Rebuilds the map in the order writeToParcel used, through item so each key gets its own
	 * record.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.item(source.readString());
				item.downloaded = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.path = source.readString();
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
