package it.sauronsoftware.base64;

/**
 * Stand-in for the outside javabase64 library, which no registry serves: only the members that
 * the SDK calls, done with the JDK's Base64.
 */
public class Base64 {

    public static byte[] encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encode(bytes);
    }

    public static byte[] decode(byte[] bytes) {
        return java.util.Base64.getDecoder().decode(bytes);
    }
}
