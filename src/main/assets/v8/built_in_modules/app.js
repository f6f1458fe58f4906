// The app: toasts, the Android context, the shared properties, and the engine service.
const { builtInObjects } = globalThis[Symbol.for('lormerex')];

module.exports = {
    toast: (text, duration = 0) => builtInObjects.applicationGlobals.toast(String(text), duration),
    context: builtInObjects.androidContext,
    // A snapshot of the shared properties, taken when this script started.
    properties: builtInObjects.properties,
    // getRunningEngines(), myEngine(), stopAll(includingSelf), execute(task), newExecutionConfig()
    engines: builtInObjects.engineService
};
