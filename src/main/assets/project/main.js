console.log("Hello from the packaged project");
