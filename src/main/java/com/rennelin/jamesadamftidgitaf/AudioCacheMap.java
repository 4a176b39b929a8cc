package com.rennelin.jamesadamftidgitaf;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Audio cache: one CacheItem for each address, least recently used first
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    public FileDeleteListener deleteListener;
    public AudioCacheCallbacks.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // The item of the address, created when the address is new
    private CacheItem obtain(String address) {
        CacheItem item = items.get(address);
        if (item == null) {
            item = new CacheItem();
            put(address, item);
        }
        return item;
    }

    // Adds an item, dropping the least recently used ones past maxSize and deleting their files
    private void put(String address, CacheItem item) {
        items.put(address, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            File file = new File(entry.getValue().path);
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private void changeState(String address, CacheItem item, CacheItem.DownloadState state) {
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(address, state);
            }
        }
    }

    public synchronized void setState(String address, CacheItem.DownloadState state) {
        changeState(address, obtain(address), state);
    }

    public synchronized void setProgress(String address, int progress) {
        obtain(address).progress = progress;
    }

    public synchronized void setProgressAndState(String address, int progress, CacheItem.DownloadState state) {
        CacheItem item = obtain(address);
        item.progress = progress;
        changeState(address, item, state);
    }

    public synchronized void setDownloaded(String address, boolean downloaded) {
        obtain(address).downloaded = downloaded;
    }

    public synchronized void setPath(String address, String path) {
        obtain(address).path = path;
    }

    public synchronized boolean hasItem(String address) {
        return items.containsKey(address);
    }

    public synchronized boolean isCached(String address) {
        CacheItem item = items.get(address);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String address) {
        CacheItem item = items.get(address);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String address) {
        return getItem(address).path;
    }

    // The address whose file has the given path or name, or ""
    public synchronized String getKeyForFile(String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String path = entry.getValue().path;
            if (path.length() > 0 && (path.equals(fileName) || new File(path).getName().equals(fileName))) {
                return entry.getKey();
            }
        }
        return "";
    }

    // The app's own folder under the shared Music folder, where downloads go
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.rennelin.jamesadamftidgitaf").getAbsolutePath();
    }

    // A free path in the cache folder named after the address's last path segment
    public synchronized String createPath(String address) {
        String name = Uri.parse(address).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(directory, base + "_" + i + extension);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    // Adds the other map's items; an address held by both keeps this map's item unless only the other's is downloaded
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (!item.downloaded && entry.getValue().downloaded)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Writes the items, least recently used first, as a JSON array
    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("address", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }

    // Adds the items that writeTo wrote
    public synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.state = CacheItem.DownloadState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                put(object.getString("address"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
