// Stand-in for LightCompressor's CompressionListener (library not served here): told how a compression starts, goes and ends.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    /** Done so far, 0 to 100. */
    void onProgress(float progressPercent);

    void onCancelled();
}
