/* Stand-in for the V8 binding's typed array wrapper, which can't be had. See README. */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueReference;

public class V8TypedArray extends V8Object {
    V8TypedArray(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    @Override
    public int getV8Type() {
        return V8_TYPED_ARRAY;
    }
}
