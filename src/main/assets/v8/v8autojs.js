// The bootstrap: gets the bridge, the built-in objects and the main file's require; returns the
// host object, whose __emit(event, args) gets the events Java sends (args are JSON strings).
(function (bridge, builtInObjects, require) {
    const EventEmitter = require('events');
    const host = new EventEmitter();
    Object.defineProperty(host, '__emit', {
        value(event, args) {
            return host.emit(event, ...args.map((json) => JSON.parse(json)));
        }
    });
    // What the built-in modules reach.
    Object.defineProperty(globalThis, Symbol.for('lormerex'), { value: { bridge, builtInObjects, host } });
    return host;
})
