// The built-in objects: the host of events sent to this script, and what Java gives scripts.
const { builtInObjects, host } = globalThis[Symbol.for('lormerex')];

module.exports = { events: host, builtIns: builtInObjects };
