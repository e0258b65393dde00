/*
 * Unchecked exception that carries only a message, with a code constant for a missing file.
 */
package kr.co.ralnodor.devil.core.debug;

public class DevilException extends RuntimeException {
    public static final String CODE_FILE_NOT_FOUND = "CODE_FILE_NOT_FOUND";

    public DevilException(String message) {
        super(message);
    }
}
