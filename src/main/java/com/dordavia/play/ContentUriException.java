/*
 * Checked exception carrying a content Uri, created only from within its package and read back
 * through getUri.
 */
package com.dordavia.play;

import android.net.Uri;

public class ContentUriException extends Exception {

	private static final long serialVersionUID = 7167184309469552921L;

	private Uri uri;

	ContentUriException(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
