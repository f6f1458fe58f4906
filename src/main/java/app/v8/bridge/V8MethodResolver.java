/*
 * Picks which Java method or constructor a JavaScript call should invoke, given the converted
 * argument values and a list of candidate overloads. Candidate wraps each reflective member behind
 * one interface, so methods and constructors go through the same code. resolveOverload first drops
 * candidates whose parameter count or per-argument matchScore rules them out. It then compares the
 * survivors argument by argument, keeping one best index plus a list of tied indices. A unique
 * winner is returned, no match throws NoSuchMethodException, and an unresolved tie throws
 * IllegalArgumentException, both described through argumentTypesString and TypeNameFunction.
 */
package app.v8.bridge;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import app.lib.common.helper.Utils;
import app.pluto.runtime.V8Bridge;
import engine.v8.core.runtime.values.V8Reference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8ArrayBuffer;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8TypedArray;

public final class V8MethodResolver {

    /**
     * Common view of a Method or Constructor for overload resolution. resolveOverload reads only
     * parameter types, varargs, static-ness, declaring class and name through it, so both member
     * kinds rank the same way.
     */
    public static abstract class Candidate<T> {

        public Candidate(T member) {
            this.member = member;
        }

        public final T member;

        public abstract Class<?> declaringClass();
        public abstract String name();
        public abstract boolean isVarArgs();
        public abstract Class<?>[] parameterTypes();
        public abstract boolean isStatic();

        @Override
        public String toString() {
            // Delegates to the member's own text, which is what the ambiguity and no-match
            // messages list.
            return String.valueOf(member);
        }
    }

    public static final class ConstructorCandidate extends Candidate<Constructor<?>> {
        public ConstructorCandidate(Constructor<?> constructor) {
            super(constructor);
        }

        @Override
        public final Class<?> declaringClass() {
            return member.getDeclaringClass();
        }

        @Override
        public final String name() {
            return member.getName();
        }

        @Override
        public final Class<?>[] parameterTypes() {
            return member.getParameterTypes();
        }

        @Override
        public final boolean isVarArgs() {
            return member.isVarArgs();
        }

        @Override
        public final boolean isStatic() {
            return Utils.hasFlag(member.getModifiers(), Modifier.STATIC);
        }
    }

    public static final class MethodCandidate extends Candidate<Method> {
        public MethodCandidate(Method method) {
            super(method);
        }

        @Override
        public final Class<?> declaringClass() {
            return member.getDeclaringClass();
        }

        @Override
        public final String name() {
            return this.member.getName();
        }

        @Override
        public final Class<?>[] parameterTypes() {
            return member.getParameterTypes();
        }

        @Override
        public final boolean isVarArgs() {
            return this.member.isVarArgs();
        }

        @Override
        public final boolean isStatic() {
            return Utils.hasFlag(member.getModifiers(), Modifier.STATIC);
        }
    }

    /**
     * Builds the comma-separated argument labels used in resolution errors, e.g. (null, "a", new
     * int[2][3]) gives "null, java.lang.String, int[][]".
     */
    public static final String argumentTypesString(Object[] argTypes) throws IOException {
        TypeNameFunction transform = TypeNameFunction.INSTANCE;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Object arg : argTypes) {
            if (++count > 1) {
                sb.append(", ");
            }
            StringsKt.appendElement(sb, arg, transform);
        }
        return sb.toString();
    }

    // Lower scores mean a closer match; 99 means the argument cannot be passed as this type.
    public static final int matchScore(Object arg, Class<?> type) {
        // Branches are chosen by the kind of argument in this order: V8 references, Boolean,
        // Number, String, V8Bridge, the Class object for Class, null, then any other Java object.
        // A branch with no matching rule falls through to 99, so a Java Integer is scored by the
        // Number rules (2 for Integer), not by the instance rule (0).
        if (arg instanceof V8Reference) {
            // undefined can be passed only where a String or Object is expected; every other type
            // rejects it.
            if (((V8Reference) arg).isUndefined()) {
                if (Intrinsics.areEqual(type, String.class) || Intrinsics.areEqual(type, Object.class)) {
                    return 1;
                }
                return 99;
            } else if (arg instanceof V8Object) {
                if (!Intrinsics.areEqual(type, Object.class) && type.isInstance(arg)) {
                    return 1;
                }
                if (type.isArray()) {
                    if (arg instanceof V8Array) {
                        return 2;
                    }
                    return 99;
                } else if (Intrinsics.areEqual(type, Object.class)) {
                    return 3;
                } else {
                    // Interfaces take JS functions best (1), plain V8_OBJECT values next (2) and
                    // any other V8 type only as a last resort (12). Non-boolean primitives score 4
                    // plus their rank, e.g. int gives 4 + 4 = 8, and anything else is rejected.
                    return type.isInterface() ? arg instanceof V8Function ? 1 : ((V8Object) arg).getV8Type() != V8Reference.V8_OBJECT ? 12 : 2 : type.isPrimitive() && !Intrinsics.areEqual(type, Boolean.TYPE) ? 4 + primitiveRank(type) : 99;
                }
            }
        } else if (arg instanceof Boolean) {
            // Booleans prefer primitive boolean, then the wrapper, then Object; no other type
            // accepts them.
            if (Intrinsics.areEqual(type, Boolean.TYPE)) {
                return 1;
            }
            if (Intrinsics.areEqual(type, Boolean.class)) {
                return 2;
            }
            if (Intrinsics.areEqual(type, Object.class)) {
                return 3;
            }
        } else if (arg instanceof Number) {
            // Numbers prefer double (1) over narrower primitives, which score 1 plus rank (int 5,
            // byte 8), and over Number subtypes (2). Object scores 10, so every non-boolean
            // primitive and every Number subtype beats it, and boolean rejects numbers.
            if (type.isPrimitive()) {
                if (Intrinsics.areEqual(type, Double.TYPE)) {
                    return 1;
                }
                if (!Intrinsics.areEqual(type, Boolean.TYPE)) {
                    return 1 + primitiveRank(type);
                }
            } else if (Intrinsics.areEqual(type, Object.class)) {
                return 10;
            } else {
                if (Number.class.isAssignableFrom(type)) {
                    return 2;
                }
            }
        } else if (arg instanceof String) {
            // Strings match String exactly (1), or any supertype they are an instance of, such as
            // CharSequence or Object (2).
            if (Intrinsics.areEqual(type, String.class)) {
                return 1;
            }
            if (type.isInstance(arg)) {
                return 2;
            }
        } else if (arg instanceof V8Bridge) {
            // A V8Bridge can be passed only to interface parameters.
            if (type.isInterface()) {
                return 1;
            }
            return 99;
        } else if (Intrinsics.areEqual(arg, Class.class)) {
            if (Intrinsics.areEqual(type, Class.class)) {
                return 1;
            }
            if (Intrinsics.areEqual(type, Object.class)) {
                return 3;
            }
        } else if (arg == null) {
            // null fits any reference type but no primitive.
            if (!type.isPrimitive()) {
                return 1;
            }
        } else if (type.isInstance(arg)) {
            return 0;
        } else {
            // Other objects can still be offered to a non-boolean primitive with rank plus 2, e.g.
            // long gives 5.
            if (type.isPrimitive() && !Intrinsics.areEqual(type, Boolean.TYPE) && !(arg instanceof V8Array)) {
                return primitiveRank(type) + 2;
            }
        }
        return 99;
    }

    /**
     * Orders primitive types from widest to narrowest, double 1 through byte 7, while boolean gets
     * 99 and any other type, including void, gets 8. Callers add an offset, so among numeric
     * overloads the wider type wins ties.
     */
    public static final int primitiveRank(Class<?> type) {
        if (Intrinsics.areEqual(type, Double.TYPE)) {
            return 1;
        }
        if (Intrinsics.areEqual(type, Float.TYPE)) {
            return 2;
        }
        if (Intrinsics.areEqual(type, Long.TYPE)) {
            return 3;
        }
        if (Intrinsics.areEqual(type, Integer.TYPE)) {
            return 4;
        }
        if (Intrinsics.areEqual(type, Short.TYPE)) {
            return 5;
        }
        if (Intrinsics.areEqual(type, Character.TYPE)) {
            return 6;
        }
        if (Intrinsics.areEqual(type, Byte.TYPE)) {
            return 7;
        }
        if (Intrinsics.areEqual(type, Boolean.TYPE)) {
            return 99;
        }
        return 8;
    }

    /**
     * Returns the single best candidate for args or throws. The earliest applicable candidate
     * becomes the first best and is kept over later identical signatures, and the first element
     * decides whether an ambiguity is worded as a constructor.
     */
    public static final <T> Candidate<T> resolveOverload(Object[] args, ArrayList<Candidate<T>> catidates) throws IOException, NoSuchMethodException {
        int pos = -1;
        // An empty list skips both branches and ends in NoSuchMethodException.
        if (!catidates.isEmpty()) {
            // A single candidate needs no ranking: it is returned when the argument count fits and
            // every fixed parameter scores below 99.
            if (catidates.size() == 1) {
                Candidate<T> catidate = catidates.get(0);
                Class<?>[] paramTypes = catidate.parameterTypes();
                int paramCount = paramTypes.length;
                boolean countMatches;
                if (catidate.isVarArgs()) {
                    // For varargs the last parameter is left out of the count, so f(String,
                    // Object...) accepts one or more arguments; arguments in the varargs slot are
                    // never scored.
                    countMatches = --paramCount <= args.length;
                } else {
                    countMatches = paramCount == args.length;
                }
                if (countMatches) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            pos = 0;
                            break;
                        }
                        Object arg = args[i];
                        Class<?> type = paramTypes[i];
                        if (!(matchScore(arg, type) < 99))
                            break;
                        i++;
                    }
                }
            } else {
                // index is the current best candidate, and allTmpMethods[0..tmpUsed) holds
                // candidates tied with it, while k walks the list once. allTmpMethods is allocated
                // only when the first tie appears.
                int[] allTmpMethods = null;
                int tmpSize = catidates.size();
                int index = -1;
                int tmpUsed = 0;
                search:
                for (int k = 0; k < tmpSize; ++k) {
                    Candidate<T> e = catidates.get(k);
                    Class<?>[] paramTypes = e.parameterTypes();
                    int paramSize = paramTypes.length;
                    // Same count filter as the single-candidate path; applicability then needs
                    // every fixed parameter to score below 99.
                    if (e.isVarArgs()) {
                        if (--paramSize > args.length) {
                            continue;
                        }
                    } else if (paramSize != args.length) {
                        continue;
                    }
                    boolean good = true;
                    for (int argIndex = 0; argIndex < paramSize; ++argIndex) {
                        Object givenArg = args[argIndex];
                        Class<?> paramType = paramTypes[argIndex];
                        int score = matchScore(givenArg, paramType);
                        good = score < 99;
                        if (!good) {
                            break;
                        }
                    }
                    if (good) {
                        // A later applicable candidate e is compared with the best (comparison ==
                        // -1) and then with each tie, counting how many it beats outright and how
                        // many beat it.
                        if (index >= 0) {
                            int comparison = -1;
                            int betterCount = 0;
                            int worseCount = 0;
                            // 比较与过往的命中函数
                            // outter loop
                            while (comparison < tmpUsed) {
                                int bestIndex;
                                if (!(comparison == -1)) {
                                    bestIndex = allTmpMethods[comparison];
                                } else {
                                    bestIndex = index;
                                }
                                Candidate<T> otherCate = catidates.get(bestIndex);
                                Class<?>[] otherTypes = otherCate.parameterTypes();
                                boolean varArgCurrent = e.isVarArgs();
                                boolean varArgOther = otherCate.isVarArgs();
                                int argCount = args.length;
                                int argPos = 0;
                                int betterType = 0;
                                // inner loop
                                while (argPos < argCount) {
                                    int preference;
                                    // Beyond a varargs candidate's declared parameters, the
                                    // varargs array type itself is reused for every extra
                                    // argument.
                                    Class<?> currentTypePara = varArgCurrent && argPos >= paramTypes.length ? paramTypes[paramTypes.length - 1] : paramTypes[argPos];
                                    Class<?> otherTypePara = varArgOther && argPos >= otherTypes.length ? otherTypes[otherTypes.length - 1] : otherTypes[argPos];
                                    if (Intrinsics.areEqual(currentTypePara, otherTypePara)) {
                                        // 类型定义相同时跳过
                                        ++argPos;
                                        continue;
                                    }

                                    Object arg = args[argPos];
                                    int currentScore = matchScore(arg, currentTypePara);
                                    int otherScore = matchScore(arg, otherTypePara);
                                    // preference is 1 when e scores lower (better) on this
                                    // argument, 2 when the other candidate does, and 3 when
                                    // neither wins.
                                    if (currentScore >= otherScore) {
                                        if (currentScore <= otherScore) {
                                            // e.g. an ArrayList argument against Collection in e
                                            // and List in the other: both score 0, Collection is
                                            // assignable from List, so preference is 2 and e is
                                            // the worse match.
                                            if (currentScore == 0) {
                                                // 参数同时是两个类型的实例时，尝试通过继承关系确定哪个更加精确，但不一定能够区分
                                                preference = currentTypePara.isAssignableFrom(otherTypePara) ? 2 : (otherTypePara.isAssignableFrom(currentTypePara) ? 1 : 3);
                                            } else {
                                                // Equal non-zero scores, e.g. null against String
                                                // and Integer (both 1), give no preference, which
                                                // makes the pair ambiguous.
                                                preference = 3;
                                            }
                                        } else {
                                            // 当前的匹配度更低
                                            preference = 2;
                                        }
                                    } else {
                                        preference = 1;
                                    }

                                    // Preferences are ORed as bits. 1 means e never lost, 2 means
                                    // it never won, and 3 means it won on one argument and lost on
                                    // another. 0 means every compared parameter type was
                                    // identical. Reaching 3 stops both loops.
                                    betterType |= preference;
                                    if (betterType == 3) {
                                        break;
                                    } else {
                                        ++argPos;
                                    }
                                }

                                if (betterType != 3) {
                                    if (betterType == 1) {
                                        ++betterCount;
                                    } else if (betterType == 2) {
                                        ++worseCount;
                                    } else {
                                        if (betterType != 0) {
                                            throw new AssertionError();
                                        }

                                        // For identical signatures, e replaces the other only when
                                        // the other is static and declared in the same class as e
                                        // or a superclass of it. Either way only one of the pair
                                        // survives, so duplicates never become ties.
                                        if (otherCate.isStatic() && otherCate.declaringClass().isAssignableFrom(e.declaringClass())) {
                                            if (comparison == -1) {
                                                index = k;
                                            } else {
                                                // use k to replace tmp index
                                                allTmpMethods[comparison] = k;
                                            }
                                        }
                                        continue search;
                                    }
                                } else {
                                    // A mixed result ends the comparisons early; neither count can
                                    // then reach tmpUsed + 1, so e is kept as a tie.
                                    break;
                                }

                                ++comparison;
                            }

                            // Beating the best and every tie makes e the sole best and clears the
                            // ties, losing to all drops e, and any other outcome adds e as a tie.
                            // e.g. a JS number with f(int) then f(double): double scores 1 against
                            // 5, betterCount 1 == 0 + 1, so f(double) wins.
                            if (betterCount == tmpUsed + 1) {
                                index = k;
                                tmpUsed = 0;
                            } else {
                                if (worseCount != tmpUsed + 1) {
                                    if (allTmpMethods == null) {
                                        // Sized size - 1 because the best is never stored here and
                                        // each other candidate is appended at most once.
                                        allTmpMethods = new int[catidates.size() - 1];
                                    }

                                    allTmpMethods[tmpUsed++] = k;
                                }
                            }
                        } else {
                            index = k;
                        }
                    }
                }

                // No applicable candidate leaves index at -1 and falls through to
                // NoSuchMethodException.
                if (index < 0) {
                    pos = -1;
                } else if (tmpUsed == 0) {
                    pos = index;
                } else { // 存在多个可执行函数， candidate定义不清晰
                    // Lists the best candidate first and then each tie, one per indented line,
                    // using the candidates' toString.
                    StringBuilder candidateList = new StringBuilder();
                    int shown = -1;

                    while (shown < tmpUsed) {
                        int catidateIndex = shown == -1 ? index : allTmpMethods[shown];
                        candidateList.append("\n    ");
                        candidateList.append(catidates.get(catidateIndex));
                        ++shown;
                    }

                    Candidate<T> candidate = catidates.get(index);
                    final String funcName = candidate.name();
                    Class currentDecl = candidate.declaringClass();
                    String classFullName = currentDecl.getName();
                    Object key = catidates.get(0);
                    // The wording follows the kind of the first candidate in the list, not of the
                    // best one.
                    if (key instanceof ConstructorCandidate) {
                        throw new IllegalArgumentException("The choice of Java constructor " + funcName + " matching JavaScript argument types (" + argumentTypesString(args) + ") is ambiguous; \n" + "    candidate constructors are: " + candidateList.toString());
                    }

                    throw new IllegalArgumentException("The choice of Java method " + classFullName + "." + funcName + " matching JavaScript argument types (" + argumentTypesString(args) + ") is ambiguous; \\\n" +
                            "    candidate methods are: " + candidateList.toString());
                }
            }
        }

        // The message lists every candidate tried, one per line, with no truncation because the
        // limit is -1.
        if (pos < 0) {
            throw new NoSuchMethodException("JavaScript argument types (" + argumentTypesString(args) + ") is not matching java method signtures, tried: \n" +
                    CollectionsKt.joinToString(catidates, "\n", "", "", -1, "...", null));
        }
        return catidates.get(pos);
    }

    /**
     * Maps one argument to the label used in error messages: JS-style names for V8 values and
     * null, Java class names otherwise.
     */
    public static final class TypeNameFunction extends Lambda implements Function1 {

        public static final TypeNameFunction INSTANCE = new TypeNameFunction();
        public TypeNameFunction() {
            super(1);
        }

        @Override
        public final Object invoke(final Object t) {
            String typeName;
            if (t == null) {
                typeName = "null";
            } else if (t instanceof V8TypedArray || t instanceof V8Array) {
                typeName = "array";
            } else if (t instanceof V8Function || t instanceof V8Bridge) {
                typeName = "function";
            } else if (t instanceof V8ArrayBuffer) {
                typeName = "Buffer";
            } else if (t instanceof V8Object) {
                typeName = "object";
            } else if (t instanceof V8Reference) {
                // Remaining V8 references are named by their V8 type's string form in lower case,
                // after undefined is handled.
                V8Reference reference = (V8Reference) t;
                if (reference.isUndefined()) {
                    typeName = "undefined";
                } else {
                    String stringRepr = V8Reference.getStringRepresentation(reference.getV8Type());
                    typeName = stringRepr.toLowerCase();
                }
            } else {
                Class stripArrayInto = t.getClass();
                // Arrays are unwrapped to their element class, and one "[]" is appended per
                // dimension. e.g. int[][] has class [[I, the loop reaches int after two steps, and
                // the label is int[][].
                if (stripArrayInto.isArray()) {
                    StringBuilder sb;
                    int elmDims = 0;
                    while (true) {
                        ++elmDims;
                        Class componentType = stripArrayInto.getComponentType();
                        if (componentType == null) {
                            break;
                        }
                        if (!componentType.isArray()) {
                            stripArrayInto = componentType;
                            break;
                        }
                        stripArrayInto = componentType;
                    }

                    String desc = stripArrayInto.getName();
                    // One dimension uses plain concatenation; deeper arrays presize the builder to
                    // the name length plus two characters per dimension.
                    if (elmDims == 1) {
                        typeName = desc + "[]";
                    } else {
                        sb = new StringBuilder((desc.length() + 2 * elmDims));
                        sb.append(desc);
                        while (elmDims != 0) {
                            --elmDims;
                            sb.append("[]");
                        }

                        typeName = sb.toString();
                    }
                } else {
                    typeName = stripArrayInto.getName();
                }
            }
            return typeName;
        }
    }
}
