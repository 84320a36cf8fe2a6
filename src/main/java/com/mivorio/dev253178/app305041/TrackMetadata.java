/*
 * Holds one track's metadata for an owner; every string starts empty rather than null, and
 * position starts at 0.
 */
package com.mivorio.dev253178.app305041;

final class TrackMetadata {
	final RadioOwner owner;
	String title;
	String artist;
	String album;
	String genre;
	String url;
	String imageUrl;
	int position;

	private TrackMetadata(final RadioOwner owner) {
		this.owner = owner;
		title = "";
		artist = "";
		album = "";
		genre = "";
		url = "";
		imageUrl = "";
		position = 0;
	}

	// Package-level entry to the private constructor
	TrackMetadata(final RadioOwner owner, final byte unused) {
		// The byte argument is ignored; it only selects this constructor.
		this(owner);
	}
}
