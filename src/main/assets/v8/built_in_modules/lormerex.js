// Events sent to this script (V8ScriptEngine.emitJson, Broadcast): listen with events.on(name, fn).
const { host } = globalThis[Symbol.for('lormerex')];

module.exports = { events: host };
