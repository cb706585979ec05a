package org.solvonex.recognizer;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the resource server offers: each file (models, kanji.db, stroke-order.db) with its size, and
 * the packages the downloader fetches as a list of files. Read from res/xml/resource_index.xml.
 */
public class ResourceManager {
    private static final String TAG = ResourceManager.class.getSimpleName();

    /** One downloadable file. */
    public static class Resource {
        private final String name;
        private final long size;

        public Resource(String name, long size) {
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        /** Size of the file in bytes, as downloaded and as stored. */
        public long getSize() {
            return size;
        }
    }

    /** A recognition model file. Models are served uncompressed and stored as they come. */
    public static class ModelInfo {
        private final Resource resource;

        public ModelInfo(Resource resource) {
            this.resource = resource;
        }

        public long getDownloadSize() {
            return resource.getSize();
        }

        public long getRequiredSpace() {
            return resource.getSize();
        }
    }

    private final Context context;
    private Map<String, Resource> resources;
    private Map<String, List<String>> packages;

    public ResourceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private synchronized void load() {
        if (resources != null) {
            return;
        }
        Map<String, Resource> res = new HashMap<String, Resource>();
        Map<String, List<String>> pkgs = new HashMap<String, List<String>>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.resource_index);
        try {
            List<String> currentPackage = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("file".equals(tag)) {
                        String name = parser.getAttributeValue(null, "name");
                        long size = Long.parseLong(parser.getAttributeValue(null, "size"));
                        res.put(name, new Resource(name, size));
                    } else if ("package".equals(tag)) {
                        currentPackage = new ArrayList<String>();
                        pkgs.put(parser.getAttributeValue(null, "name"), currentPackage);
                    } else if ("item".equals(tag) && currentPackage != null) {
                        currentPackage.add(parser.getAttributeValue(null, "file"));
                    }
                } else if (event == XmlPullParser.END_TAG && "package".equals(parser.getName())) {
                    currentPackage = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot read the resource index: " + e.getMessage(), e);
            throw new IllegalStateException("cannot read the resource index", e);
        } finally {
            parser.close();
        }
        resources = res;
        packages = pkgs;
    }

    /**
     * @throws IllegalArgumentException for a file the server does not offer
     */
    public Resource getResource(String name) {
        load();
        Resource r = resources.get(name);
        if (r == null) {
            throw new IllegalArgumentException("unknown resource: " + name);
        }
        return r;
    }

    public ModelInfo getModelInfo(String modelName) {
        return new ModelInfo(getResource(modelName));
    }

    public boolean isPackage(String name) {
        load();
        return packages.containsKey(name);
    }

    /**
     * Files to download for a package name, or the single file for a file name.
     *
     * @throws IllegalArgumentException for a name that is neither
     */
    public List<String> getFiles(String packageOrFile) {
        load();
        List<String> files = packages.get(packageOrFile);
        if (files != null) {
            return Collections.unmodifiableList(files);
        }
        return Collections.singletonList(getResource(packageOrFile).getName());
    }
}
