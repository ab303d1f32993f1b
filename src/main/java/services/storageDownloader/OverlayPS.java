package services.storageDownloader;

/**
 * PostScript overlay: stored as added, downloaded inside the default PostScript job.
 */
final class OverlayPS extends ParserWrapper
{
}
