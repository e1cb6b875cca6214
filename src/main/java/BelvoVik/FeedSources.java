package BelvoVik;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

/**
 * Opens feeds and builds their URLs.
 */
public class FeedSources {
    /**
     * The feed at location, taken relative to baseUrl when that is not empty. An http or https
     * URL is fetched with the JDK's HTTP client; anything else is a file path or a file: URL.
     */
    public static FeedSource open(String location, String baseUrl) throws OperationException {
        String url = StringUtils.isNullOrEmpty(baseUrl) ? location : URI.create(baseUrl).resolve(location).toString();
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            return new FileFeedSource(url);
        }
        return (context, headerOnly) -> {
            try {
                HttpResponse<InputStream> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream in = response.body()) {
                    FileFeedSource.parse(context, in, headerOnly);
                }
            } catch (java.io.IOException | InterruptedException e) {
                throw new OperationException("rsb:feed", "Failed to read the feed " + url + ". " + ExceptionUtil.describe(e));
            }
        };
    }

    public static FeedSource openInContext(FeedContext context, String location, String baseUrl) throws OperationException {
        return open(location, baseUrl);
    }

    /**
     * The columns of the row as name=value pairs joined by '&', both URL-encoded; a column with
     * several values gives one pair for each.
     */
    public static String toQueryString(ResultRow row) {
        StringBuilder query = new StringBuilder();
        for (Object o : row.getValues().entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            for (Object value : (Vector) entry.getValue()) {
                query.append(query.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode((String) entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    /**
     * Refuses text that is not a URI.
     */
    public static void checkUrl(String url) throws OperationException {
        try {
            new URI(url);
        } catch (URISyntaxException e) {
            throw new OperationException("rsb:feed", "The feed URL is not valid. " + e.getMessage());
        }
    }
}
