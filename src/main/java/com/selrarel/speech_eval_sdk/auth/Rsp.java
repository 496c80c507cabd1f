/*
 * Holds one parsed token response, with status, message and an optional DataBean. Auth fills it
 * field by field from the response JSON, and a null status means the body didn't parse. DataBean
 * carries the appId, the token and the expireTime and currentTime integers taken from the
 * response's "data" object, and a DataBean built from a null "data" keeps its token null. Its
 * toString prints the token in full.
 */
package com.selrarel.speech_eval_sdk.auth;

public class Rsp {
    private DataBean data;
    private String message;
    private String status;

    public DataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class DataBean {
        private String appId;
        private String token;
        private int expireTime;
        private int currentTime;

        public String getAppId() {
            return appId;
        }

        public int getCurrentTime() {
            return currentTime;
        }

        public int getExpireTime() {
            return expireTime;
        }

        public String getToken() {
            return token;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setCurrentTime(int currentTime) {
            this.currentTime = currentTime;
        }

        public void setExpireTime(int expireTime) {
            this.expireTime = expireTime;
        }

        public void setToken(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "appId='" + appId + '\'' +
                    ", token='" + token + '\'' +
                    ", expireTime=" + expireTime +
                    ", currentTime=" + currentTime +
                    '}';
        }
    }
}
