// The bootstrap: gets the bridge, the built-in objects and require, returns the host object.
(function (bridge, builtInObjects, require) {
    const host = {
        __emit(event, args) {
        }
    };
    return host;
})
