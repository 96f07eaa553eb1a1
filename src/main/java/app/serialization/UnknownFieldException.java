package app.serialization;

public final class UnknownFieldException extends SerializationException {
    public UnknownFieldException(String message) {
        super(message);
    }

    /**
     * Builds the message from the field index that could not be matched.
     */
    public UnknownFieldException(int index) {
        this("An unknown field for index " + index);
    }
}
