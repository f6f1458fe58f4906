package app.v8.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.pluto.runtime.ThreadMode;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V8MethodResolverTest {

    private static ArrayList<V8MethodResolver.Candidate<Method>> methods(String name) {
        ArrayList<V8MethodResolver.Candidate<Method>> candidates = new ArrayList<>();
        for (Method m : BridgeFixture.class.getMethods()) {
            if (m.getName().equals(name)) {
                candidates.add(new V8MethodResolver.MethodCandidate(m));
            }
        }
        return candidates;
    }

    private static String pick(String name, Object... args) throws Exception {
        return V8MethodResolver.resolveOverload(args, methods(name)).member.getParameterTypes()[0].getSimpleName();
    }

    @Test
    public void theBestMatchingOverloadIsChosen() throws Exception {
        assertEquals("int", pick("kind", 3));
        assertEquals("String", pick("kind", "a"));
        assertEquals("String", pick("kind", (Object) null));
    }

    @Test
    public void ambiguousAndUnmatchedCallsAreRefused() {
        IllegalArgumentException ambiguous = assertThrows(IllegalArgumentException.class, () -> pick("boxed", 1));
        assertEquals(true, ambiguous.getMessage().contains("is ambiguous"));
        assertThrows(NoSuchMethodException.class, () -> pick("kind", true));
        assertThrows(NoSuchMethodException.class, () -> pick("kind", 1, 2));
        assertThrows(NoSuchMethodException.class, () -> pick("nothing", 1));
    }

    @Test
    public void varargsNeedOnlyTheFixedParameters() throws Exception {
        assertEquals("String", pick("join", "-"));
        assertEquals("String", pick("join", "-", "a", "b"));
        assertThrows(NoSuchMethodException.class, () -> pick("join"));
    }

    @Test
    public void threadModesAreNamedByTheirLabels() {
        assertEquals(ThreadMode.CURRENT, ThreadMode.fromLabel("current"));
        assertEquals(ThreadMode.UI, ThreadMode.fromLabel("ui"));
        assertEquals(ThreadMode.UI_SYNC, ThreadMode.fromLabel("ui-sync"));
        assertThrows(IllegalArgumentException.class, () -> ThreadMode.fromLabel("UI_SYNC"));
    }
}
