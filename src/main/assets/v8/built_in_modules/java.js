// Java from scripts: classes by name, construction and calls in a thread mode, wrapped functions.
const { bridge } = globalThis[Symbol.for('lormerex')];

function inMode(target, mode) {
    return new Proxy({}, { get: (_, name) => (...args) => bridge.callMethod(target, name, mode, args) });
}

module.exports = {
    // The class of that name, or null.
    findClass: (name) => bridge.findClass(name),
    // Calls of target's methods run on the UI thread and give a promise.
    ui: (target) => inMode(target, 'ui'),
    // Calls of target's methods run on the UI thread, blocking this script until they return.
    uiSync: (target) => inMode(target, 'ui-sync'),
    // A function Java may call from any thread; blocking calls wait for its result.
    wrapFunction: (fn, blocking) => bridge.wrapFunction(fn, blocking)
};
