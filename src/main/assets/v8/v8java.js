// The script side of the Java bridge. V8JavaBridge registers getClassInfo, __callMethod, getField,
// setField, __createJavaObject, __makeReference and __wrapFunction on the object this evaluates to.
(function () {
    const PROMISE = 'org.lormerex.autojspro.v8.util.V8Promise';
    const IDS = Symbol('methodIds');

    const bridge = {
        prototypes: {},
        constructors: {},

        // The script class of a Java class by name, made on first use; null for an unknown name.
        findClass(name) {
            if (!(name in this.constructors)) {
                const info = this.getClassInfo(name);
                if (info == null) {
                    return null;
                }
                define(name, info);
            }
            return this.constructors[name];
        },

        // A Java value as toV8Value wrapped it: { value, javaClass }.
        unwrap(wrapped) {
            const { value, javaClass } = wrapped;
            if (javaClass === null) {
                return value;
            }
            if (javaClass === 'array') {
                return value.map((item) => bridge.unwrap(item));
            }
            const object = instance(javaClass, value);
            return javaClass === PROMISE ? toPromise(object) : object;
        },

        // Calls a method by name in a thread mode: 'current', 'ui' (a promise) or 'ui-sync'.
        callMethod(target, name, mode, args) {
            const ids = target[IDS];
            if (!ids || !(name in ids)) {
                throw new TypeError(name + ' is not a Java method');
            }
            return bridge.unwrap(bridge.__callMethod(target, ids[name], mode, args));
        },

        // Makes an instance of a Java class in a thread mode.
        construct(name, mode, args) {
            const id = bridge.__createJavaObject(name, args, mode);
            return mode === 'ui' ? bridge.unwrap(id).then((i) => instance(name, i)) : instance(name, id);
        },

        // A script function Java may call from any thread, blocking for its result or not.
        wrapFunction(fn, blocking) {
            return bridge.__wrapFunction(fn, !!blocking);
        }
    };

    function instance(name, id) {
        bridge.findClass(name);
        const object = Object.create(bridge.prototypes[name]);
        bridge.__makeReference(object, id);
        return object;
    }

    function toPromise(javaPromise) {
        return new Promise((resolve, reject) => {
            // Keeps the script alive until Java settles the promise.
            const keepAlive = setInterval(() => {}, 1 << 30);
            javaPromise.onResolve((value) => {
                clearInterval(keepAlive);
                resolve(bridge.unwrap(value));
            });
            javaPromise.onReject((error) => {
                clearInterval(keepAlive);
                const cause = bridge.unwrap(error);
                const e = new Error(String(cause));
                e.javaException = cause;
                reject(e);
            });
        });
    }

    function addMembers(target, methods, fields, receiverOf) {
        const ids = {};
        for (const { name, id } of methods) {
            ids[name] = id;
            Object.defineProperty(target, name, {
                configurable: true,
                writable: true,
                value: function (...args) {
                    return bridge.unwrap(bridge.__callMethod(receiverOf(this), id, 'current', args));
                }
            });
        }
        Object.defineProperty(target, IDS, { value: ids });
        for (const { name, id, mutable } of fields) {
            Object.defineProperty(target, name, {
                configurable: true,
                get() {
                    return bridge.unwrap(bridge.getField(receiverOf(this), id));
                },
                set(value) {
                    if (!mutable) {
                        throw new TypeError('Cannot assign to final field ' + name);
                    }
                    bridge.setField(receiverOf(this), id, value);
                }
            });
        }
    }

    function define(name, info) {
        const constructor = function (...args) {
            if (!new.target) {
                throw new TypeError('Class constructor ' + name + " cannot be invoked without 'new'");
            }
            bridge.__makeReference(this, bridge.__createJavaObject(name, args, 'current'));
        };
        const prototype = constructor.prototype;
        Object.defineProperty(constructor, 'name', { value: name });
        bridge.prototypes[name] = prototype;
        bridge.constructors[name] = constructor;
        addMembers(prototype, info.methods, info.fields, (self) => self);
        addMembers(constructor, info.staticMethods, info.staticFields, () => constructor);
        Object.defineProperty(constructor, 'ui', { value: (...args) => bridge.construct(name, 'ui', args) });
        Object.defineProperty(constructor, 'uiSync', { value: (...args) => bridge.construct(name, 'ui-sync', args) });
    }

    return bridge;
})()
