// The script side of the Java bridge; filled by V8JavaBridge with its Java functions.
(function () {
    const bridge = {
        prototypes: {},
        constructors: {},
        findClass(name) {
        }
    };
    return bridge;
})()
