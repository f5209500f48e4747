package com.lanmezo.universal.quality;

/**
 * A quality-of-service report of a call, as the backend takes it.
 */
public class QualityOfService {

    static class Request {
        final QualityOfService report;

        Request(QualityOfService report) {
            this.report = report;
        }
    }

    static class Response {
        String url;

        String url() {
            return url;
        }
    }
}
