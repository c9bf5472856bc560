// Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams: query-string parameters and
// body parameters (text, or files with an optional content type) in the order they are added.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    /** One parameter: value is a String or a File; contentType only for files (null: guess from the name). */
    public static class Param {
        public final String name;
        public final Object value;
        public final String contentType;

        Param(String name, Object value, String contentType) {
            this.name = name;
            this.value = value;
            this.contentType = contentType;
        }
    }

    private final List<Param> queryStringParams = new ArrayList<Param>();
    private final List<Param> bodyParams = new ArrayList<Param>();

    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new Param(name, value, null));
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Param(name, value, null));
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Param(name, file, null));
    }

    public void addBodyParameter(String name, File file, String mimeType) {
        bodyParams.add(new Param(name, file, mimeType));
    }

    public List<Param> getQueryStringParams() {
        return queryStringParams;
    }

    public List<Param> getBodyParams() {
        return bodyParams;
    }
}
