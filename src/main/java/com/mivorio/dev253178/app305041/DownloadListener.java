package com.mivorio.dev253178.app305041;

/**
 * Progress callback of one FileDownloader transfer, handed to HttpDownloader.download. Progress
 * goes out as FileDownloader.broadcast.PROGRESS for the source URI, at most once per percent
 * (once per 64 KiB when the length is unknown) and at the end. Setting cancelled makes
 * the transfer stop at the next block.
 */
final class DownloadListener {
	private static final long UNKNOWN_LENGTH_STEP = 64 * 1024;

	private final FileDownloader downloader;
	private final String fromUri;
	/** Set by FileDownloader on the main thread, read by the transfer on its worker thread. */
	public volatile boolean cancelled;
	private long lastStep = -1;
	private long lastBytes = -1;

	DownloadListener(FileDownloader downloader, String fromUri) {
		this.downloader = downloader;
		this.fromUri = fromUri;
	}

	/** bytes so far of total; total is -1 when the server did not tell the length. */
	void onProgress(long bytes, long total, boolean finished) {
		long step = (total > 0 ? bytes * 100 / total : bytes / UNKNOWN_LENGTH_STEP);
		if (finished ? bytes == lastBytes : step == lastStep) {
			return;
		}
		lastStep = step;
		lastBytes = bytes;
		downloader.broadcastProgress(fromUri, bytes, total);
	}
}
