package com.google.android.play.core.assetpacks;

/**
 * Stand-in for Play asset delivery's AssetPackState: one pack's status (Play's AssetPackStatus
 * codes), error code and progress.
 */
public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public AssetPackState(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    /** The transfer into app storage follows the download: done once the pack is completed. */
    public int transferProgressPercentage() {
        // Play reports a rising percentage while the status is TRANSFERRING; here it stays 0 until
        // COMPLETED and then jumps to 100.
        return status == 4 ? 100 : 0;
    }
}
