// Stand-in for xUtils 2's com.lidroid.xutils.http.ResponseInfo: the result of a request
// (the response text for send, the written file for download).
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
