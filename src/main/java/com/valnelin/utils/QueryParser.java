/*
 * Parses a URI's raw query into name and value pairs in order of appearance. Pieces are split on
 * '&', each split on '=', and both sides are URL-decoded with the given charset or ISO-8859-1 when
 * the charset is null.
 */
package com.valnelin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public final class QueryParser {

    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    public static final class QueryParameter {

        public String name, value;

        QueryParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static List<QueryParameter> parseQuery(URI uri, String encoding) {
        // A missing or empty query returns the immutable empty list, so callers cannot add to it.
        List<QueryParameter> list = Collections.emptyList();
        String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            list = new ArrayList<>();
            parseInto(list, new Scanner(query), encoding);
        }
        return list;
    }

    private static void parseInto(Collection<QueryParameter> container, Scanner scanner, String encoding) {
        scanner.useDelimiter("&");
        while (scanner.hasNext()) {
            // split drops trailing empties: "a=" gives ["a"] and a null value, "=b" gives an empty
            // name, while "=" gives no pieces and "a=b=c" three, both throwing.
            String[] pieces = scanner.next().split("=");
            if (pieces.length == 0 || pieces.length > 2) {
                throw new IllegalArgumentException("bad parameter");
            }
            String name = decode(pieces[0], encoding);
            String value = null;
            if (pieces.length == 2) {
                value = decode(pieces[1], encoding);
            }
            container.add(new QueryParameter(name, value));
        }
    }

    private static String decode(String content, String encoding) {
        try {
            // Decodes %xx escapes and turns '+' into a space; an unsupported charset name is
            // rethrown as IllegalArgumentException.
            return URLDecoder.decode(content, encoding == null ? DEFAULT_ENCODING : encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
