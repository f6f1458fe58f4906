// Screens for scripts: startWebActivity(options) opens ScriptWebActivity.
const EventEmitter = require('events');
const { builtInObjects } = globalThis[Symbol.for('lormerex')];

// Emits with the emitter as receiver; the last answer a listener gave is the result.
function emit(event, ...args) {
    let result;
    for (const listener of this.listeners(event)) {
        const answer = listener(...args);
        if (answer !== undefined) {
            result = answer;
        }
    }
    return result;
}

// options: initialUrl, statusBarColor ('#rrggbb'), title. Resolves with { activity, views, events,
// syncEvents } once the screen is created; events get resume, back_pressed, finish and destroy, and
// a syncEvents listener answering true to back_pressed consumes the press. The script stays alive
// until the screen is destroyed.
function startWebActivity(options = {}) {
    const events = new EventEmitter();
    const syncEvents = new EventEmitter();
    const keepAlive = setInterval(() => {}, 1 << 30);
    events.on('destroy', () => clearInterval(keepAlive));
    return builtInObjects.ui.startWebActivity(events, syncEvents, emit, options)
        .then((activity) => ({ activity, views: activity.__getViews(), events, syncEvents }));
}

module.exports = { startWebActivity };
