package reactive.stream.functions;

public interface Receiver<T> {
    void accept(T value) throws Exception;
}
