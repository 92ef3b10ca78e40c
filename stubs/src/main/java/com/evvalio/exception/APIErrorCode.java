// Stand-in for the platform: the titles of the API's error codes.
package com.evvalio.exception;

public class APIErrorCode {
    public static String getTitle(String code) {
        switch (code) {
            case "400": return "请求参数错误";
            case "401": return "未授权";
            case "403": return "禁止访问";
            case "404": return "资源不存在";
            case "500": return "服务器内部错误";
            default: return code;
        }
    }
}
