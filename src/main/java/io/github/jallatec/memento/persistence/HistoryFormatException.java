package io.github.jallatec.memento.persistence;

/**
 * Stored history is present but cannot be decoded.
 */
public class HistoryFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public HistoryFormatException(String message) {
        super(message);
    }

    public HistoryFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
