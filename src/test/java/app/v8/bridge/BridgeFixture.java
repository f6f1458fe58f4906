/*
 * A Java class for bridge tests, with members chosen to exercise construction counting, hidden
 * members, overload choice, varargs, arrays, thrown exceptions, functional interfaces and
 * callbacks from other threads.
 */
package app.v8.bridge;

import app.pluto.runtime.annotation.HiddenMember;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A Java class for scripts to use in the bridge tests. */
public class BridgeFixture {
    /**
     * Counts constructions; tests reset it before relying on it.
     */
    public static int created;
    public int count = 1;
    public final String name = "fixture";
    /**
     * Tests expect a script to see neither this field nor hidden().
     */
    @HiddenMember
    public int secret = 7;

    public BridgeFixture() {
        created++;
    }

    @HiddenMember
    public String hidden() {
        return "hidden";
    }

    /**
     * Overloads for int and String let a test check that the argument type picks the method.
     */
    public static String kind(int value) {
        return "int";
    }

    public static String kind(String value) {
        return "string";
    }

    /**
     * A script number fits both Integer and Long, so a test expects this pair to be ambiguous.
     */
    public static String boxed(Integer value) {
        return "Integer";
    }

    public static String boxed(Long value) {
        return "Long";
    }

    public static String join(String separator, Object... parts) {
        StringBuilder b = new StringBuilder();
        for (Object part : parts) {
            // No separator goes before the first part: '-' with a and b gives "a-b".
            b.append(b.length() > 0 ? separator : "").append(part);
        }
        return b.toString();
    }

    public int sum(int[] values) {
        int total = 0;
        for (int v : values) {
            total += v;
        }
        return total;
    }

    public int[] range(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i;
        }
        return values;
    }

    public void fail() {
        throw new IllegalStateException("fixture failure");
    }

    public static String apply(Function<String, String> function, String value) {
        return function.apply(value);
    }

    public static String get(Supplier<String> supplier) {
        return supplier.get();
    }

    /** Calls the supplier on another thread and hands its result to done. */
    public static void onThread(Supplier<String> supplier, Consumer<String> done) {
        // The new thread's default name starts with "Thread-", which the test checks.
        new Thread(() -> done.accept(supplier.get() + " on " + Thread.currentThread().getName())).start();
    }

    /**
     * Holds the supplier after the script ends so a test can inspect its proxy.
     */
    public static Supplier<String> kept;

    public static void keep(Supplier<String> supplier) {
        kept = supplier;
    }
}
