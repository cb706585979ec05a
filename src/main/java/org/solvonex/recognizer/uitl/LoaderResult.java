package org.solvonex.recognizer.uitl;

/**
 * What an {@link AsyncLoader} delivers: the loaded data or the exception that stopped loading.
 */
public class LoaderResult<T> {

    private final T result;
    private final Exception error;

    public LoaderResult(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
