/*
 * Stand-in for AndroidVideoCache's HttpProxyCacheServer, which no registry serves. A small working
 * cache without the local proxy: a URL whose file is already in the cache directory is returned
 * as that file's file:// URL; otherwise the original URL is returned and the file is fetched into
 * the cache in the background, so the next play is local. The cache's own files (and only those)
 * are kept within maxCacheSize by deleting the least recently used.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final String PREFIX = "cache-";
    private static final String PARTIAL = ".part";

    private final File cacheDir;
    private final long maxCacheSize;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Set<String> fetching = Collections.synchronizedSet(new HashSet<String>());

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
    }

    public String getProxyUrl(final String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        final File file = cacheFile(url);
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        if (!executor.isShutdown() && fetching.add(url)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(url, file);
                    } finally {
                        fetching.remove(url);
                    }
                }
            });
        }
        // An uncached URL comes back unchanged in this stub, while the cache fills in the
        // background. AndroidVideoCache instead returns a URL on its local proxy, so the first
        // play already streams through the cache.
        return url;
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * One file per URL, named from the URL and keeping its extension.
     */
    private File cacheFile(String url) {
        String path = Uri.parse(url).getPath();
        String extension = "";
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            extension = path.substring(dot);
        }
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString().replace("-", "");
        return new File(cacheDir, PREFIX + name + extension);
    }

    private void fetch(String url, File file) {
        File partial = new File(file.getPath() + PARTIAL);
        HttpURLConnection connection = null;
        try {
            cacheDir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "not cached, HTTP " + connection.getResponseCode() + ": " + url);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (partial.length() <= maxCacheSize && partial.renameTo(file)) {
                trim();
            }
        } catch (IOException e) {
            Log.w(TAG, "not cached: " + url, e);
        } finally {
            partial.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void trim() {
        File[] files = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().startsWith(PREFIX) && !f.getName().endsWith(PARTIAL);
            }
        });
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= maxCacheSize) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }

    public static class Builder {

        private File cacheDirectory;
        private long maxCacheSize = 512 * 1024 * 1024;

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File dir) {
            cacheDirectory = dir;
            return this;
        }

        public Builder maxCacheSize(long size) {
            maxCacheSize = size;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDirectory, maxCacheSize);
        }
    }
}
