package com.renvolia.framework.player;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

/**
 * The extractors the Exo players use for progressive streams (MP3, AAC+).
 */
public class AimExtractorsFactory implements ExtractorsFactory {
}
