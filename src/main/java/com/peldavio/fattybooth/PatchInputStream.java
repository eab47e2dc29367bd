package com.peldavio.fattybooth;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Patches skip() for the bitmap decoder, which fails when a content stream skips fewer bytes than
 * it asked for: keeps skipping until all are skipped or the stream ends.
 */
public class PatchInputStream extends FilterInputStream {

	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		// A single in.skip may skip fewer bytes than asked. Looping means fewer than n come back
		// only at end of stream, and n of 0 or less gives 0.
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				// skip may return 0 before the end, so read a byte to tell
				if (in.read() < 0) {
					break;
				}
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
