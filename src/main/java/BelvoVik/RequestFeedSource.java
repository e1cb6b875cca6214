package BelvoVik;

/**
 * A feed whose values a request gives: the request is handed the context's current output row
 * as its bag and stores the feed's values in it.
 */
public class RequestFeedSource implements FeedSource {
    private final RequestSink request;

    public RequestFeedSource(RequestSink request) {
        this.request = request;
    }

    public void read(FeedContext context, boolean headerOnly) throws OperationException {
        request.collect(new ResultRowContext(context.currentOutput()));
    }
}
