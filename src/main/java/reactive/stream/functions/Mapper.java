package reactive.stream.functions;

public interface Mapper<T, R> {
    R apply(T value) throws Exception;
}
