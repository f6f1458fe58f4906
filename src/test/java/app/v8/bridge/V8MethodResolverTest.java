/*
 * Checks how V8MethodResolver.resolveOverload chooses among BridgeFixture's public methods that
 * share a name, given a list of script arguments. Each test collects the candidates by name and
 * resolves them. It then reads the simple name of the chosen method's first parameter type to tell
 * which overload won.
 */
package app.v8.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V8MethodResolverTest {

    /**
     * Wraps every public method of BridgeFixture with this name, including inherited ones because
     * getMethods is used. An unknown name gives an empty candidate list.
     */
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
    public void aNullOrUndefinedArgumentTakesTheReferenceOverload() throws Exception {
        assertEquals("String", pick("kind", (Object) null));
        assertEquals("String", pick("kind", V8.getUndefined()));
    }

    @Test
    public void callsWithTheWrongCountOrNameAreRefused() {
        // A wrong argument count and a name no method has must each end in NoSuchMethodException
        // rather than in a nearest match.
        assertThrows(NoSuchMethodException.class, () -> pick("kind", 1, 2));
        assertThrows(NoSuchMethodException.class, () -> pick("nothing", 1));
    }

    @Test
    public void varargsNeedOnlyTheFixedParameters() throws Exception {
        assertEquals("String", pick("join", "-"));
        // With no arguments at all, the leading fixed parameter of join is missing, so even its
        // varargs form must not match.
        assertThrows(NoSuchMethodException.class, () -> pick("join"));
    }
}
