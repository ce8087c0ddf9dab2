/*
 * Turns the first AssetFileDescriptor passed to doInBackground into TrackMetadata through
 * Id3Metadata.readTrackMetadata, and returns TrackMetadata.empty() when the argument is missing or
 * reading fails.
 */
package com.obvavik.shmohamad;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v2 tag at the start of an asset file; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        if (files == null || files.length == 0 || files[0] == null) {
            return TrackMetadata.empty();
        }
        InputStream in = null;
        try {
            in = files[0].createInputStream();
            return Id3Metadata.readTrackMetadata(in);
        } catch (IOException | RuntimeException exception) {
            return TrackMetadata.empty();
        } finally {
            // Close errors are swallowed so they cannot replace the value already returned from
            // the try block.
            try {
                if (in != null) {
                    in.close();
                }
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
