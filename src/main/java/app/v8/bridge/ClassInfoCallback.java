/*
 * Answers a script's request for a Java class's members. It loads the class named by argument 0.
 * Each group of same-named public methods gets one id and each public field gets its own id. The
 * result is a V8 object with "methods", "staticMethods", "fields" and "staticFields" arrays plus
 * an "isEventSource" flag. The ids are stored in the registry's JavaMethods.methodsById and
 * FieldAccessor.fieldsById, so later field reads, writes and method calls from the script resolve
 * the reflected members by id. An unknown class name returns null instead of throwing.
 */
package app.v8.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import app.pluto.runtime.annotation.HiddenMember;
import app.pluto.runtime.interop.ScriptRunner;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8EventSource;

/**
 * Holds the registry whose runtime, method table and field table every lookup reads from and
 * writes into.
 */
public final class ClassInfoCallback implements ScriptRunner {
    public final ClassRegistry registry;

    public ClassInfoCallback(ClassRegistry classRegistry) {
        this.registry = classRegistry;
    }

    @Override
    public final Object run(V8Object receiver, V8Array v8Array) {
        String className = v8Array.getString(0);
        ClassRegistry registry = this.registry;
        Intrinsics.checkNotNullExpressionValue(className, "className");
        Objects.requireNonNull(registry);
        Class clazz;
        try {
            // Only ClassNotFoundException is turned into a null result; other failures while
            // loading or initialising the class reach the script.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        V8Object result = new V8Object(registry.v8Runtime);
        JavaMethods methodRegistry = registry.methodRegistry;
        Intrinsics.checkNotNullExpressionValue(clazz, "clazz");
        Objects.requireNonNull(methodRegistry);
        V8Array methodsArray = new V8Array(methodRegistry.v8Java.v8);
        V8Array staticMethodsArray = new V8Array(methodRegistry.v8Java.v8);
        HashMap<String, ArrayList<Method>> methodsByName = new HashMap<>();
        // getMethods returns public methods including inherited ones, so overloads declared in
        // superclasses and interfaces join the same name group as the class's own.
        Method[] methods = clazz.getMethods();
        Intrinsics.checkNotNullExpressionValue(methods, "clazz.methods");
        ArrayList<Method> visibleMethods = new ArrayList<>();
        // Hidden members, lambdas and compiler-generated names are not exposed to scripts
        for (Method method : methods) {
            boolean keep;
            if (method.getAnnotation(HiddenMember.class) != null) {
                keep = false;
            } else {
                String name = method.getName();
                // A name containing "-", starting with "lambda" or containing "$" is dropped
                // together with @HiddenMember methods.
                if (name.contains("-")) {
                    keep = false;
                } else {
                    if (name.startsWith("lambda")) {
                        keep = false;
                    } else {
                        if (name.contains("$")) {
                            keep = false;
                        } else {
                            keep = true;
                        }
                    }
                }
            }
            if (keep) {
                visibleMethods.add(method);
            }
        }
        // Groups the kept methods by name, so foo(int) and foo(String) end up in one list under
        // "foo".
        for (Method method : visibleMethods) {
            String name = method.getName();
            ArrayList<Method> overloads = methodsByName.get(name);
            if (overloads == null) {
                overloads = new ArrayList<>();
                methodsByName.put(name, overloads);
            }
            overloads.add(method);
        }
        // One id is drawn per name, not per overload. If "foo" gets id 5, every JS entry for foo
        // carries 5, and methodsById maps 5 to the whole overload list.
        for (Map.Entry<String, ArrayList<Method>> entry : methodsByName.entrySet()) {
            int id = methodRegistry.idCounter.incrementAndGet();
            for (Method overload : entry.getValue()) {
                V8Object jsObject = new V8Object(methodRegistry.v8Java.v8);
                jsObject.add("name", overload.getName());
                jsObject.add("id", id);
                // A name with both static and instance overloads appears in both arrays under the
                // same id.
                if (Modifier.isStatic(overload.getModifiers())) {
                    V8Utils.pushAndRelease(staticMethodsArray, jsObject);
                } else {
                    V8Utils.pushAndRelease(methodsArray, jsObject);
                }
            }
            methodRegistry.methodsById.put(id, entry.getValue());
        }
        FieldAccessor fieldAccessor = registry.fieldAccessor;
        Objects.requireNonNull(fieldAccessor);
        V8Array instanceFields = new V8Array(fieldAccessor.v8Java.v8);
        V8Array staticFields = new V8Array(fieldAccessor.v8Java.v8);
        // getFields includes inherited public fields, so a subclass field with the same name as a
        // superclass field is reported twice. Only the first one in array order is kept.
        HashSet<String> fieldNames = new HashSet<>();
        Field[] fields = clazz.getFields();
        Intrinsics.checkNotNullExpressionValue(fields, "clazz.fields");
        for (Field field : fields) {
            Intrinsics.checkNotNullExpressionValue(field, "it");
            if (!fieldNames.contains(field.getName()) && field.getAnnotation(HiddenMember.class) == null) {
                fieldNames.add(field.getName());
                int fieldId = fieldAccessor.idCounter.incrementAndGet();
                V8Object fieldInfo = new V8Object(fieldAccessor.v8Java.v8);
                fieldInfo.add("name", field.getName());
                // "mutable" is false for final fields, so a public static final constant lands in
                // staticFields with mutable false.
                fieldInfo.add("mutable", !Modifier.isFinal(field.getModifiers()));
                fieldInfo.add("id", fieldId);
                if (Modifier.isStatic(field.getModifiers())) {
                    V8Utils.pushAndRelease(staticFields, fieldInfo);
                } else {
                    V8Utils.pushAndRelease(instanceFields, fieldInfo);
                }
                fieldAccessor.fieldsById.put(fieldId, field);
            }
        }
        V8Utils.addAndRelease(result, "methods", methodsArray);
        V8Utils.addAndRelease(result, "staticMethods", staticMethodsArray);
        V8Utils.addAndRelease(result, "fields", instanceFields);
        V8Utils.addAndRelease(result, "staticFields", staticFields);
        // True when the class is V8EventSource or any subtype of it.
        result.add("isEventSource", V8EventSource.class.isAssignableFrom(clazz));
        return result;
    }
}
