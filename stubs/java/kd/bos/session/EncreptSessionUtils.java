package kd.bos.session;

/** Stand-in for the platform's session utility: the url is handed on as it is, there is no session to add. */
public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}
