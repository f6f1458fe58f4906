// The app's accessibility service: the connected one or null, or a promise of it.
const { builtInObjects } = globalThis[Symbol.for('lormerex')];

module.exports = {
    service: () => builtInObjects.accessibilityGlobals.getService(),
    serviceAsync: () => builtInObjects.accessibilityGlobals.getServiceAsync()
};
