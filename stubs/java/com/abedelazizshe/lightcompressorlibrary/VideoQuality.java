// Stand-in for LightCompressor's VideoQuality (library not served here): the quality asked of a compression.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    HIGH
}
