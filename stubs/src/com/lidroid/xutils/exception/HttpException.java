// Stand-in for xUtils 2's com.lidroid.xutils.exception.HttpException: the failure of a request,
// with the HTTP status as its exception code (0 when no status was received).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable throwable) {
        super(throwable.getMessage(), throwable);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
