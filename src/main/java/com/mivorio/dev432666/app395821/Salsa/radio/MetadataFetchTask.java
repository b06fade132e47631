package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Reads a live stream's status page like StreamMetadataTask (same page and format), executed with
 * the stream's URL, but reports to a ResultListener that knows its own AudioItem: onResult with
 * the status; or, when the page cannot be had or read, onError with the stream URL and why,
 * followed by onResult(StreamStatus.empty()) so the track info still shows without status.
 */
public class MetadataFetchTask extends StreamMetadataTask {

    /**
     * Told the outcome on the main thread. onError's html is the stream URL whose status failed
     * (the screens keep it as lastBadHtml and skip that stream next time); errorCode is -1 when
     * the page gave no answer, -2 when the server answered with an HTTP error status, -3 when the
     * answer was not a status page.
     */
    public interface ResultListener {

        void onResult(StreamStatus streamStatus);

        void onError(String html, int errorCode);
    }

    private final ResultListener listener;

    public MetadataFetchTask(ResultListener listener) {
        // Reports to the listener only, so the base's item and callback stay unset.
        super(null, null);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(streamUrl, errorCode);
            listener.onResult(StreamStatus.empty());
        }
    }
}
